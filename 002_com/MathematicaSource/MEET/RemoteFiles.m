(* The files of a launched project, for a kernel that does not share the workbench's file system:
   the workbench sends each source file's text, and the kernel keeps a copy under its project base,
   which goes on $Path. *)

BeginPackage["MEET`RemoteFiles`"]

SetProjectBase::usage = "SetProjectBase[project] makes the folder for the copies of project's files and puts it on $Path."
MakeFile::usage = "MakeFile[project, folder, name, contents] writes contents to the copy of the project's file folder/name."

Begin["`Private`"]

$ProjectBase = FileNameJoin[{$TemporaryDirectory, "WorkbenchProjects"}]

projectDirectory[project_String] := FileNameJoin[{$ProjectBase, project}]

SetProjectBase[project_String] :=
	With[{dir = projectDirectory[project]},
		If[!DirectoryQ[dir], CreateDirectory[dir, CreateIntermediateDirectories -> True]];
		If[!MemberQ[$Path, dir], PrependTo[$Path, dir]];
		dir
	]

MakeFile[project_String, folder_String, name_String, contents_String] :=
	Module[{dir = FileNameJoin[Prepend[FileNameSplit[folder], projectDirectory[project]]], file},
		If[!DirectoryQ[dir], CreateDirectory[dir, CreateIntermediateDirectories -> True]];
		file = FileNameJoin[{dir, name}];
		Export[file, contents, "Text"];
		file
	]

End[]

EndPackage[]
