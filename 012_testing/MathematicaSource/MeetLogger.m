(* The kernel side of the testing plug-in's test runs. The workbench puts this folder on $Path, sets
   MeetLogger`Private`TestRunId, TestRunProject, TestRunFileName and TestRunProjectRoot, loads this
   file and then runs MUnit`TestRun[file, MUnit`Loggers -> {MeetLogger`MeetLogger[]}] on a test
   file, or MeetLogger`RunTestSuite[suite, files] on a test suite. The logger holds no reporting
   definitions yet, so no results reach the workbench's testing view. *)

BeginPackage["MeetLogger`"]

MeetLogger::usage = "MeetLogger[] is the logger of a test run started from the workbench."
RunTestSuite::usage = "RunTestSuite[suite, files] runs the test files of the test suite file suite, named relative to its folder, one after the other."

Begin["`Private`"]

RunTestSuite[suite_String, files_List] :=
	Scan[MUnit`TestRun[FileNameJoin[{DirectoryName[suite], #}], MUnit`Loggers -> {MeetLogger[]}] &, files]

End[]

EndPackage[]
