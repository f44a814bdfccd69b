package com.fenvetra.eclipse.paclet.develop.frontend;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;
import com.fenvetra.jlink.Expr;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;

/**
 * Sets up front end paths, options and kernel startup code so that DocumentationTools works with
 * workbench projects.
 */
public class FrontEndTools implements IFrontEndParticipant {
	
	Expr listExpr = new Expr(Expr.SYMBOL, "List");
	Expr feFileNameExpr = new Expr(Expr.SYMBOL, "FrontEnd`FileName");
	Expr ruleExpr = new Expr(Expr.SYMBOL, "Rule");
	Expr autoStartExpr = new Expr(Expr.STRING, "AutoStartOnLaunch");

	/**
	 * Keys are links and values are sets of projects already set up for that link; weak keys let
	 * closed links drop out.
	 */
	Map fLinkMap = new WeakHashMap();

	public FrontEndTools() {
	}

	/**
	 * @see com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant#launchFrontEnd(com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink, java.lang.String)
	 */
	public void launchFrontEnd(IFrontEndLink link, String strFilePath) {
		
		double version = link.getVersionNumber();
		
		// Front ends older than 6.0 are left alone.
		if (version < 6.0) return;
		if (!PacletDevelopPlugin.getSetupDocumentationDevelopment()) return;
		boolean manual = PacletDevelopPlugin.isManualDocumentationSetting();
		if (noDocumentationToolsPresent())
			return;
	
		// Remove the link-to-project mappings for any notebooks opened
		// before we launch a new front end, so the projects get set up again.
		fLinkMap.remove(link);
			
		// The palette and style sheet paths are prepended, so the DocumentationTools folders are
		// searched first.
		setPath(link, "PalettePath", new String[] {"Palettes"});
		setPath(link,"StyleSheetPath", new String[] {"StyleSheets"});		
		setNestedOptionDocumentation(link, "PrivatePaths", "TextResources", new String[]{"TextResources"});

		try {
			// this should happen before kernel setup
			// because the kernel setup requires the documentation tools
			// to have been installed and available
			setKernel(link, strFilePath);
		} catch(IOException e) {
			MEETPlugin.log(IStatus.ERROR, "Error setting the kernel", e);
		}
		
		// Menus are rebuilt after the paths and kernel startup have changed.
		link.resetMenus();

		if (!manual) {
			setupCommon(link, strFilePath);
		}
		
		
		if (strFilePath== null) return;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IFile projFile = root.getFileForLocation(new Path(strFilePath));
		if (projFile== null) return;
		
		String[] segments = projFile.getFullPath().segments();
		for(int i = 0; i < segments.length; i++) {
			// A notebook under a Documentation folder is closed and opened again so it is reloaded
			// with the new settings.
			if (segments[i].equals("Documentation")) {
				link.closeNotebookImmediate(strFilePath);
				link.openNotebookImmediate(strFilePath);
				return;
			}
		}
	}
	
	boolean noDocumentationToolsPresent() {
		try {
			if (PacletDevelopPlugin.getDefault().getDocumentationToolsLocation() == null) {
				MEETPlugin.log(IStatus.WARNING, "DocumentationTools not found", null);
				return true;
			}
		} catch (IOException e1) {
			MEETPlugin.log(IStatus.WARNING, "DocumentationTools not found", e1);
			return true;
		}
		return false;
	}
	
	/**
	 * @see com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant#openNotebook(com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink, java.lang.String)
	 */
	public void openNotebook(IFrontEndLink link, String strFilePath) {
		if (!PacletDevelopPlugin.getSetupDocumentationDevelopment()) return;
		
		if (noDocumentationToolsPresent())
			return;
		setupCommon(link, strFilePath);
	}
	
	Expr getEvaluationExpr(String str) {
		return new Expr(new Expr(Expr.SYMBOL, "ToExpression"), new Expr[] { new Expr(str) });
	}
	
	void setupCommon(IFrontEndLink link, String strFilePath) {
		// we may need to notify the kernel
		boolean configured = setupCommonImpl(link, strFilePath);
		// A true result also covers a project that was already set up for this link. The
		// $Workbench flag alone is sent only when no project setup ran.
		if (configured) {
			// do nothing
		} else {
			String str = "DocumentationTools`Utilities`$Workbench = True;";
			setKernelEvaluate(link, str);
		}
	}
	
