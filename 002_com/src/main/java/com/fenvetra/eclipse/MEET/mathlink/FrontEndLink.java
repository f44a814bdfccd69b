/*
 * Keeps one launched notebook front end per project, plus a project-less default, and drives it by
 * sending CallPacket requests over a KernelLink. Instances come from the getInstance methods. The
 * link in feLink is opened lazily by connectToFrontEnd whenever feLinkOK finds it missing or
 * silent. Static entry points either call the *Impl methods directly or wrap them in a
 * NotebookQueueElement on one static JobQueue shared by all instances. Every request goes through
 * callFrontEndVoid or callFrontEndExpr, which throw FELinkException while no link exists. Most
 * public paths turn link errors into log entries or dialogs rather than rethrowing them.
 */
package com.fenvetra.eclipse.MEET.mathlink;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.InterpreterLink;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore;
import com.fenvetra.eclipse.MEET.utilities.ExprUtilities;
import com.fenvetra.eclipse.MEET.utilities.JobQueue;
import com.fenvetra.eclipse.MEET.utilities.JobQueueElement;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.mexpr.MExpr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;

public class FrontEndLink implements IFrontEndLink {

	/**
	 * Maps each IProject to its own FrontEndLink, filled lazily by getInstance(IProject).
	 * closeAllFrontEnds walks only these values, so the project-less instance from getInstance()
	 * is not in this map and is not closed there.
	 */
	static HashMap fFELinkMap;
	IProject fProject;
	
	/**
	 * Instance for callers with no project. With fProject null, connectToFrontEnd takes the
	 * default installation from the plugin preference store.
	 */
	static FrontEndLink feHandleDefault = null;
	
	/**
	 * Live link to the launched front end; null means not connected. The callFrontEnd* methods
	 * throw FELinkException while it is null, and killFrontEnd, forceCloseFrontEnd and
	 * closeFrontEndImpl set it back to null.
	 */
	KernelLink feLink;
	/**
	 * $VersionNumber from the last ping in testFrontEnd. It is 0.0 before any ping, after a failed
	 * ping, after killFrontEnd, and when the answer is not a real number.
	 */
	double fVersionNumber;
	
	Expr ruleExpr;
	Expr listExpr;
	Expr notebookExpr;
	Expr FrontEnd;
	Expr debugConnect;
	Expr evaluatorNames;
	Expr evaluator;
	Expr frontendSession;
	Expr NotebookObject;
	Expr Automatic;
	Expr FrontEndToken;
	Expr cellExpr;
	Expr cellIDExpr;
	Expr EvaluatorStart;
	Expr EvaluateNotebook;
	Expr saveable;
	Expr showSpecialCharacters;
	Expr eFalse;
	Expr eTrue;
	Expr eInteractive;
	Expr visible;
	Expr FrontEndQuit;
	Expr AllWindowsFront;
	Expr BringToFront;
	Expr evaluatorExpr;
	Expr beforeExpr;
	Expr nextExpr;
	Expr frontEndSessionExpr;
	Expr FileNameExpr;
	Expr FileNameStringExpr;
	/**
	 * Packet names that the selected-notebook queries pass to callFrontEndExpr, kept as strings
	 * because those methods take the head name as a String.
	 */
	String SelectedNotebook;
	String NotebookInformation;
	String NotebookRead;
	
	
	/**
	 * Extensions told about each launch attempt and about notebooks opened on an already running
	 * front end. They are fetched once at construction; null means none.
	 */
	IFrontEndParticipant[] fFrontEndParticipants;
	
	static JobQueue fFEJobs= null;
	/**
	 * All queued work for every project and job type goes through this one queue. The name labels
	 * it only on the first call; later names are ignored. The method is synchronized so two first
	 * callers cannot create two queues.
	 */
	synchronized static JobQueue getJobQueue(String name) {
		if (fFEJobs == null) {
			fFEJobs = new JobQueue("FrontEnd Job::" + name);
		}
		return fFEJobs;
	}


	/**
	 * Private, so instances come only from the getInstance methods. Each constant Expr used to
	 * build packets is created here once per instance.
	 */
	private FrontEndLink(IProject proj) {
		
		fProject = proj;
		
		fVersionNumber = 0.0;
		
		ruleExpr = new Expr(Expr.SYMBOL, "Rule");
		listExpr = new Expr(Expr.SYMBOL, "List");
		notebookExpr = new Expr(Expr.SYMBOL, "Notebook");
		FrontEnd = new Expr(Expr.SYMBOL, "FrontEndObject");
		// Rebuilt as FrontEndObject[1], the target of global option reads and writes;
		// session-scoped writes go to $FrontEndSession instead.
		FrontEnd = new Expr(FrontEnd, new Expr[]{new Expr(1)});
		debugConnect = new Expr("IDE Kernel");
		evaluatorNames = new Expr("EvaluatorNames");
		evaluator = new Expr("Evaluator");
		frontendSession = new Expr(Expr.SYMBOL, "FrontEnd`FrontEndSession");
		NotebookObject = new Expr(Expr.SYMBOL, "NotebookObject");
		NotebookObject = new Expr(NotebookObject, new Expr[]{});
		Automatic = new Expr(Expr.SYMBOL, "Automatic");
		FrontEndToken = new Expr(Expr.SYMBOL, "FrontEndToken");
		cellExpr = new Expr(Expr.SYMBOL, "Cell");
		cellIDExpr = new Expr(Expr.SYMBOL, "CellID");
		EvaluatorStart = new Expr("EvaluatorStart");
		EvaluateNotebook = new Expr("EvaluateNotebook");
		saveable = new Expr(Expr.SYMBOL, "Saveable");
		showSpecialCharacters = new Expr(Expr.SYMBOL, "ShowSpecialCharacters");
		eFalse = new Expr(Expr.SYMBOL, "False");
		eTrue = new Expr(Expr.SYMBOL, "True");
		eInteractive = new Expr(Expr.SYMBOL, "Interactive");
		visible = new Expr(Expr.SYMBOL, "Visible");
		FrontEndQuit = new Expr("FrontEndQuit");
		AllWindowsFront = new Expr("AllWindowsFront");
		BringToFront = new Expr("BringToFront");
		evaluatorExpr = new Expr(Expr.SYMBOL, "Evaluator");
		beforeExpr = new Expr(Expr.SYMBOL, "Before");
		nextExpr = new Expr(Expr.SYMBOL, "Next");
		frontEndSessionExpr = new Expr(Expr.SYMBOL, "$FrontEndSession");
		FileNameExpr = new Expr(Expr.SYMBOL, "FrontEnd`FileName");
		FileNameStringExpr = new Expr(Expr.STRING, "FileName");
		SelectedNotebook = "SelectedNotebook";
		NotebookInformation = "FrontEnd`NotebookInformation";
		NotebookRead = "FrontEnd`NotebookRead";
		
		fFrontEndParticipants = MEETPlugin.getDefault().getFrontEndParticipants();
	}
	
