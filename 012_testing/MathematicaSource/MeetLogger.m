(* The kernel side of the testing plug-in's test runs. The workbench puts this folder on $Path, sets
   MeetLogger`Private`TestRunId, TestRunProject, TestRunFileName and TestRunProjectRoot, loads this
   file and then runs MUnit`TestRun[file, MUnit`Loggers -> {MeetLogger`MeetLogger[]}] on a test
   file, or MeetLogger`RunTestSuite[suite, files] on a test suite. Both report to the workbench's
   Java, in MEET`$WorkbenchJavaVM: they add an MUnitTestRun with ResultCollector`addTestRun, which
   the Mathematica Testing view then shows, and report to the collector this gives the run's start
   and end and each test's result (and a suite's start and end and each of its files). *)

BeginPackage["MeetLogger`", {"JLink`"}]

MeetLogger::usage = "MeetLogger[] is the logger of a test run started from the workbench: it adds the run to the workbench's testing view and reports to it the run's start and end and each test's result."
RunTestSuite::usage = "RunTestSuite[suite, files] runs the test files of the test suite file suite, named relative to its folder, one after the other, and reports them to the workbench's testing view as the suite's runs."

Begin["`Private`"]

(* Only the calls into the workbench use its JVM; the tests keep the kernel's default one. *)
SetAttributes[inWorkbench, HoldAll]
inWorkbench[expr_] := JLink`UseJVM[MEET`$WorkbenchJavaVM, expr]

(* A run of the launched file (project-relative); a suite's run also takes the suite's files. *)
newRun[files___] := inWorkbench[
	JavaNew["com.fenvetra.eclipse.testing.results.munit.MUnitTestRun", TestRunFileName, TestRunProject, TestRunFileName, files]]

(* Adds the run to the workbench's runs, which the testing view shows, and gives its collector. *)
addTestRun[run_] := inWorkbench[
	LoadJavaClass["com.fenvetra.eclipse.testing.results.munit.ResultCollector"];
	ResultCollector`addTestRun[run]]

MeetLogger[] := logger[addTestRun[newRun[]]]

RunTestSuite[suite_String, files_List] :=
	Module[{run = newRun[files], collector},
		collector = addTestRun[run];
		inWorkbench[collector@testSuiteStarted[]];
		Scan[(
			inWorkbench[run@startTestSuiteRun[#]];
			MUnit`TestRun[FileNameJoin[{DirectoryName[suite], #}], MUnit`Loggers -> {logger[collector]}]) &, files];
		inWorkbench[collector@testSuiteFinished[]];
	]

(* Outputs and messages come in HoldForm; the view shows and compares them as input. *)
inputText[HoldForm[expr_]] := ToString[Unevaluated[expr], InputForm]
inputText[list_List] := StringJoin["{", Riffle[inputText /@ list, ", "], "}"]
inputText[expr_] := ToString[Unevaluated[expr], InputForm]

outputs[tr_] := Sequence[inputText[MUnit`ExpectedOutput[tr]], inputText[MUnit`ActualOutput[tr]]]
messages[tr_] := Sequence[inputText[MUnit`ExpectedMessages[tr]], inputText[MUnit`ActualMessages[tr]]]

(* A test's result: no file (the run knows it), the test's ID and, for a test that did not pass,
   the expected and the actual value. *)
result[class_String, tr_, values___] :=
	JavaNew["com.fenvetra.eclipse.testing.results." <> class, Null, ToString[MUnit`TestID[tr]], values]

(* MUnit calls these on each of a run's loggers: at the run's start and end, for each test's
   result and on a fatal error. *)
logger /: MUnit`LogBegin[logger[collector_], ___] := inWorkbench[collector@testRunStarted[]]

logger /: MUnit`LogSuccess[logger[collector_], tr_] :=
	inWorkbench[JavaBlock[collector@testCaseSuccess[ToString[TestRunId], result["TestSuccess", tr]]]]

logger /: MUnit`LogFailure[logger[collector_], tr_] :=
	inWorkbench[JavaBlock[collector@testCaseFailure[ToString[TestRunId], result["TestFailure", tr, outputs[tr]]]]]

logger /: MUnit`LogMessagesFailure[logger[collector_], tr_] :=
	inWorkbench[JavaBlock[collector@testCaseMessageFailure[ToString[TestRunId], result["MessageFailure", tr, messages[tr]]]]]

logger /: MUnit`LogError[logger[collector_], tr_] :=
	inWorkbench[JavaBlock[collector@testCaseError[ToString[TestRunId], result["TestError", tr, outputs[tr]]]]]

logger /: MUnit`LogFatal[logger[collector_], message_, ___] := inWorkbench[collector@testRunFatal[ToString[message]]]

logger /: MUnit`LogEnd[logger[collector_], ___] := inWorkbench[collector@testRunFinished[ToString[TestRunId]]]

End[]

EndPackage[]