	boolean setupCommonImpl(IFrontEndLink link, String strFilePath) {
		
		IProject proj = link.getProject();
		if (proj == null) return false;

		Set projsForLink = (Set) fLinkMap.get(link);
		if (projsForLink == null) {
			projsForLink = new HashSet();
			fLinkMap.put(link, projsForLink);
		} else if (projsForLink.contains(proj)) {
			// don't try to setup a project that we've already set for a particular kernel and opened front end
			return true;
		}
		// later, if there is a failure, it doesn't pay to keep trying
		// for a single project, a failure is not going to be recoverable
		projsForLink.add(proj);

		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, false);
		if (model == null) return false;
		
		DocumentationModel docModel = model.getDocumentationModel();
		if (docModel == null) return false;
		
		String language =  docModel.getLanguage();
		String pacletName = model.getName();
		String linkBase = docModel.getLinkBase();
		IFolder docsRootF = docModel.getDocumentationRootFolder();
		IFolder docsF = docModel.getDocumentationFolder();
		if (docsRootF == null) return false;
		if (docsF == null) return false;
		
		// This is the parent of the documentation root folder, which is the paclet folder when the
		// root is named Documentation.
		String docsLocation = docsRootF.getParent().getLocation().toOSString();
		String docsFolder = docsF.getLocation().toOSString();
		
		setupFE(link, strFilePath, model, language, pacletName, docsFolder, docsLocation);
		setupKernel(link, strFilePath, model, language, pacletName, linkBase, docsFolder, docsLocation);