	public double getVersionNumber() {
		return fVersionNumber;
	}
	
	/**
	 * Returns the list's elements whose first part differs from lhsTest, in their original order;
	 * throws IllegalArgumentException if list is not a List. Example: {a -> 1, b -> 2, a -> 3}
	 * with lhsTest a yields [b -> 2].
	 */
	LinkedList deleteArgs(Expr lhsTest, Expr list) {
		
		LinkedList args = new LinkedList();
		
		if (!list.listQ()) {
			throw new IllegalArgumentException();
		}
		int len = list.length();
		for (int i = 1; i <= len; i ++) {
			Expr elem = list.part(i);
			Expr lhs = elem.part(1);
			if (!lhsTest.equals(lhs)) {
				args.add(elem);
			}
		}
		
		return args;
	}
	
	/**
	 * Wrappers that build head[args...]; the one-argument form newExpr(head) gives head[] with no
	 * arguments.
	 */
	Expr newExpr(Expr head, Expr arg1, Expr arg2, Expr arg3) {
		return new Expr(head, new Expr[] {arg1, arg2, arg3});
	}
	Expr newExpr(Expr head, Expr arg1, Expr arg2) {
		return new Expr(head, new Expr[] {arg1, arg2});
	}
	Expr newExpr(Expr head) {
		return new Expr(head, new Expr[] {});
	}
	Expr newExpr(Expr head, Expr arg1) {
		return new Expr(head, new Expr[] {arg1});
	}
	Expr newRule(Expr arg1, Expr arg2) {
		return new Expr(ruleExpr, new Expr[] {arg1, arg2});
	}
	Expr newSymbol(String name) {
		return new Expr(Expr.SYMBOL, name);
	}
	Expr newString(String name) {
		return new Expr(name);
	}
	Expr newList(Expr arg1) {
		return new Expr(listExpr, new Expr[] {arg1});
	}
	Expr newList(Expr arg1, Expr arg2) {
		return new Expr(listExpr, new Expr[] {arg1, arg2});
	}
	
	/**
	 * Builds RGBColor[r, g, b]; highlightTagImpl passes 0.6, 0.6, 1.0.
	 */
	Expr newRGBColor(double r, double g, double b) {
		return new Expr(new Expr(Expr.SYMBOL, "RGBColor"), new Expr[] {new Expr(r), new Expr(g), new Expr(b)});
	}
	
	/**
	 * Returns the right side of the first two-argument Rule in list whose left side equals key,
	 * skipping any element that is not such a rule. Returns null when list is not a List or
	 * nothing matches. Example: {"FileName" -> f, "WindowTitle" -> t} with key "FileName" gives f.
	 */
	Expr getRuleListValue(Expr list, Expr key) {
		
		if (!list.head().equals(listExpr)) return null;
		
		for (int i = 1; i <= list.length(); i ++) {
			Expr opt = list.part(i);
			if (opt.head().equals(ruleExpr)) {
				if (opt.length() == 2) {
					if (opt.part(1).equals(key)) {
						return opt.part(2);
					}
				}
			}
		}
		
		return null;
	}
		
