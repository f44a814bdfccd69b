package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesGroup;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.jlink.Expr;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class provides methods that are useful for manipulating a FrontEndLink
 * The intended usage is either to subclass this or instantiate and use the
 * various methods.  Otherwise, one can use these methods as an example of
 * how to proceed.
 */
public class FrontEndTools implements IFrontEndParticipant {
Expr listExpr = new Expr(Expr.SYMBOL, "List");
Expr feFileNameExpr = new Expr(Expr.SYMBOL, "FrontEnd`FileName");
Expr ruleExpr = new Expr(Expr.SYMBOL, "Rule");
Expr autoStartExpr = new Expr(Expr.STRING, "AutoStartOnLaunch");
Expr trustedPath = new Expr("TrustedPath");
Expr securityOptions = new Expr("SecurityOptions");

/** Map of Front ends to Projects.  This is used to maintain a list of projects whose resources have already been sent down to a given front end. */
Map fLinkMap = new WeakHashMap();

	/**
	 * This is intended to be called immediately after launching the front end. This method
	 * will add the project resources of the relevant project, as well as setup
	 * the kernel to use project resources.
	 */
	public void launchFrontEnd(IFrontEndLink link, String path) {
		double version = link.getVersionNumber();
		// Front ends older than 6.0 get no project setup at all.
		if( version < 6.0 ) return;
		// assumes fresh connection
		fLinkMap.remove(link);
		checkProjectAdditions(link, path);
	}

	public void openNotebook(IFrontEndLink link, String path) {
		checkProjectAdditions(link, path);
	}