		return true;
	}
	
	void setupFE(IFrontEndLink link, String strFilePath, PacletModel model, String language, String pacletName, String docsFolder, String docsLocation) {
		Expr folder = new Expr(docsFolder);
		link.setFrontEndOption("NotebookBrowseDirectory", folder);
	}
	
	/**
	 * The code is added to EvaluatorStartup so kernels started later run it, and it is also
	 * evaluated now for the running kernel.
	 */
	void setKernelEvaluate(IFrontEndLink link, String str) {
		Expr val = link.getFrontEndOption("EvaluatorStartup");
		Expr arg = getEvaluationExpr(str);
		// This gives {oldValue, ToExpression[str]}; calling it again nests lists rather than
		// flattening them.
		Expr newval = new Expr(Expr.SYM_LIST, new Expr[] { val, arg });
		link.setFrontEndSessionOption("EvaluatorStartup", newval);
		
		link.evaluateInNotebook(str, true);
	}
	
	void setupKernel(IFrontEndLink link, String strFilePath, PacletModel model, String language, String pacletName, String linkBase, String docsFolder, String docsLocation) {
		String pacletDirectory = checkPacletDirectory(link, strFilePath, language, pacletName);
		// Paths are turned into quoted Mathematica input before being spliced into code.
		docsFolder   = MathematicaDebug.toMathematicaInput(docsFolder);
		docsLocation = MathematicaDebug.toMathematicaInput(docsLocation);

		String setDocumentationToolsPre = "";
		setDocumentationToolsPre += "DocumentationTools`Utilities`$Workbench = True;\n";
		setDocumentationToolsPre += "DocumentationTools`Utilities`$DocumentationSourceDirectory=" + docsFolder + ";\n";
		setDocumentationToolsPre += "DocumentationTools`Utilities`$PacletVariablesPrompt = False;\n";
		
		
		String setDocumentationToolsPost = "";
			setDocumentationToolsPost += "DocumentationTools`DocumentationDirSelect[" + docsFolder + "];\n";
			setDocumentationToolsPost += "PrependTo[ DocumentationTools`$DocumentationPath, " + docsLocation+ "];\n";
		String appName = model.getName();
		if (appName != null) {
			appName = MathematicaDebug.toMathematicaInput(appName);
			setDocumentationToolsPost += "DocumentationTools`$ApplicationName="+ appName +";\n";
		}
		if (linkBase != null) {
			linkBase = MathematicaDebug.toMathematicaInput(linkBase);
			setDocumentationToolsPost += "DocumentationTools`$LinkBase=" +linkBase+";\n";
		}
		
		if (pacletDirectory != null) {
			pacletDirectory = MathematicaDebug.toMathematicaInput(pacletDirectory);
			pacletName = MathematicaDebug.toMathematicaInput(pacletName);
			setDocumentationToolsPost += "DocumentationTools`AddPacletDirectoryMapping[ " +pacletName +"," +pacletDirectory+"];\n";
		
		}
		setDocumentationToolsPost += "DocumentationTools`SetDocuToolsParameters[ \n"
				+ "\"$ApplicationName\" -> DocumentationTools`$ApplicationName, \n"
				+ "\"$LinkBase\" -> DocumentationTools`$LinkBase, \n"
				+ "\"$DocumentationDirectory\" -> DocumentationTools`Utilities`$DocumentationSourceDirectory, \n"
				+ "\"$ApplicationDirectory\" -> "+docsLocation+"];";
		
		// Both blocks use := so they run only when DocumentationTools reads $PreInitialization and
		// $PostInitialization, not when this code is defined.
		setDocumentationToolsPre = "DocumentationTools`Utilities`$PreInitialization := \n(" + setDocumentationToolsPre + ")";
		setDocumentationToolsPost = "DocumentationTools`Utilities`$PostInitialization := \n(" + setDocumentationToolsPost + ")";
		
		String setDocumentationTools = setDocumentationToolsPre + "\n" + setDocumentationToolsPost;
		
		Expr val = link.getFrontEndOption("EvaluatorStartup");
		Expr arg = getEvaluationExpr(setDocumentationTools);
		Expr newval = new Expr(Expr.SYM_LIST, new Expr[] { val, arg });
		link.setFrontEndSessionOption("EvaluatorStartup", newval);
			
		link.evaluateInNotebook(setDocumentationTools, true);
	}
	
	
	/**
	 * Sets that documentation tools src directory on the $Path
	 * @param link
	 * @throws IOException
	 */
	void setKernel(IFrontEndLink link, String filePath) throws IOException {
		// This must run before the kernel setup code, because that code calls DocumentationTools
		// functions loaded from this $Path entry.
		String srcDir = PacletDevelopPlugin.getDefault().getDocumentationToolsLocation();
		srcDir = MathematicaDebug.toMathematicaInput(srcDir);
		String addSrcDir = "PrependTo[$Path, " + srcDir + "]";
		
		Expr val = link.getFrontEndOption("EvaluatorStartup");
		Expr arg = getEvaluationExpr(addSrcDir);
		Expr newval = new Expr(Expr.SYM_LIST, new Expr[] { val, arg });
		link.setFrontEndSessionOption("EvaluatorStartup", newval);
		
		String evalStr = addSrcDir;

		link.evaluateInNotebook(evalStr, true);			
	}

	
	/**
	 * Returns false only if the settings for the default evaluator in the
	 * EvaluatorStartup list are not a list; otherwise the result is true.
	 * @param evaluatorList
	 * @param defaultEvaluator
	 */
	boolean getAutoStart(Expr evaluatorList, Expr defaultEvaluator) {
		// Despite the name, every path except a non-list evaluator list or a non-list default
		// evaluator setting returns true; the AutoStartOnLaunch check has no effect.
		if (!evaluatorList.head().equals(Expr.SYM_LIST)) return false;
		for(int i = 1; i <= evaluatorList.length(); i++) {
			Expr ei = evaluatorList.part(i);
			Expr h = ei.head();
			if (h.equals(ruleExpr)) {
				if (ei.length() == 2) {
					if (ei.part(1).equals(defaultEvaluator)) {
						Expr args = ei.part(2);
						if (!args.head().equals(Expr.SYM_LIST)) return false;
						for(int j = 1; j <= args.length(); j++) {
							Expr ej = args.part(j);
							h = ej.head();
							if (h.equals(ruleExpr)) {
								if (ej.length() == 2) {
									// this is the key; its presence does not change the result
									ej.part(1).equals(autoStartExpr);
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Given a front end option opt1 whose value is a list of rules, finds the rule
	 * opt2 -> {...} and appends the documentation tools path built from pathElems
	 * to its list, then sets the option for the session.
	 * @param link
	 * @param opt1 name of the front end option
	 * @param opt2 name of the nested option
	 * @param pathElems last path elements
	 */
	void setNestedOptionDocumentation(IFrontEndLink link, String opt1, String opt2, String[] pathElems) {
		
		
		Expr e = link.getFrontEndOption(opt1);
		// could fail for an invalid documentation tools location - called when frontend starts up
		if (e == null || !e.listQ()) return;
		
		Expr eOpt1 = new Expr(opt2);
		int optPos = -1;
		for(int i = 1; i <= e.length(); i++) {
			Expr arg = e.part(i);
			if (matchRule(arg, eOpt1)) {
				optPos = i;
				break;
			}
		}
		
		// Nothing changes when opt1 has no rule for opt2.
		if (optPos == -1) return;
		
		Expr optSetting = e.part(optPos);
		// This relies on matchRule having checked a two-part rule, so part 2 is the nested list.
		optSetting = optSetting.part(2);
		
		Expr newPath = getDocumentationToolsPath(pathElems);
		Expr ef = appendExpr(optSetting, newPath);

		ef = new Expr(ruleExpr, new Expr[] { eOpt1, ef });
		
		ef = replaceElem(e, optPos, ef);
		link.setFrontEndSessionOption(opt1, ef);
	}
	
	/**
	 * Given a front end option opt1 whose value is a list of rules, finds the rule
	 * opt2 -> {...} and appends newPath to its list unless it is already there.
	 * @param link
	 * @param opt1 name of the front end option
	 * @param opt2 name of the nested option
	 * @param newPath element to append
	 * @param session whether to set the option for the session only
	 */
	void setNestedPathOption(IFrontEndLink link, String opt1, String opt2, Expr newPath, boolean session) {
		
		
		Expr mainOptList = link.getFrontEndOption(opt1);
		// Unlike setNestedOptionDocumentation, a null option value is not checked here.
		if (!mainOptList.listQ()) return;
		
		Expr eOpt2 = new Expr(opt2);
		int optPos = -1;
		for(int i = 1; i <= mainOptList.length(); i++) {
			Expr arg = mainOptList.part(i);
			if (matchRule(arg, eOpt2)) {
				optPos = i;
				break;
			}
		}
		
		if (optPos == -1) return;

		
		Expr optSetting = mainOptList.part(optPos);
		Expr optHead = optSetting.part(1);
		Expr optList = optSetting.part(2);

		Expr newSetting = appendOption(optHead, optList, newPath);
		// Null means newPath is already in the list, so no option is set.
		if (newSetting == null) return;
		
		mainOptList = replaceElem(mainOptList, optPos, newSetting);
		if (session)
			link.setFrontEndSessionOption(opt1, mainOptList);
		else
			link.setFrontEndOption(opt1, mainOptList);
	}
	
	Expr makeFrontEndFileName(String[] paths) {
		Expr[] args = new Expr[paths.length];
		for(int  i = 0; i < paths.length; i++) {
			args[i] = new Expr(Expr.STRING, paths[i]);
		}
		Expr ef = new Expr(listExpr, args);
		ef = new Expr(feFileNameExpr, new Expr[] { ef });
		return ef;
	}
	
	Expr appendOption(Expr optHead, Expr optList, Expr newOpt) {
		for(int i = 1; i <= optList.length(); i++) {
			Expr part = optList.part(i);
			if (part.equals(newOpt)) {
				return null;
			}
		}

		Expr ef = appendExpr(optList,  newOpt);
		return new Expr(ruleExpr, new Expr[] { optHead, ef });
	}
	
	/**
	 * Prepends the documentation tools path built from pathElems to the
	 * list value of the front end option and sets it for the session.
	 * @param link
	 * @param optionName
	 * @param pathElems
	 */	
	void setPath(IFrontEndLink link, String optionName, String[] pathElems) {
		Expr e = link.getFrontEndOption(optionName);
		
		// could fail for an invalid documentation tools location - called when frontend starts up
		if (e == null || !e.listQ()) return;
		
		Expr newPath = getDocumentationToolsPath(pathElems);
		Expr ef = prependExpr(e, newPath);

		link.setFrontEndSessionOption(optionName, ef);	
	}
	
	/**
	 * Replaces an elem in the list passed in.
	 * @param e Expr which is assumed to be a list
	 * @param pos Position to replace
	 * @param elem Element to replace with
	 */
	Expr replaceElem(Expr e, int pos, Expr elem) {
		// Positions are 1-based; a pos outside 1..length leaves the list unchanged.
		Expr[] eArgs = new Expr[e.length()];
		for(int i = 1; i <= e.length(); i++) {
			if (i == pos) {
				eArgs[i-1] = elem;
			} else {
				eArgs[i-1] = e.part(i);
			}
		}
		return new Expr(e.head(), eArgs);
	}
	
	/**
	 * Returns true if the expression is a properly formed rule for the given name.
	 * @param e
	 * @param name
	 */
	boolean matchRule(Expr e, Expr name) {
		if (e.head().equals(ruleExpr) && e.length() == 2) {
			return e.part(1).equals(name);
		}
		return false;
	}
	
	/**
	 * Inserts the new element at the front of the expression list passed in which is
	 * assumed to be a valid list
	 * @param e
	 * @param elem
	 */
	Expr prependExpr(Expr e, Expr elem) {
		Expr[] eArgs = new Expr[e.length()+1];
		
		// Element i of e is stored at index i, leaving index 0 free for the new first element.
		for(int i = 1; i < eArgs.length; i++) {
			eArgs[i] = e.part(i);
		}
		eArgs[0] = elem;
		
		return new Expr(e.head(), eArgs);
	}
	
	/**
	 * Appends the new element to the end of the expression list passed in which is
	 * assumed to be a valid list
	 * @param e
	 * @param elem
	 */
	Expr appendExpr(Expr e, Expr elem) {
		Expr[] eArgs = new Expr[e.length()+1];
		
		for(int i = 1; i < eArgs.length; i++) {
			eArgs[i-1] = e.part(i);
		}
		// The new element goes in the last slot, index e.length().
		eArgs[e.length()] = elem;
		
		return new Expr(e.head(), eArgs);
	}
	
	/**
	 * Outputs an expr fileName list of the paths passed in.
	 * @param lastElems
	 */
	Expr getDocumentationToolsPath(String[] lastElems) {
		Expr ef = null;
		String baseName = PacletDevelopPlugin.getDefault().getDocumentationBaseName();
		String[] pathSegments = getDocumentationToolsPathSegments(PacletDevelopPlugin.getDefault());
			int len = pathSegments.length;
			// The result is $RootDirectory, the tools path segments, the base name, "FrontEnd",
			// then lastElems; e.g. 3 segments and {"Palettes"} give 7 elements. A null segment
			// array throws here.
			Expr[] args = new Expr[len + 3 + lastElems.length];
			args[0] = new Expr(Expr.SYMBOL, "$RootDirectory");
			for(int i = 0; i < len; i++) {
				args[i+1] = new Expr(pathSegments[i]);
			}
			args[len+1] = new Expr(baseName);
			args[len+2] = new Expr("FrontEnd");
			for(int i = 0; i < lastElems.length; i++) {
				args[len+3+i] = new Expr(lastElems[i]);
			}
			ef = new Expr(listExpr, args);
			ef = new Expr(feFileNameExpr, new Expr[] { ef });

		return ef;
	}
	
	/**
	 * Gets the documentation tools directory segments, or null if the location
	 * cannot be read.
	 */
	String[] getDocumentationToolsPathSegments(Plugin plugin) {
		String spath = null;
		try {
			spath = PacletDevelopPlugin.getDefault().getDocumentationToolsLocation();
			Path path = new Path(spath);
			String[] paths = path.segments();
			String device = path.getDevice();
			
			// On Windows the drive device, e.g. "C:", becomes the first segment, because
			// segments() leaves it out.
			if (device == null) return paths;
			// windows, add drive element
			String[] newPaths = new String[paths.length + 1];
			newPaths[0] = device;
			for(int i = 0; i < paths.length; i++) {
				newPaths[i+1] = paths[i];
			}
			return newPaths;
		} catch(IOException e) {
			return null;
		}
	}
	
	
	/**
	 * Returns the paclet folder name if the paclet location of the file passed in
	 * does not match the paclet name, otherwise null.
	 * @param link
	 * @param strFilePath
	 * @param language
	 * @param pacletName
	 */
	String checkPacletDirectory(IFrontEndLink link, String strFilePath, String language, String pacletName) {
		String name = getPacletLocation(link, strFilePath, language, 0);
		if (name == null) return null;
		IPath path = new Path(name);
		String pacletFolder = path.lastSegment();
		// Null means the folder name already equals the paclet name, so no mapping is needed.
		if (pacletFolder.equals(pacletName)) return null;
		return pacletFolder;
	}
	
	/**
	 * Returns the paclet location for the file or folder passed in.  Assumes
	 * that the file is setup  pacletPath/Documentation/{lang}/{root}/...
	 * @param strFilePath
	 */
	String getPacletLocation(IFrontEndLink link, String strFilePath, String language, int chop) {
		IPath path = getPacletLocationPath(link, strFilePath, language, chop);
		if (path == null) return null;
		return path.toOSString();
	}

	/**
	 * Returns the paclet location for the file or folder passed in.  Assumes
	 * that the file is setup  pacletPath/Documentation/{lang}/{root}/...
	 * @param strFilePath
	 */
	IPath getPacletLocationPath(IFrontEndLink link, String strFilePath, String language, int chop) {
		IPath path = getDocumentationFolderPath(link, strFilePath, language);
		if (path == null) return null;
		
		String[] segments = path.segments();
		int len = segments.length;
		
		// For .../P/Documentation/English with chop 0, the result is .../P; each unit of chop
		// removes one more trailing folder.
		if (len > 2 + chop) {
			if ("Documentation".equals(segments[len-2]) && language.equals(segments[len-1])) {
				return path.uptoSegment(len-2-chop);
			}
		}
		if (len > 1 + chop) {
			if ("Documentation".equals(segments[len-1])) {
				return path.uptoSegment(len-1-chop);
			}
		}
		return null;
	}

	IPath getDocumentationFolderPath(IFrontEndLink link, String strFilePath, String language) {
		if (strFilePath == null) {
			return null;
		}

			IProject proj = link.getProject();
			if (proj == null) {
				MEETPlugin.log(IStatus.ERROR, "Cannot find the project for the launch.", null);
				return null;
			}
		
			IPath filePath = new Path(strFilePath);
			String[] paths  = filePath.segments();
			String[] projPaths = proj.getLocation().segments();
			
			// The file must lie inside the project location; otherwise null is returned.
			for(int i = 0; i < projPaths.length; i++) {
				if (i >= paths.length || !paths[i].equals(projPaths[i])) {
					return null;
				}
			}
 
			// The first Documentation folder below the project is used, plus the language folder
			// when it comes straight after it.
			for(int i = projPaths.length; i < paths.length; i++) {
				if (paths[i].equals("Documentation")) {
					int pos = i;
					if (pos + 1 < paths.length && paths[pos+1].equals(language)) {
						pos++;
					}
					IPath rPath = filePath.uptoSegment(pos+1);
					return rPath;
				}
			}
		
	
		return null;
	}
	
	boolean isOnPath(Expr pathList, String element) {
		Expr elementExpr = new Expr(element);
		for(int i = 1; i <= pathList.length(); i++) {
			Expr ei = pathList.part(i);
			Expr h = ei.head();
			// Only FrontEnd`FileName entries are searched, including nested lists inside them.
			if (h.equals(feFileNameExpr)) {
				for(int j = 1; j <= ei.length(); j++) {
					if (isInListOrElement(ei.part(j), elementExpr)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	boolean isInListOrElement(Expr ei, Expr element) {
		if (ei.listQ()) {
			for(int i = 1; i <= ei.length(); i++) {
				if (isInListOrElement(ei.part(i), element))
					return true;
			}
			return false;
		} else {
			return ei.equals(element);
		}
	}
	
	public void setTrustedPath(IFrontEndLink feLink) {
		Expr newPath = getDocumentationToolsPath(new String[] {"Palettes"});
		setNestedPathOption(feLink, "NotebookSecurityOptions", "TrustedPath",newPath,false);
	}

}