	/**
	 * Same search without the List head check, so it scans the arguments of any expression. For
	 * Cell[..., CellID -> 12] with key CellID it gives 12.
	 */
	Expr getRuleValue(Expr e, Expr key) {
		for (int i = 1; i <= e.length(); i ++) {
			Expr opt = e.part(i);
			if (opt.head().equals(ruleExpr)) {
				if (opt.length() == 2) {
					if (opt.part(1).equals(key)) {
						return opt.part(2);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Resolves a path relative to the plugin bundle to an absolute file-system path by turning the
	 * bundle entry into a file URL with FileLocator.toFileURL. Returns null when that conversion
	 * throws IOException.
	 */
	String getFileLocation(String path) {
		
		IPath relative = new Path(path);
		Bundle bundle = MEETPlugin.getDefault().getBundle();
		URL bundleURL = FileLocator.find(bundle, relative, null);
		URL fileURL;
		try {
			fileURL = FileLocator.toFileURL(bundleURL);
		} catch (IOException e) {
			return null;
		}
		
		String filePath = new File(fileURL.getPath()).getAbsolutePath();
		return filePath;
	}

	/**
	 * Sends Options[FrontEndObject[1], optName], expects a one-element list {optName -> value},
	 * and returns value. Any other shape gives null. Link errors are printed and also give null,
	 * since expr is still null when the only call throws.
	 */
	public Expr getFrontEndOption(String optName) {
		Expr expr = null;
		
		try {
			expr = callFrontEndExpr("FrontEnd`Options", FrontEnd, new Expr(optName));
			if (!expr.listQ() || expr.length() != 1) {
				return null;
			}
			expr = expr.part(1);
			if (expr.length() != 2) {
				return null;
			}
			expr = expr.part(2);
		} catch (MathLinkException e) {
			e.printStackTrace();
		} catch (FELinkException e) {
			e.printStackTrace();
		}
		
		return expr;	
	}
	
	public IProject getProject() {
		return fProject;
	}

	public void setFrontEndOption(String optName, Expr value) {
		setFrontEndOptionImpl(optName, value, false);
	}
	
	public void setFrontEndSessionOption(String optName, Expr value) {
		setFrontEndOptionImpl(optName, value, true);
	}
	
	/**
	 * With session true, SetOptions goes to $FrontEndSession; otherwise it goes to
	 * FrontEndObject[1]. Errors are logged, not thrown.
	 */
	void setFrontEndOptionImpl(String optName, Expr value, boolean session) {
		try {
			callFrontEndVoid("FrontEnd`SetOptions", session ? frontEndSessionExpr : FrontEnd, newRule(new Expr(optName), value));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	public void resetMenus() {
		try {
			// Sends ResetMenusPacket[{Automatic}] and drops the reply.
			callFrontEndVoid("ResetMenusPacket", newExpr(listExpr, Automatic));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Sets Evaluator -> evaluator on notebook nb. It does nothing if either argument is null, so a
	 * missing evaluator from getNotebooksEvaluator passes through without a request.
	 */
	void setNotebooksEvaluator(Expr nb, Expr evaluator) throws MathLinkException, FELinkException {
		
		if (nb == null || evaluator == null) return;
		
		Expr rule = newExpr(ruleExpr, evaluatorExpr, evaluator);
		callFrontEndVoid("FrontEnd`SetOptions", nb, rule);
	}
	
	/**
	 * Reads all options of nb and returns the value of its Evaluator rule. Returns null for a null
	 * nb, a non-list answer or no such rule. This is the scan of getRuleListValue with key
	 * evaluatorExpr.
	 */
	Expr getNotebooksEvaluator(Expr nb) throws MathLinkException, FELinkException {

		if (nb == null) return null;
		
		Expr opts = callFrontEndExpr("FrontEnd`Options", nb);
		if (!opts.head().equals(listExpr)) return null;
		for (int i = 1; i <= opts.length(); i ++) {
			Expr opt = opts.part(i);
			if (opt.head().equals(ruleExpr)) {
				if (opt.length() == 2) {
					if (opt.part(1).equals(evaluatorExpr)) {
						return opt.part(2);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Appends ToExpression["input"] to EvaluatorStartup. The current value is read through the
	 * global option and written back as a session option.
	 */
	void addToEvaluatorStartupImpl(String input) {
		
		Expr arg = new Expr(new Expr(Expr.SYMBOL, "ToExpression"), new Expr[] {new Expr(input)});
		
		// read current values
		Expr val = getFrontEndOption("EvaluatorStartup");
		
		Expr[] args;
		// Example: a current value {x, y} gives an array of length 3 holding x, y and the new
		// item, that is {x, y, ToExpression[input]}.
		if (val.listQ()) {
			args = new Expr[val.length() + 1];
			for (int i = 0; i < val.length(); i++) {
				args[i] = val.part(i + 1);
			}
		} else {
			// A single non-list value v becomes {v, ToExpression[input]}.
			args = new Expr[2];
			args[0] = val;
		}
		args[args.length - 1] = arg;
		Expr newval = new Expr(Expr.SYM_LIST, args);
		
		setFrontEndSessionOption("EvaluatorStartup", newval);
	}
	
	
	/**
	 * Writes input into a new hidden, non-saveable notebook, follows it with a cell that closes
	 * that notebook, then evaluates the whole notebook, so the scratch notebook does not stay
	 * open. It connects first if the link is missing or does not answer.
	 */
	void evaluateInNotebookImpl(String input, boolean bringToFront) {
		
		try {
			if (!feLinkOK()) {
				connectToFrontEnd(null);
			}
			
			Expr arg1 = newExpr(ruleExpr, saveable, eFalse);
			Expr arg2 = newExpr(ruleExpr, visible, eFalse);
			// ShowSpecialCharacters -> False goes on the input cell only, while Saveable and
			// Visible are set on the notebook.
			Expr special = newExpr(ruleExpr, showSpecialCharacters, eFalse);
			
			Expr nb = callFrontEndExpr("FrontEnd`NotebookCreateReturnObject", arg1, arg2);
				
			arg1 = newExpr(cellExpr, new Expr(input), new Expr("Input"), special);
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);
			arg1 = newExpr(cellExpr, new Expr("NotebookClose[ EvaluationNotebook[]];"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);

			arg1 = newExpr(FrontEndToken, nb, EvaluateNotebook);
			callFrontEndVoid("FrontEnd`FrontEndExecute", arg1);

			if (bringToFront) {
				bringToFrontImpl();
			}
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Opens the notebook at path without raising the front end, only to read its Evaluator. It
	 * then creates a hidden scratch notebook with that same evaluator and fills it with input
	 * cells that open a connecting link named linkname, add it as a sharing link and close the
	 * scratch notebook. It returns false on link errors and otherwise returns whether the front
	 * end still answers a ping.
	 */
	boolean launchKernelImpl(String path, String linkname, String linkprotocol) {
		
		try {
			Expr nbOpened = openNotebookImpl(path, false);
			Expr evaluator = getNotebooksEvaluator(nbOpened);

			Expr arg1 = newExpr(ruleExpr, saveable, eFalse);
			Expr arg2 = newExpr(ruleExpr, visible, eFalse);
			Expr nb = callFrontEndExpr("FrontEnd`NotebookCreateReturnObject", arg1, arg2);
			setNotebooksEvaluator(nb, evaluator);
			
			// KLName is written first because the LinkOpen cell reads it.
			arg1 = newExpr(cellExpr, new Expr("KernelLaunch`KLName = \"" + linkname + "\";"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);
 
			// Example: "Automatic" and "" add no option, while "TCPIP" appends , LinkProtocol ->
			// "TCPIP" to the LinkOpen call.
			if ("Automatic".equals(linkprotocol)) {
				linkprotocol = "";
			} else if (linkprotocol.length() != 0) {
				linkprotocol = ", LinkProtocol -> \"" + linkprotocol + "\"";
			}
			arg1 = newExpr(cellExpr, new Expr("KernelLaunch`KLink = LinkOpen[KernelLaunch`KLName, LinkMode -> Connect" + linkprotocol + "];"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);

			arg1 = newExpr(cellExpr, new Expr("MathLink`AddSharingLink[ KernelLaunch`KLink, MathLink`AllowPreemptive -> False];"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);
						
			arg1 = newExpr(cellExpr, new Expr("$Line = $Line - 5;"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);

			arg1 = newExpr(cellExpr, new Expr("Off[MakeExpression::boxfmt];"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);

			arg1 = newExpr(cellExpr, new Expr("NotebookClose[ EvaluationNotebook[]];"), new Expr("Input"));
			callFrontEndVoid("FrontEnd`NotebookWrite", nb, arg1);
			
			// The cells above are only written; nothing runs until this EvaluateNotebook token,
			// and the last cell closes the scratch notebook.
			arg1 = newExpr(FrontEndToken, nb, EvaluateNotebook);
			callFrontEndVoid("FrontEnd`FrontEndExecute", arg1);
			
			nb.toString();
		} catch (MathLinkException e) {
			// A MathLinkException here shows a dialog, whereas a FELinkException (no link) is only
			// logged.
			errorDialog("An error was found launching the Kernel.");
			return false;
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return false;
		}
		
		return testFrontEnd();
	}


	/**
	 * Does nothing if a link object already exists, even a dead one, so callers run feLinkOK
	 * first, which discards dead links. A non-null inPath is passed on the command line as a file
	 * to open at start.
	 */
	void connectToFrontEnd(String inPath) {

		if (feLink != null) return;
		
		fVersionNumber = 0.0;
		
		IMathematicaInstallation installation;
		// The project-less instance uses the default installation, and a project uses its own. In
		// both branches below, a missing installation falls back to the plugin's stored front-end
		// location.
		if (fProject == null) {
			MathematicaInstallationsStore mis = new MathematicaInstallationsStore(MEETPlugin.getDefault().getPreferenceStore());			
			installation = mis.getDefaultInstallation();
		} else {
			installation = MEETPlugin.getDefault().getMathematicaInstallation(fProject);
		}
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();


		String feLocation;
		if (fProject != null) {
			if (installation != null) {
				feLocation = installation.getFrontendExecutable();
			} else {
				feLocation = MEETPlugin.getDefault().getFrontEndLocation(fProject);
			}
		} else {
			if (installation != null) {
				feLocation = installation.getFrontendExecutable();
			} else {
				feLocation = MEETPlugin.getDefault().getFrontEndLocation();
			}
		}
		
		String path = inPath;		
		
		// Example: inPath a.nb becomes a space followed by "a.nb" in quotes; null adds nothing to
		// the command line.
		if (path == null) {
			path = "";
		} else {
			path = " \"" + path + "\"";
		}
		
		String systemQuote = InterpreterLink.getSystemQuote();
		
		File feTest = new File(feLocation);
		// The executable is checked before any link work. A missing file shows a dialog and
		// returns before participants are notified.
		if (!feTest.isFile()) {
			errorDialog("The FrontEnd Location:\n\n" + feLocation + "\n\n" + "does not exist. Please check your preferences setting and try again.");
			feLink = null;
			return;
		}
		

		try {
			MathLinkInitializer.initMathLink();

			// In launch mode the link library starts the program given as linkname: the quoted
			// executable path, with the quote character from InterpreterLink.getSystemQuote, then
			// -mathlink and the optional file argument.
			String[] mlargs = new String[] {"-linkmode", "launch", "-linkname", systemQuote + feLocation + systemQuote + " -mathlink " + path};
			feLink = MathLinkFactory.createKernelLink(mlargs);

			// The wait in connect is bounded by the mathematicaFrontEndTimeout preference.
			int timeout = meetPrefs.getInt("mathematicaFrontEndTimeout");
			feLink.connect(timeout);

			// Persistent mode is switched on right after connecting; closeFrontEndImpl(true)
			// switches it off before closing.
			callFrontEndVoid("SetPersistentFrontEnd", eTrue);
		} catch (MathLinkException e) {
			errorDialog("The Wolfram Notebook front end could not be launched.\nThe location specified in the preferences:\n" 
					+ feLocation + "\n" + "may be incorrect. Please check this and try again.");
			// Sends message 1 on the half-open link and closes it. Any cleanup error is only
			// logged, so this path still ends with feLink null.
			try {
				if (feLink != null) {
					feLink.putMessage(1);
					feLink.close();
				}
			} catch (Exception e1) {
				MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
			}
			feLink = null;
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		
		if (feLink != null) {
			// Called here only to refresh fVersionNumber; its result is not used.
			testFrontEnd();
		}
		
		//Launch FrontEnd Participants
		if (fFrontEndParticipants != null) {
			for (int i = 0; i < fFrontEndParticipants.length; i++) {
				fFrontEndParticipants[i].launchFrontEnd(this, inPath);
			}
		}
	}

	/**
	 * Closes and drops the link. Unlike forceCloseFrontEnd, it also clears fVersionNumber.
	 */
	void killFrontEnd() {
		
		if (feLink != null) {
			feLink.close();
		}
		feLink = null;
		fVersionNumber = 0.0;
	}
	
	/**
	 * True only if a link exists and answers a ping. A link that fails the ping is closed, so a
	 * following connectToFrontEnd launches a new front end.
	 */
	boolean feLinkOK() {
		
		if (feLink == null) return false;
		
		if (!testFrontEnd()) {
			killFrontEnd();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pings by asking the front end for $VersionNumber. Any answer counts as alive; a non-real
	 * answer leaves fVersionNumber at 0.0. With a null link the inner call throws FELinkException,
	 * so this also returns false when disconnected.
	 */
	boolean testFrontEnd() {
		fVersionNumber = 0.0;
		try {
			Expr val = callFrontEndExpr("FrontEnd`Value", new Expr("$VersionNumber"));
			try {
				fVersionNumber = val.asDouble();
			} catch (ExprFormatException e) {
				
			}
			return true;
		} catch (MathLinkException e) {
			return false;
		} catch (FELinkException e) {
			return false;
		}
	}

	/**
	 * This overload and the String[] one send each argument as a string.
	 */
	void callFrontEndVoid(String packet,String arg1) throws MathLinkException, FELinkException {
		callFrontEndVoid(packet, new String[] {arg1});		
	}
		
	/**
	 * Sends CallPacket[packet[args...]] and discards the reply, so the answer is consumed and the
	 * link is ready for the next request. A null args sends packet[] with no arguments.
	 */
	void callFrontEndVoid(String packet, String[] args) throws MathLinkException,FELinkException {

		if (feLink == null) throw new FELinkException("The FrontEnd link is null");
		
		int len = (args == null) ? 0 : args.length;

		feLink.putFunction("CallPacket", 1);
		feLink.putFunction(packet, len);
		for (int i = 0; i < len; i ++) {
			feLink.put(args[i]);
		}

		feLink.endPacket();
		feLink.discardAnswer();
	}
	
	void callFrontEndVoid(String packet) throws MathLinkException,FELinkException {
		callFrontEndVoid(packet, new Expr[0]);
	}

	void callFrontEndVoid(String packet,Expr arg1) throws MathLinkException, FELinkException {
		callFrontEndVoid(packet, new Expr[] {arg1});		
	}
	
	void callFrontEndVoid(String packet,Expr arg1, Expr arg2) throws MathLinkException, FELinkException {
		callFrontEndVoid(packet, new Expr[] {arg1, arg2});		
	}
	
	/**
	 * Same protocol as the String[] overload, with Expr arguments; packet is a head name such as
	 * "FrontEnd`SetOptions".
	 */
	void callFrontEndVoid(String packet, Expr[] args) throws MathLinkException,FELinkException {

		if (feLink == null) throw new FELinkException("The FrontEnd link is null");
		
		int len = (args == null) ? 0 : args.length;

		feLink.putFunction("CallPacket", 1);
		feLink.putFunction(packet, len);
		for (int i = 0; i < len; i ++) {
			feLink.put(args[i]);
		}

		feLink.endPacket();
		feLink.discardAnswer();
	}

	Expr callFrontEndExpr(String packet) throws MathLinkException,FELinkException {
		return callFrontEndExpr(packet, new Expr[0]);
	}
	
	Expr callFrontEndExpr(String packet, Expr arg1) throws MathLinkException,FELinkException {
		return callFrontEndExpr(packet, new Expr[] {arg1});
	}

	Expr callFrontEndExpr(String packet, Expr arg1, Expr arg2) throws MathLinkException,FELinkException {
		return callFrontEndExpr(packet, new Expr[] {arg1, arg2});
	}

	Expr callFrontEndExpr(String packet, Expr arg1, Expr arg2, Expr arg3) throws MathLinkException,FELinkException {
		return callFrontEndExpr(packet, new Expr[] {arg1, arg2, arg3});
	}

	Expr callFrontEndExpr(String packet, Expr arg1, Expr arg2, Expr arg3, Expr arg4) throws MathLinkException,FELinkException {
		return callFrontEndExpr(packet, new Expr[] {arg1, arg2, arg3, arg4});
	}

	/**
	 * Sends CallPacket[packet[args...]], blocks in waitForAnswer until the reply arrives, and
	 * reads it as one Expr. Unlike the void form, args must be non-null. Some callers, such as
	 * bringToFrontImpl, use this and ignore the value.
	 */
	Expr callFrontEndExpr(String packet, Expr[] args) throws MathLinkException,FELinkException {

		if (feLink == null) throw new FELinkException("The FrontEnd link is null");
		
		feLink.putFunction("CallPacket", 1);
		feLink.putFunction(packet, args.length);
		for (int i = 0; i < args.length; i ++) {
			feLink.put(args[i]);
		}

		feLink.endPacket();
		feLink.waitForAnswer();

		return feLink.getExpr();
	}
	
	void errorDialog(String text) {
		MEETDialogs.errorDialog("Wolfram Notebook Launch", text);
	}

	/**
	 * Creates the project-less instance on first use; it is kept apart from fFELinkMap.
	 */
	static FrontEndLink getInstance() {

		if (feHandleDefault == null) {
			feHandleDefault = new FrontEndLink(null);
		}
		return feHandleDefault;
	}
	
	
	/**
	 * Returns the instance for proj, creating and storing it on first request. Repeated calls for
	 * one project therefore share one link, version number and participant list.
	 */
	static FrontEndLink getInstance(IProject proj) {

		
		if (fFELinkMap == null) {
			fFELinkMap = new HashMap();
		}
		
		FrontEndLink feHandle = (FrontEndLink)fFELinkMap.get(proj);
		
		if (feHandle == null) {
			//Build a new FrontEndLink
			feHandle = new FrontEndLink(proj);
			fFELinkMap.put(proj, feHandle);
		}
		
		return feHandle;
	}
	
	/**
	 * Closes notebook if it is the empty start-up notebook: the window title must be exactly
	 * "Untitled-1" and NotebookGet must give Notebook[{}, ...] with an empty cell list. Returns
	 * true only when it closed the notebook.
	 */
	boolean closeInitialNotebook(Expr notebook) throws MathLinkException,FELinkException {
		
		Expr info = callFrontEndExpr("FrontEnd`NotebookInformation", notebook);
		for (int i = 1; i <= info.length(); i ++) {
			Expr elem = info.part(i);
			if (elem.head().equals(ruleExpr)) {
				if (elem.length() == 2) {
					Expr name = elem.part(1);
					Expr value = elem.part(2);
					if (name.equals(new Expr("WindowTitle"))) {
						if (value.equals(new Expr("Untitled-1"))) {
							Expr nb = callFrontEndExpr("FrontEnd`NotebookGet", notebook);
							if (nb.head().equals(notebookExpr)) {
								if (nb.length() > 0) {
									Expr arg = nb.part(1);
									if (arg.head().equals(listExpr)) {
										if (arg.length() == 0) {
											callFrontEndVoid("FrontEnd`NotebookClose", notebook);
											return true;
										}
									}
								}
								
							}
						}
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Connects if needed, opens path and returns its NotebookObject, or null when no link could be
	 * made or an error occurred. When bringToFront is true, the front end is raised before
	 * opening.
	 */
	Expr openNotebookImpl(String path,boolean bringToFront) {

		boolean launchedQ = false;
		String connectPath = path;
		Expr nbOpened = null;
		
		if (!feLinkOK()) {
			IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();

		    // With this preference on, the path goes on the launch command line. Otherwise the
		    // front end starts without a file, and its initial empty notebook is closed below.
		    if (!meetPrefs.getBoolean("com.fenvetra.eclipse.open.notebook.withlaunch")) {
		    	connectPath = null;
		    }
			connectToFrontEnd(connectPath);
			launchedQ = true;
		}

		if (feLink == null) return null;
		
		try {
			if (bringToFront) {
				callFrontEndExpr("FrontEnd`FrontEndExecute", newExpr(FrontEndToken, BringToFront));
			}
			// Opens again through NotebookOpenReturnObject even when the path was given at launch,
			// because callers need the returned NotebookObject for follow-up requests.
			nbOpened = callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(path));
			
			// Runs only after a launch without a file, and stops at the first notebook that
			// closeInitialNotebook closes.
			if (launchedQ && connectPath == null) {
				
				Expr notebooks = null;
				notebooks = callFrontEndExpr("FrontEnd`Notebooks");
				
				for (int i = 1; i <= notebooks.length(); i ++) {
					Expr notebook = notebooks.part(i);
					if (closeInitialNotebook(notebook)) break;
				}
				
			}
			
			// After a launch here, connectToFrontEnd has already called launchFrontEnd on
			// participants, so openNotebook goes to them only when the front end was already
			// running.
			if (!launchedQ && fFrontEndParticipants != null) {
				for (int i = 0; i < fFrontEndParticipants.length; i++) {
					fFrontEndParticipants[i].openNotebook(this, path);
				}
			}
			return nbOpened;

		} catch (MathLinkException e) {
			errorDialog("An error was encountered when opening the notebook:\n" + path + "\n" + "Please exit the frontend and try again.");
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Opens with no connection check and ignores the returned object; with no link, the
	 * FELinkException is logged.
	 */
	public void openNotebookImmediate(String path) {
		try {
			callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(path));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Sends NotebookClose with the path string itself as the argument.
	 */
	public void closeNotebookImmediate(String path) {
		try {
			callFrontEndExpr("FrontEnd`NotebookClose", new Expr(path));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * SelectionMove[nb, Before, Notebook] puts the cursor at the top, so the following Next moves
	 * count from the first cell.
	 */
	void selectionMoveBeforeNotebook(Expr nb) {
		try {
			callFrontEndExpr("FrontEnd`SelectionMove", nb, beforeExpr, notebookExpr);
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * SelectionMove[nb, Next, Cell, cellIndex]; after selectionMoveBeforeNotebook, a cellIndex of
	 * 3 selects the third cell.
	 */
	void selectionMoveNextCell(Expr nb, int cellIndex) {
		try {
			callFrontEndExpr("FrontEnd`SelectionMove", nb, nextExpr, cellExpr, new Expr(cellIndex));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * NotebookFind[nb, cellID, Next, CellID] selects the next cell whose CellID equals cellID; the
	 * result is dropped.
	 */
	void notebookFindCellID(Expr nb, int cellID) {
		try {
			callFrontEndExpr("FrontEnd`NotebookFindReturnObject", nb, new Expr(cellID), nextExpr, cellIDExpr);
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	Expr openNotebookMoveToCellIDImpl(String path, int cellID) {
		Expr nb = openNotebookImpl(path, true);
		notebookFindCellID(nb, cellID);
		return nb;
	}
	
	/**
	 * Resetting to the top must come first; otherwise the count would start from the current
	 * selection.
	 */
	Expr openNotebookMoveToCellImpl(String path, int cellIndex) {
		Expr nb = openNotebookImpl(path, true);
		selectionMoveBeforeNotebook(nb);
		selectionMoveNextCell(nb, cellIndex);
		return nb;
	}
	
	/**
	 * Raised by the callFrontEnd* methods when no link exists; callers catch it and log it.
	 */
	class FELinkException extends Exception {
		FELinkException(String mess) {
			super(mess);
		}
	}
	
	/**
	 * Job codes stored in NotebookQueueElement.fType and dispatched by its run(); a code with no
	 * case does nothing.
	 */
	static final int OPENNOTEBOOK = 0;
	static final int LAUNCHKERNEL = 1;
	static final int EVALUATENOTEBOOK = 2;
	static final int LOOKUPHELP = 3;
	static final int CLOSEFRONTEND = 4;
	static final int HIGHLIGHTTAG = 5;
	static final int EVALUATEINNOTEBOOK = 6;
	static final int OPENNOTEBOOKMOVETOCELL = 7;
	static final int OPENNOTEBOOKMOVETOCELLID = 8;
	
	/**
	 * One queued request bound to the FrontEndLink that created it, through feLink.new or the
	 * implicit this, so run() acts on that project's link. Setters fill its fields before it is
	 * added to the queue.
	 */
	class NotebookQueueElement extends JobQueueElement {
		
		int fType;
		/**
		 * Argument slots whose meaning depends on fType. fStringArg holds a notebook path, input
		 * text or function name. fBooleanArg holds bringToFront, initialization, clear or force.
		 * fIntArg holds a tag, cell index or cell ID.
		 */
		String fStringArg;
		boolean fBooleanArg;
		String fLinkname;
		String fLinkprotocol;
		int fIntArg;
		
		NotebookQueueElement(int type) {
			fType = type;
		}
		void setStringArg(String arg) {
			fStringArg = arg;
		}
		void setBooleanArg(boolean arg) {
			fBooleanArg = arg;
		}
		void setIntArg(int arg) {
			fIntArg = arg;
		}
		void setLaunchArgs(String path, String linkname, String linkprotocol) {
			fStringArg = path;
			fLinkname = linkname;
			fLinkprotocol = linkprotocol;
		}
		/**
		 * Here the boolean chooses EvaluateInitialization over EvaluateNotebook.
		 */
		void setEvaluateNotebookArgs(String path, boolean init) {
			fStringArg = path;
			fBooleanArg = init;
		}

		@Override
		public void run() {
			
			// OPENNOTEBOOK always raises the front end. Return values of the *Impl calls are
			// dropped.
			switch (fType) {
			case OPENNOTEBOOK:
				openNotebookImpl(fStringArg, true);
				break;
			case LAUNCHKERNEL:
				launchKernelImpl(fStringArg, fLinkname, fLinkprotocol);
				break;
			case EVALUATENOTEBOOK:
				evaluateNotebookImpl(fStringArg, fBooleanArg);
				break;
			case LOOKUPHELP:
				lookupHelpImpl(fStringArg);
				break;
			case CLOSEFRONTEND:
				closeFrontEndImpl(fBooleanArg);
				break;
			case HIGHLIGHTTAG:
				highlightTagImpl(fIntArg, fBooleanArg);
				break;
			case EVALUATEINNOTEBOOK:
				evaluateInNotebookImpl(fStringArg, fBooleanArg);
				break;
			case OPENNOTEBOOKMOVETOCELL:
				openNotebookMoveToCellImpl(fStringArg, fIntArg);
				break;
			case OPENNOTEBOOKMOVETOCELLID:
				openNotebookMoveToCellIDImpl(fStringArg, fIntArg);
				break;
			}
		}
	}

	/**
	 * Example: tag 7 with clear false sends {{NotebookInterfaceObject[7], Background ->
	 * RGBColor[0.6, 0.6, 1.0]}}. Clear true replaces the Background rule with the style name
	 * "Input".
	 */
	void highlightTagImpl(int tag, boolean clear) {
		Expr e = newExpr(newSymbol("NotebookInterfaceObject"), new Expr(tag));

		Expr color;
		if (clear) {
			color = newString("Input");
		} else {
			color = newRGBColor(0.6, 0.6, 1.0);
			color = newExpr(ruleExpr, newSymbol("Background"), color);
		}
		e = newExpr(listExpr, e, color);
		e = newExpr(listExpr, e);

		try {
			callFrontEndVoid("DebuggerSetExpressionColoring", e);
		} catch (MathLinkException e1) {
			MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
		} catch (FELinkException e1) {
			MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
		}

	}
	
	/**
	 * Gets the notebook object by path, then executes the EvaluateInitialization token if
	 * initialization is true, else EvaluateNotebook. It does not connect first; with no link the
	 * FELinkException is logged.
	 */
	void evaluateNotebookImpl(String nb, boolean initialization) {
		
		String token = initialization ? "EvaluateInitialization" : "EvaluateNotebook";
		
		try {
			Expr nbobj = callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(nb));
			callFrontEndVoid("FrontEnd`FrontEndExecute", newExpr(FrontEndToken, nbobj, new Expr(token)));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	void bringToFrontImpl() {
		try {
			callFrontEndExpr("FrontEnd`FrontEndExecute", newExpr(FrontEndToken, BringToFront));
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	/**
	 * Looks up the notebook object by path, then sends NotebookSave. No connection attempt is
	 * made.
	 */
	void saveNotebookImpl(String nb) {
		
		try {
			Expr nbobj = callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(nb));
			callFrontEndExpr("FrontEnd`NotebookSave", nbobj);
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	/**
	 * Returns the notebook's full expression from NotebookGet, converted by
	 * JLinkExprUtils.ExprtoMExpr, or null after a logged link error.
	 */
	MExpr getNotebookImpl(String nb) {
		
		try {
			Expr nbobj = callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(nb));
			Expr e = callFrontEndExpr("FrontEnd`NotebookGet", nbobj);
			return JLinkExprUtils.ExprtoMExpr(e);
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Sends NotebookClose on the object found by path, together with Interactive -> True or False.
	 */
	void closeNotebookImpl(String nb, boolean interactive) {
		try {
			Expr arg = newExpr(ruleExpr, eInteractive, interactive ? eTrue : eFalse);
			Expr nbobj = callFrontEndExpr("FrontEnd`NotebookOpenReturnObject", new Expr(nb));
			callFrontEndExpr("FrontEnd`NotebookClose", nbobj, arg);
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Closes the link without any message to the front end; closeAllFrontEnds uses it when a
	 * queued quit does not finish. fVersionNumber is left as it was.
	 */
	void forceCloseFrontEnd() {
		
		if (feLink == null) return;
		
		feLink.close();
		feLink = null;
	}
	
	/**
	 * With force, persistence is turned off and the link is closed locally; otherwise the front
	 * end is asked to quit with the FrontEndQuit token. In both cases feLink is dropped
	 * afterwards, including after an error.
	 */
	void closeFrontEndImpl(boolean force) {
		
		if (feLink == null) return;
		
		try {
			if (force) {
				callFrontEndVoid("SetPersistentFrontEnd", eFalse);
				feLink.close();
			} else {
				callFrontEndVoid("FrontEnd`FrontEndExecute", newExpr(FrontEndToken, FrontEndQuit));
			}
		} catch (MathLinkException e) {
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, "FrontEnd force close", null);
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		feLink = null;
	}
	
	/**
	 * Connects if needed, then sends FrontEndExecute[{FrontEnd`HelpBrowserLookup["RefGuide",
	 * fun]}].
	 */
	void lookupHelpImpl(String fun) {
		if (!feLinkOK()) {
			connectToFrontEnd(null);
		}
		try {
			Expr e = newExpr(new Expr(Expr.SYMBOL,"FrontEnd`HelpBrowserLookup"), new Expr("RefGuide"), new Expr(fun));
			e = newExpr(new Expr(Expr.SYMBOL,"List"), e);
			
			callFrontEndVoid("FrontEnd`FrontEndExecute", e);
		} catch (MathLinkException e) {
			errorDialog("An error was encountered looking up help for the function:\n" + fun + "\n" + "Please exit the frontend and try again.");
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Makes two requests, SelectedNotebook and then NotebookInformation on its result, and returns
	 * that rule list, or null after a logged error.
	 */
	Expr getSelectedNotebookInformation() {
		
		if (!feLinkOK()) {
			connectToFrontEnd(null);
		}
		try {
			Expr e = callFrontEndExpr(SelectedNotebook);
			e = callFrontEndExpr(NotebookInformation, new Expr[] {e});
			return e;
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
			
		return null;
	}
	
	
	/**
	 * Makes three requests on the selected notebook. It returns its FileName value alone, or
	 * {name, id} when NotebookRead shows the selection is a Cell, with id from that cell's CellID
	 * rule. Example: Cell[..., CellID -> 12] gives {name, 12}. Returns null when the information
	 * has no FileName rule.
	 */
	Expr getSelectedNotebookNameWithID() {
		
		if (!feLinkOK()) {
			connectToFrontEnd(null);
		}
		try {
			Expr nb = callFrontEndExpr(SelectedNotebook);
			Expr info = callFrontEndExpr(NotebookInformation, new Expr[] {nb});
			Expr select = callFrontEndExpr(NotebookRead, new Expr[] {nb});
			Expr name  = getRuleListValue(info, FileNameStringExpr);
			if (name == null) return null;
			
			if (!select.head().equals(cellExpr)) {
				return name;
			} else {
				Expr id = getRuleValue(select, cellIDExpr);
				return newExpr(listExpr, name, id);
			}
		} catch (MathLinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (FELinkException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
			
		return null;
	}
	
	/**
	 * Only the FileName value from NotebookInformation, or null.
	 */
	Expr getSelectedNotebookName() {
		
		Expr e = getSelectedNotebookInformation();
		if (e == null) return null;
		e = getRuleListValue(e, FileNameStringExpr);
		if (e == null) return null;
		
		return e;
	}
	
	
	
	/**
	 * Queues the request and returns before the notebook opens; waitTillJobsFinished can wait for
	 * it.
	 */
	public static void openNotebook(IProject proj, String path) {
		FrontEndLink feLink = getInstance(proj);
		
		JobQueue q = getJobQueue("Open Notebook");
		NotebookQueueElement elem = feLink.new NotebookQueueElement(OPENNOTEBOOK);
		elem.setStringArg(path);
		q.add(elem);

	
	}

	/**
	 * Runs on the caller's thread, not through the queue, and returns launchKernelImpl's result.
	 */
	public static boolean launchKernel(IProject proj, String path, String linkname, String linkprotocol, IMathematicaInstallation installation) {
		FrontEndLink feLink = getInstance(proj);
	
		return feLink.launchKernelImpl(path, linkname,linkprotocol);
	}

	/**
	 * Reads the cached value without pinging, so it stays 0.0 until this project's link has
	 * answered.
	 */
	public static double getVersionNumber(IProject proj) {
		return getInstance(proj).fVersionNumber;
	}
	
	public static void lookupHelp(IProject proj, String function) {
		FrontEndLink feLink = getInstance(proj);
		JobQueue q = getJobQueue("Help Lookup");
		NotebookQueueElement elem = feLink.new NotebookQueueElement(LOOKUPHELP);
		elem.setStringArg(function);
		q.add(elem);
	}
	
	public static void evaluateNotebook(IFile file, boolean initializationOnly) {
		IProject proj = file.getProject();
		// The file's absolute file-system location serves as the notebook path.
		String name = file.getLocation().toString();
		
		evaluateNotebook(proj, name, initializationOnly);
	}


	public static void evaluateNotebook(IProject proj, String notebook, boolean initialization) {
		FrontEndLink feLink = getInstance(proj);
		JobQueue q = getJobQueue("Evaluate Notebook");
		NotebookQueueElement elem = feLink.new NotebookQueueElement(EVALUATENOTEBOOK);
		elem.setEvaluateNotebookArgs(notebook, initialization);
		q.add(elem);
	}

	public static void highLightTag(IProject proj, int tag, boolean clear) {
		FrontEndLink feLink = getInstance(proj);
		JobQueue q = getJobQueue("Highlight Tag");
		NotebookQueueElement elem = feLink.new NotebookQueueElement(HIGHLIGHTTAG);
		elem.setIntArg(tag);
		elem.setBooleanArg(clear);
		q.add(elem);
	}

	
	public static void closeAllFrontEnds() {
		closeAllFrontEnds(false);
	}
	
	/**
	 * Queues a close for each project instance and waits up to 50000 ms on that element's monitor,
	 * so n stalled front ends can take n times that. getFinished is checked before and after the
	 * wait. A finished element needs no wait, and an early wake-up or interrupt still reaches the
	 * second check, which forces the close.
	 */
	public static void closeAllFrontEnds(boolean force) {
		
		if (fFELinkMap == null) return;
		
		JobQueue q = getJobQueue("Close All FrontEnds");
		
		Iterator iter = fFELinkMap.values().iterator();
		while (iter.hasNext()) {
			FrontEndLink feLink = (FrontEndLink)iter.next();
			NotebookQueueElement elem = feLink.new NotebookQueueElement(CLOSEFRONTEND);
			elem.setBooleanArg(force);
			q.add(elem);
			
			// Clean up hung frontendlaunch
			synchronized (elem) {
				if (!elem.getFinished()) {
					try {
						elem.wait(50000);
					} catch (InterruptedException e) {
						
					}
					if (!elem.getFinished()) {
						MEETPlugin.log(IStatus.ERROR, "Quit job not finished, forcing quit.", null);
						feLink.forceCloseFrontEnd();
					}
				}
			}
		}
	}
	
	/**
	 * Saves directly, then refreshes the file at depth one so the workspace sees the changed
	 * contents.
	 */
	public static void saveNotebook(IFile notebook) {
		IProject proj = notebook.getProject();
		String name = notebook.getLocation().toString();

		getInstance(proj).saveNotebookImpl(name);
		
		try {
			notebook.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		
	}
	
	public static MExpr getNotebook(IFile notebook) {
		IProject proj = notebook.getProject();
		String name = notebook.getLocation().toString();

		return getInstance(proj).getNotebookImpl(name);
	}
	
	/**
	 * Runs directly, not through the queue.
	 */
	public static void closeNotebook(IFile notebook, boolean interactive) {
		IProject proj = notebook.getProject();
		String name = notebook.getLocation().toString();

		getInstance(proj).closeNotebookImpl(name, interactive);
	}
	
	public static void openNotebookMoveToCellID(IProject proj, String path, int cellID) {
		getInstance(proj).openNotebookMoveToCellIDQueued(path, cellID);
	}
	void openNotebookMoveToCellIDQueued(String path, int cellID) {
		JobQueue q = getJobQueue("Open Notebook Move To CellID");
		NotebookQueueElement elem = new NotebookQueueElement(OPENNOTEBOOKMOVETOCELLID);
		elem.setStringArg(path);
		elem.setIntArg(cellID);
		q.add(elem);
	}
	
	public static void openNotebookMoveToCell(IProject proj, String path, int cellIndex) {
		getInstance(proj).openNotebookMoveToCellQueued(path, cellIndex);
	}
	void openNotebookMoveToCellQueued(String path, int cellIndex) {
		JobQueue q = getJobQueue("Open Notebook Move To Cell");
		NotebookQueueElement elem = new NotebookQueueElement(OPENNOTEBOOKMOVETOCELL);
		elem.setStringArg(path);
		elem.setIntArg(cellIndex);
		q.add(elem);
	}

	/**
	 * Runs immediately on the calling thread.
	 */
	public void addToEvaluatorStartup(String input) {
		addToEvaluatorStartupImpl(input);
		
	}
	
	/**
	 * Runs immediately, whereas the static evaluateInNotebook overloads go through the queue.
	 */
	public void evaluateInNotebook(String input, boolean bringToFront) {
		evaluateInNotebookImpl(input, bringToFront);
	}
	
	void evaluateInNotebookQueued(String input, boolean bringToFront) {
		JobQueue q = getJobQueue("Evaluate In Notebook");
		NotebookQueueElement elem = new NotebookQueueElement(EVALUATEINNOTEBOOK);
		elem.setStringArg(input);
		elem.setBooleanArg(bringToFront);
		q.add(elem);

	}
	
	public static void evaluateInNotebook(IProject proj, String input) {
		
		getInstance(proj).evaluateInNotebookQueued(input, false);
		
	}

	public static void evaluateInNotebook(IProject proj, String input,
			boolean bringToFront) {
		
		getInstance(proj).evaluateInNotebookQueued(input, bringToFront);
	}
	
	/**
	 * Turns the selected notebook into a workspace name. The file name is converted with
	 * ExprUtilities.convertFileNameToPath and looked up first under file's parent folder, then
	 * anywhere in the project. If the selection was a cell with an integer CellID, "#" and the ID
	 * are appended, giving for example name#12. Returns null if there is no name or it is not
	 * found.
	 */
	public static String getSelectedNotebookDetails(IProject proj, IFile file) {
		
		Expr res = getInstance(proj).getSelectedNotebookNameWithID();
		if (res == null) return null;
		
		Expr fileName;
		Expr id;
		
		// A two-element list means {fileName, cellID}; any other result is the file name alone.
		if (res.listQ() && res.length() == 2) {
			fileName = res.part(1);
			id = res.part(2);
		} else {
			fileName = res;
			id = null;
		}
		
		IPath path = ExprUtilities.convertFileNameToPath(fileName);
		
		String name = ResourceTools.findPathInContainer(path, file.getParent(), false);
		if (name == null) {
			// Fall back to searching the project
			name = ResourceTools.findPathInContainer(path, proj, true);
		}
		
		if (name != null && id != null && id.integerQ()) {
			name += "#" + id.toString();
		}
		
		return name;
	}
	
	/**
	 * The queue is shared, so this waits for pending jobs of every project, not only proj.
	 */
	public static boolean waitTillJobsFinished(IProject proj, int num) {
		FrontEndLink link = getInstance(proj);
		return link.waitTillJobsFinished(num);
	}

	/**
	 * Waits till the current jobs pending in the queue for the frontend have all finished.
	 * @param num   Total number of attempts to check.
	 * @return  True if all jobs now finished.  False after total of num attempts to check for finished jobs.
	 */
	public boolean waitTillJobsFinished(int num) {
		// With no queue created yet, nothing is pending. Polls every 100 ms, so num 50 allows
		// about 5 seconds; an interrupted sleep moves on to the next attempt.
		if (fFEJobs == null) return true;
		while (num-- > 0) {
			if (!fFEJobs.jobsPendingQ()) {
				return true;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the project's instance if its link answers a ping. Otherwise it drops the link
	 * object, launches a front end with no file and returns the instance if that answers, else
	 * null.
	 */
	public static IFrontEndLink getFrontEndLink(IProject proj, boolean shouldLaunch) {
		
		FrontEndLink link = getInstance(proj);
		if (link.testFrontEnd()) return link;
		
		// The link must be cleared because connectToFrontEnd returns at once while any link object
		// exists.
		link.feLink = null;
		link.connectToFrontEnd(null);
		if (link.testFrontEnd()) return link;
		
		return null;
	}
	
}
