(* The kernel side of the workbench's launch and debugger. The workbench loads this package into
   the kernel it launches (Needs["MEET`"], or the text of this file when the kernel does not share
   its files) and then calls the functions below over its links. *)

BeginPackage["MEET`", {"JLink`"}]

SetDebuggerLinks::usage = "SetDebuggerLinks[reader, ui, protocol, dialogBreakpoints, jlinkNonlocal, defaultJVM] connects the kernel to the two links the workbench listens on: Java is installed on the reader link, and evaluations sent over the ui link are served."
CreateReaderLink::usage = "CreateReaderLink[protocol] creates the reader link for the workbench to connect to and gives its name."
CreateUILink::usage = "CreateUILink[protocol] creates the ui link for the workbench to connect to and gives its name."
SetCreatedLinks::usage = "SetCreatedLinks[dialogBreakpoints, jlinkNonlocal, defaultJVM] sets up the links made by CreateReaderLink and CreateUILink once the workbench has connected."
SetOutputHandler::usage = "SetOutputHandler[handler] sets the Java object that writes printed output and messages to the workbench's console."
SetWorkbenchCallHandler::usage = "SetWorkbenchCallHandler[handler] sets the Java object that hands out the workbench's objects by name."
SetupIDE::usage = "SetupIDE[debug, breakpointsDuringGet, sizeLimit, depthLimit, lengthLimit] starts a run (debug False) or debug session."
SetCallbackHandler::usage = "SetCallbackHandler[handler] sets the Java object that the debugger reports breaks to."
SetMessageBreakpoint::usage = "SetMessageBreakpoint[on] switches breaking on messages."
SetAssertBreakpoints::usage = "SetAssertBreakpoints[kind, on] switches breaking on failed assertions of the kind \"Assertions\" or \"SystemAssertions\"."
UpdateBreakpoint::usage = "UpdateBreakpoint[file, line] sets the line breakpoint, UpdateBreakpoint[file, line, False] clears it."
AttachFrontEnd::usage = "AttachFrontEnd[notebook] notes the notebook whose front end shares this kernel."
UninstallIDE::usage = "UninstallIDE[] closes the workbench's links and leaves the kernel running."
ToInputFormString::usage = "ToInputFormString[expr] gives the input form of the value of expr as a string."
CallKernelAtomic::usage = "CallKernelAtomic[expr] evaluates expr for the debugger's watch expressions."
AddGUIPath::usage = "AddGUIPath[dir] adds a folder of the project's GUI definitions."
$WorkbenchJavaVM::usage = "$WorkbenchJavaVM is the JVM installed on the reader link, the workbench's own; JLink`UseJVM[$WorkbenchJavaVM, expr] calls the workbench's Java in expr."

Begin["`Private`"]

$ReaderLink = Null
$UILink = Null
$Breakpoints = {}
$AssertBreakpoints = <||>
$GUIFolders = {}

protocolOptions["" | "Automatic"] = {}
protocolOptions[protocol_String] := {LinkProtocol -> protocol}

SetDebuggerLinks[reader_String, ui_String, protocol_String, dialogBreakpoints_, jlinkNonlocal_, defaultJVM_] := (
	$ReaderLink = LinkConnect[reader, Sequence @@ protocolOptions[protocol]];
	$UILink = LinkConnect[ui, Sequence @@ protocolOptions[protocol]];
	installLinks[dialogBreakpoints, jlinkNonlocal, defaultJVM]
)

CreateReaderLink[protocol_String] := First[$ReaderLink = LinkCreate[Sequence @@ protocolOptions[protocol]]]

CreateUILink[protocol_String] := First[$UILink = LinkCreate[Sequence @@ protocolOptions[protocol]]]

SetCreatedLinks[dialogBreakpoints_, jlinkNonlocal_, defaultJVM_] := (
	LinkActivate[$ReaderLink];
	LinkActivate[$UILink];
	installLinks[dialogBreakpoints, jlinkNonlocal, defaultJVM]
)

(* The workbench's Java serves calls on the reader link, as $WorkbenchJavaVM; the ui link shares the
   kernel with the main link. *)
installLinks[dialogBreakpoints_, jlinkNonlocal_, defaultJVM_] := (
	$DialogBreakpoints = TrueQ[dialogBreakpoints];
	$JLinkNonlocal = TrueQ[jlinkNonlocal];
	$WorkbenchJavaVM = GetJVM[InstallJava[$ReaderLink, Default -> TrueQ[defaultJVM]]];
	MathLink`AddSharingLink[$UILink, MathLink`AllowPreemptive -> True];
)

SetOutputHandler[handler_] := ($OutputHandler = handler;)

SetWorkbenchCallHandler[handler_] := ($WorkbenchCallHandler = handler;)

SetupIDE[debug_, breakpointsDuringGet_:False, sizeLimit_:10000, depthLimit_:20, lengthLimit_:50] := (
	$Debugging = TrueQ[debug];
	$BreakpointsDuringGet = TrueQ[breakpointsDuringGet];
	$VariableLimits = {sizeLimit, depthLimit, lengthLimit};
)

SetCallbackHandler[handler_] := ($CallbackHandler = handler;)

SetMessageBreakpoint[on_] := ($MessageBreakpoints = TrueQ[on];)

SetAssertBreakpoints[kind_String, on_] := ($AssertBreakpoints[kind] = TrueQ[on];)

UpdateBreakpoint[file_String, line_Integer, set_:True] :=
	($Breakpoints = If[TrueQ[set], Union[$Breakpoints, {{file, line}}], DeleteCases[$Breakpoints, {file, line}]];)

AttachFrontEnd[notebook_String] := ($AttachedNotebook = notebook;)

UninstallIDE[] := (
	Scan[If[Head[#] === LinkObject, Quiet[LinkClose[#]]] &, {$ReaderLink, $UILink}];
	$ReaderLink = $UILink = $WorkbenchJavaVM = Null;
)

ToInputFormString[expr_] := ToString[expr, InputForm]

SetAttributes[CallKernelAtomic, HoldAll]
CallKernelAtomic[expr_] := expr

AddGUIPath[dir_String] := If[!MemberQ[$GUIFolders, dir], PrependTo[$GUIFolders, dir]]

End[]

EndPackage[]