	String getWorkspaceDir() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		return root.getLocation().toOSString();
	}

	Expr getRuleLhs(Expr e) {
		if (ruleExpr.equals(e.head()) && e.length() == 2) {
			return e.part(1);
		}
		return null;
	}

	Expr getRuleRhs(Expr e) {
		if (ruleExpr.equals(e.head()) && e.length() == 2) {
			return e.part(2);
		}
		return null;
	}

	Expr newRule(Expr e1, Expr e2) {
		return new Expr(ruleExpr, new Expr[] { e1, e2 });
	}

	Expr getRuleValue(Expr eList, Expr name) {
		for (int i = 1; i <= eList.length(); i++) {
			Expr ei = eList.part(i);
			Expr ruleName = getRuleLhs(ei);
			// Every entry must be a rule, since getRuleLhs returns null for anything else and
			// equals would then be called on null.
			if (ruleName.equals(name)) {
				return getRuleRhs(ei);
			}
		}
		return null;
	}

	/**
	 * Returns a copy of e with newPath appended, or null when newPath is already present. For
	 * example, {a,b} plus c gives {a,b,c}.
	 */
	Expr addExpr(Expr e, Expr newPath) {
		Expr[] eArgs = new Expr[e.length() + 1];

		for (int i = 1; i < eArgs.length; i++) {
			Expr ei = e.part(i);
			if (ei.equals(newPath)) {
				return null;
			}
			eArgs[i - 1] = ei;
		}

		eArgs[e.length()] = newPath;
		Expr ef = new Expr(e.head(), eArgs);
		return ef;

	}

	/**
	 * Replaces each rule named name with name -> newRule and returns a new List. If no rule
	 * matched, it returns null.
	 */
	Expr insertRule(Expr list, Expr name, Expr newRule) {
		boolean insertedQ = false;
		Expr[] eArgs = new Expr[list.length()];
		for (int i = 1; i <= list.length(); i++) {
			Expr ei = list.part(i);
			Expr e1 = getRuleLhs(ei);
			if (e1.equals(name)) {
				Expr e2 = getRuleRhs(ei);
				e2 = newRule(name, newRule);
				eArgs[i - 1] = e2;
				insertedQ = true;
			} else {
				eArgs[i - 1] = ei;
			}

		}
		if (!insertedQ)
			return null;
		return new Expr(listExpr, eArgs);
	}

	void addRootToTrustedPath(IFrontEndLink link) {
		Expr eSecOpts = link.getFrontEndOption("NotebookSecurityOptions");
		if (eSecOpts == null || !eSecOpts.listQ()) return;
		Expr ePath = getRuleValue(eSecOpts, trustedPath);
		if (ePath == null || !ePath.listQ()) return;
		// newTrusted is null when the workspace path is already trusted. In that case nothing
		// needs to change.
		Expr newTrusted = addExpr(ePath, new Expr(getWorkspaceDir()));
		if (newTrusted == null)
			return;
		eSecOpts = insertRule(eSecOpts, trustedPath, newTrusted);
		if (eSecOpts == null)
			return;
		link.setFrontEndSessionOption("NotebookSecurityOptions", eSecOpts);
	}

	void checkProjectAdditions(IFrontEndLink link, String path) {
		// find project
		IProject proj = link.getProject();
		if( proj == null ) return;

		// Check to see if we've already sent this project down to the link
		Set projsForLink = (Set)fLinkMap.get(link);
		if( projsForLink == null ) {
			projsForLink = new HashSet();
			fLinkMap.put(link, projsForLink);
		}
		else {
			if( projsForLink.contains(proj) ) return;
		}
		// The project is recorded before the work is done, so a later failure is never retried for
		// this link.
		projsForLink.add(proj);
		
		// project model
		MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
		MathematicaResourcesGroup mRes = manager.getMathematicaResourcesGroup(proj);
		
		IResource[] paletteFolders = mRes.getPaletteFolders();
		boolean reset = false;
		if (paletteFolders.length > 0){
			addPath(link, "PalettePath", paletteFolders);
			reset = true;
		}
		IResource[] stylesheetFolders = mRes.getStylesheetFolders();
		if (stylesheetFolders.length > 0){
			addPath(link, "StyleSheetPath", stylesheetFolders);
			reset = true;
		}
		if (reset){
			link.resetMenus();
		}
		
		// We need the preference store to know if the project resources should
		// be applied to the launched kernel
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		MathematicaResourcesGroup mGrp = manager.getMathematicaResourcesGroup(proj);
		setupKernel(meetPrefs, link, proj, mGrp);
		
	}
	
	/**
	 * Add each resource in paths to the frontend option called optionName.
	 */
	void addPath(IFrontEndLink link, String optionName, IResource[] paths){
		Expr e = link.getFrontEndOption(optionName);
		if (e == null || !e.listQ())
			return;
		// The new folders go first and the existing entries follow, for example {new1, old1,
		// old2}.
		Expr[] eArgs = new Expr[e.length() + paths.length];
		for (int i = 0; i < paths.length; i++){
			eArgs[i] = getExprPath(paths[i]);
		}
		for (int i = 1; i <= e.length(); i++) {
			eArgs[i+paths.length-1] = e.part(i);
		}
		Expr ef = new Expr(e.head(), eArgs);
		link.setFrontEndSessionOption(optionName, ef);
	}
	
	/**
	 * generate the absolute path to the IResource res
	 * @param res
	 * @return An expression corresponding to the path in res.
	 */
	Expr getExprPath(IResource res){
		String[] pathSegments = getSegments(res);
		int len = pathSegments.length;
		Expr[] args = new Expr[len + 1];
		// Paths are rooted at $RootDirectory, giving FrontEnd`FileName[{$RootDirectory, "dev",
		// "seg"...}].
		args[0] = new Expr( Expr.SYMBOL, "$RootDirectory" );
		for( int i = 0; i < len; i++ ) {
			args[i+1] = new Expr( pathSegments[i] );
		}
		Expr ef = new Expr( listExpr, args );
		return new Expr(feFileNameExpr, new Expr[] {ef });
	}

	/**
	 * Returns the path segments, with the device, such as "C:", placed first when the path has
	 * one.
	 */
	String[] getSegments( IResource res ) {
		IPath path = res.getLocation();
		String [] paths = path.segments();

		String device = path.getDevice();
		// Prepend the device, when there is one, as the first segment
		if( device == null ) return paths;
		String[] newPaths = new String[paths.length + 1];
		newPaths[0] = device;
		for( int i = 0; i < paths.length; i++ ) {
			newPaths[i+1] = paths[i];
		}
		return newPaths;
	}

	void setupKernel(IPreferenceStore meetPrefs, IFrontEndLink link,
			IProject proj, MathematicaResourcesGroup mResources) {
		// Does nothing unless the user preference for setting up the kernel on notebook open is
		// on.
		boolean setupKernel = meetPrefs.getBoolean( "com.fenvetra.eclipse.setup.kernel.notebook.open" );
		if( !setupKernel ) return;

		String kLaunch = getKernelLaunchString(mResources);

		// Runs the code now and also registers it for the evaluator's startup, so a restarted
		// kernel gets the same setup.
		link.evaluateInNotebook(kLaunch, true);
		link.addToEvaluatorStartup(kLaunch);
	}

	/**
	 * Builds the kernel input: $Path prepends, optional paclet directory adds, and Java class path
	 * additions. $Line is reset to 0 only when at least one folder exists.
	 */
	String getKernelLaunchString(MathematicaResourcesGroup mResources){
		IResource[] paths = mResources.getMathematicaSourceFolders();
		IResource[] jpaths = mResources.getJavaFolders();
		StringBuffer strBuff = new StringBuffer();
		addPath(strBuff, paths, "PrependTo[ $Path, ", "];");
		boolean addPacletDirectory = MEETPlugin.addPacletDirectory();
		if(addPacletDirectory)
			addPath(strBuff, paths, "Quiet[PacletDirectoryAdd[", ", {PacletDirectoryAdd::expobs}]];");
		addPath(strBuff, jpaths, "JLink`AddToClassPath[", "];\n");
		if (paths.length > 0 || jpaths.length > 0){
			strBuff.append("$Line = 0;\n");
		}
		return strBuff.toString();
	}
	
	void addPath(StringBuffer buff, IResource[] paths, String pre, String post){
		for (int i = 0; i < paths.length; i++){
			IPath iPath = paths[i].getLocation();
			// Resources without a local location are skipped silently.
			if (iPath != null){
				String path = iPath.toString();
				// The path is converted to Mathematica input form before being wrapped in pre and
				// post.
				path = MathematicaDebug.toMathematicaInput(path);
				buff.append(pre);
				buff.append(path);
				buff.append(post);
			}
		}
	}
}
