/*
 * PacletModel keeps the fields of a paclet info file and a Mathematica source model of that file
 * in step, in both directions. Parsing runs through updateModel, which reads the single
 * Paclet[...] expression, fills the fields and builds extensions through the factory. Rules it
 * cannot handle are kept aside so they survive being written back. Each setter rebuilds the whole
 * expression with createPacletExpression and replaces the source text with it. Registered
 * listeners are told after each parse that succeeds.
 */
package com.fenvetra.eclipse.paclet.develop.infomodel;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceModelChangeEventListener;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.create.IBuildTools;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.environment.PacletEnvironment;
import com.fenvetra.eclipse.paclet.develop.extensions.DocumentationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtensionFactory;
import com.fenvetra.eclipse.paclet.develop.models.PacletExtensionModel;
import com.fenvetra.eclipse.paclet.develop.utilities.PacletContributions;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * This class keeps all the information from the paclet,
 * its extensions and documentation model together in one place.
 * 
 */
public class PacletModel implements SourceModelChangeEventListener { 
	
	/** Source model for the paclet */
	MathematicaSourceModel fModel;
	
	/**
	 * Set to true at the start of each parse and back to false only after the whole Paclet
	 * expression has been read.
	 */
	boolean error;
	
	/**
	 * Assigned by the constructors only after setupModel has parsed, so it is still null during
	 * that first parse.
	 */
	PacletEnvironment fPacletEnvironment;
	
	String fName;
	String fVersion;
	String fWolframVersion;
	String fDescription;
	String fRoot;
	String fCreator;
	String fLoading;
	/**
	 * Reset to false in setupModel and changed only when an InstallFromDocRequest rule is present.
	 */
	boolean fInstallFromDoc;
	
	
	/**
	 * PacletExtension objects in file order; a parse that gets past the Paclet head check replaces
	 * this list with a new one.
	 */
	List fExtensions;
	/**
	 * Replaced with a new list at the start of every parse, even one that stops early.
	 */
	List fUnknownArgs; // these unknowns are for preserving data that is valid but not recognized / handled by the paclet book
	/**
	 * Derived from looksLike6, which looks for a "6" anywhere in the version text, so "10.6" also
	 * sets it.
	 */
	boolean fVersion6 = false;
	/**
	 * Records which key the version was read from, so createPacletExpression writes the same key
	 * back.
	 */
	boolean fWolframVersionWasMathematica = false;
	
	
	/**
	 * Created on first use by initFactory.
	 */
	PacletExtensionFactory fFactory;
	
	List fListeners = null;
	
	/**
	 * Set while updateModelImpl runs, so a nested updateModel call on the same thread returns at
	 * once.
	 */
	boolean fUpdateLock = false;
	
	/**
	 * Creates a new paclet model to reflect the paclet indicated by
	 * the given paclet file.
	 * 
	 * @param pacletInfo the paclet file
	 * @throws PacletModelException if any problem occurs creating the model for the given file 
	 */
	public PacletModel(IFile pacletInfo) throws PacletModelException {
		// Read failures are turned into a PacletModelException that carries no cause.
		String sourceFileContent;
		try {
			InputStream fStream = pacletInfo.getContents();
			sourceFileContent = Utils.getInputStreamAsString(fStream);
		} catch (CoreException e) {
			throw new PacletModelException();
		} catch (IOException e) {
			throw new PacletModelException();
		}
		
		SourceBuffer sourceBuffer = new StringSourceBufferImpl(sourceFileContent);
		MathematicaSourceModel model = new MathematicaSourceModel(sourceBuffer);
		setupModel(model);
		
		// Created only after setupModel has parsed the text, and given this model so it can build
		// its own models from it.
		fPacletEnvironment = new PacletEnvironment(pacletInfo, this);
		fPacletEnvironment.initModels();
	}
		
	public PacletModel(MathematicaSourceModel model, IFile file) {
		setupModel(model);
		fPacletEnvironment = new PacletEnvironment(file, this);
		fPacletEnvironment.initModels();
	}

	/**
	 * The lists must exist before updateModel runs, because the parse adds to fUnknownArgs and
	 * fireEvent walks fListeners.
	 */
	void setupModel(MathematicaSourceModel model) {
		fListeners = new ArrayList();
		fUnknownArgs = new ArrayList();
		fExtensions = new ArrayList();
		fFactory = null;
		clearVolatileSettings();
		
		fModel = model;
		
		fInstallFromDoc = false;
		fUpdateLock = false;
		
		// Registering before the first parse means any later change in the source model triggers a
		// reparse through modelChanged.
		model.addChangeEventListener(this);
		updateModel();		
	}
		
	void initFactory() {
		if(fFactory == null) {
			fFactory = new PacletExtensionFactory(this);
		}
	}
	
	/**
	 * Description and root go back to "" before each parse, so a key removed from the text does
	 * not keep its old value; name, version, creator and loading are not reset.
	 */
	void clearVolatileSettings() {
		fDescription = "";
		fRoot = "";
	}
	
	
	public PacletEnvironment getEnvironment() {
		return fPacletEnvironment;
	}
	
	public IFile getPacletFile() {
		return fPacletEnvironment.getPacletFile();
	}
	
	/**
	 * The name of the paclet.
	 * @return paclet name
	 */
	public String getName() {
		return fName;
	}

	public String getVersion() {
		return fVersion;
	}
	
	public String getCreator() {
		return fCreator;
	}
	
	/**
	 * For example, name "Tools" and version "1.2.0" give "Tools-1.2.0".
	 */
	public String getFullName() {
		return fName + "-" + fVersion;
	}
	
	public boolean isVersion6() {
		return fVersion6;
	}
	
	/**
	 * Version 6 paclets and a plugin without function paclet support always answer false;
	 * otherwise the project's setting decides.
	 */
	public boolean isFunctionPaclet() {
		
		if(isVersion6()) {
			return false;
		}
		
		if(!PacletDevelopPlugin.isFunctionPacletSupport()) {
			return false;
		}
		
		return PacletContributions.getFunctionPaclet(fPacletEnvironment.getProject());
	}
	
	/**
	 * Returns the short version of the paclet, if the
	 *  version number conforms to our expectations.
	 * 
	 * @return if the paclet version's is formatted like %d.%d.%d....
	 * return the first segment %d.%d
	 */
	public String getShortVersionString() {
		// For example, "1.2.0" gives "\"1.2\"" with the quotes included, and "1" gives null.
		return PacletModelUtilities.getShortVersionString(fVersion);
	}
	
	public String getWolframVersion() {
		return fWolframVersion;
	}

	public String getDescription() {
		return fDescription;
	}

	/**
	 * Each setter stores the value and then rewrites the whole source text from all fields.
	 */
	public void setDescription(String desc) {
		fDescription = desc;
		updateSourceModel();		
	}
	
	public void setName(String name) {
		fName = name;
		updateSourceModel();
	}
	
	public void setVersion(String version) {
		fVersion = version;
		updateSourceModel();
	}
	
	public void setCreator(String creator) {
		fCreator = creator;
		updateSourceModel();
	}
	
	public void setWolframVersion(String version) {
		fWolframVersion = version;
		updateSourceModel();
	}

	public String getRoot() {
		return fRoot;
	}
	
	public void setRoot(String root) {
		fRoot = root;
		updateSourceModel();
		// The documentation model is updated after the text is rewritten, so it sees the new root.
		fPacletEnvironment.updateDocumentationModel();
	}
	
	public void forceReparse() {
		fModel.forceReparse(true);
		updateModel();
	}
	
	public PacletExtension[] getExtensions() {
		return (PacletExtension[])fExtensions.toArray(new PacletExtension[fExtensions.size()]);
	}
	
	/**
	 * These are the extensions the factory can create, not the ones this paclet declares.
	 */
	public PacletExtension[] getKnownExtensions() {
		initFactory();
		return fFactory.getExtensions();
	}
	
	/**
	 * Returns the first extension with that name, or null; name must not be null.
	 */
	public PacletExtension getExtension(String name) {
		for(Iterator iter = fExtensions.iterator(); iter.hasNext();) {
			PacletExtension ext = (PacletExtension)iter.next();
			if(name.equals(ext.getExtensionName())){
				return ext;
			}
		}
		return null;
	}
	
	/**
	 * Grabs a specific extension from the paclet based on the name
	 * @param extName - name of the extension to retrieve
	 * @return get a list of extensions defined in the paclet as an array.  The array which is returned
	 * can be any size from 0 - n size. This method is particularly useful if the paclet has defined one or more 
	 * application extensions.
	 */
	public PacletExtension[] getExtensions(String extName) {
		List res = new ArrayList();
	
		for(Iterator iter = fExtensions.iterator(); iter.hasNext();) {
			PacletExtension ext = (PacletExtension)iter.next();
			if(extName.equals(ext.getExtensionName())){
				res.add(ext);
			}
		}	
		return (PacletExtension[])res.toArray(new PacletExtension[res.size()]);
	}
	/**
	 * Sets the paclet guide page if a documentation extension is present.  Otherwise, this method does
	 * nothing. 
	 * 
	 * @param page page name (without .nb at the end) which is the paclet guide page.
	 */
	public void setPacletGuidePage(String page) {
		PacletExtension ext = getExtension("Documentation");
		if(ext instanceof DocumentationExtension) {
			DocumentationExtension documentationExt = (DocumentationExtension)ext;
			documentationExt.setPacletGuidePage(page);
		}		
		// The source is rewritten even when no documentation extension exists.
		updateSourceModel();
	}
	
	/**
	 * Formats the rebuilt expression, prefixes the dated header and ends with three newlines. It
	 * then replaces the entire text, so any layout or comments typed by hand are not kept.
	 */
	public void updateSourceModel() {
		MNormal ePaclet = createPacletExpression();
		FormatPacletInfo strVisitor = new FormatPacletInfo();
		ePaclet.accept(strVisitor);
		String strPaclet = strVisitor.getStringBuffer().toString();
		
		strPaclet = PacletModelUtilities.getPacletHeader() + strPaclet;
		strPaclet += "\n\n\n";
		fModel.set(strPaclet);		
	}
	
	/**
	 * synchronized does not stop re-entry from the same thread, which is why the flag is also
	 * needed.
	 */
	synchronized void updateModel() {
		if(fUpdateLock) {
			return;
		}
		
		fUpdateLock = true;
		updateModelImpl();
		fUpdateLock = false;
	}
				
	
	void updateModelImpl() {
		fModel.forceReparse(true);
		error = true;
		fUnknownArgs = new ArrayList();
		
		List root = fModel.getAllRootExpressions();
		
		// Anything other than exactly one root expression leaves error true, keeps the earlier
		// field values and fires no event.
		if(root.size() != 1) {
			return;
		}
		
		Expression e = (Expression)root.get(0);
		MExpr info1 = e.getRootNode();
		if(!(info1 instanceof MNormal)) {
			return;
		}
		
		MNormal info = (MNormal)info1;
		MExpr h = info.head();
		
		if(!h.sameQ(PacletModelUtilities.PacletExpr)) {
			return;
		}
		
		
		// The extensions are cleared only after the Paclet head check, so a text that fails
		// earlier keeps the previous list.
		fExtensions = new ArrayList();
		clearVolatileSettings();
		
		// MNormal parts are 1-based, so part 1 to length are the arguments.
		for(int i = 1; i <= info.length(); i++) {
			// A known key with a value of the wrong type, such as Name -> 5, also lands here after
			// its field has been set to null.
			if(!processArguments(info.part(i))) {
				PacletDevelopPlugin.log(IStatus.WARNING, "PacletInfo.m " + fName + " unknown argument: " +  info.part(i));
				fUnknownArgs.add(info.part(i));
			}
		}
			
		error = false;
		// Listeners hear only of parses that got this far.
		fireEvent(new PacletModelChangeEvent(this));
	}
	
	/**
	 * Accepts a Rule or RuleDelayed with two parts whose key is a symbol, stores the value and
	 * answers whether it was understood.
	 */
	boolean processArguments(MExpr e) {
		if(!(e instanceof MNormal)) {
			return false;
		}
		MNormal norm = (MNormal)e;
		
		if(!PacletModelUtilities.isValidRule(norm)) {
			return false;
		}
		
		MExpr arg1 = norm.part(1);
		MExpr arg2 = norm.part(2);
		
		if(!(arg1 instanceof MSymbol)) {
			return false;
		}
		
		String argname = ((MSymbol)arg1).symbolName();
		if(argname.equals("Name")) {
			fName = getString(arg2);
			if(fName == null) {
				return false;
			}
		} else if(argname.equals("Version")) {
			fVersion = getStringVersion(arg2);
			if(fVersion == null) {
				return false;
			}
		} else if(argname.equals("MathematicaVersion")) {
			fWolframVersion = getStringVersion(arg2);
			if(fWolframVersion == null) {
				return false;
			}
			fVersion6 = PacletModelUtilities.looksLike6(fWolframVersion);
			
			fWolframVersionWasMathematica = true;
			
		} else if(argname.equals("WolframVersion")) {
			fWolframVersion = getStringVersion(arg2);
			if(fWolframVersion == null) {
				return false;
			}
			fVersion6 = PacletModelUtilities.looksLike6(fWolframVersion);
			
			fWolframVersionWasMathematica = false;
		} else if(argname.equals("Description")) {
			fDescription = getString(arg2);
			if(fDescription == null) {
				return false;
			}
		} else if(argname.equals("Creator")) {
			fCreator = getString(arg2);
			if(fCreator == null) {
				return false;
			}
		
		} else if(argname.equals("Loading")) {
			fLoading = getString(arg2);
			if(fLoading == null) {
				return false;
			}
		}else if(argname.equals("Root")) {
			fRoot = getString(arg2);
			if(fRoot == null) {
				return false;
			}	
		} else if(argname.equals("InstallFromDocRequest")) {
			// Any value other than the symbol True gives false, and this key is never rejected.
			fInstallFromDoc = getBoolean(arg2);
		} else if(argname.equals("Extensions")) {
			if(arg2 instanceof MNormal){
				return processExtensionsSetting((MNormal)arg2);
			}
			return false;
		} else {
			// Unrecognized keys return false so the caller keeps the rule in fUnknownArgs.
			return false;
		}
		return true;
	}
		
	/**
	 * The value must be a List of extension lists.
	 */
	boolean processExtensionsSetting(MNormal exts) {
		if(!listQ(exts)) {
			return false;
		}
		
		// a single extension given directly is wrapped into a list of extensions
		if(exts.length() == 2 && (!listQ(exts.part(1)) || !listQ(exts.part(2)))) {
			// For example, {"Kernel", Context -> "X`"} becomes {{"Kernel", Context -> "X`"}},
			// while {{...}, {...}} is left alone.
			exts = new MNormal(MExpr.LISTexpr, exts);
		}
		
		initFactory();
		
		for(int i = 1; i <= exts.length(); i++) {
			
			if(!listQ(exts.part(i))) {
				return false;
			}							
			MNormal ext =  (MNormal)exts.part(i);
			// A null from the factory rejects the whole Extensions setting.
			PacletExtension pExt = fFactory.createExtension(ext);
			if(pExt == null) {
				return false;
			}
			fExtensions.add(pExt);
		}		 
		return true;
	}
	
	
	/**
	 * Adding or removing an extension rewrites the source text at once.
	 */
	public void addExtension(PacletExtension e) {
		fExtensions.add(e);
		updateSourceModel();
	}
	
	public void removeExtension(PacletExtension e) {
		fExtensions.remove(e);
		updateSourceModel();
	}

	/**
	 * Any change to the source model reparses everything.
	 */
	public void modelChanged(ModelChangeEvent e) {
		updateModel();
	}
	
	boolean listQ(MExpr e) {
		return e.head().sameQ(MExpr.LISTexpr);
	}
	
	/**
	 * Only string values count; symbols and numbers give null.
	 */
	String getString(MExpr arg) {
		if(arg instanceof MString) {
			return ((MString)arg).toJavaString();
		}
		return null;
	}
	
	boolean getBoolean(MExpr arg) {
		if(arg instanceof MSymbol) {
			return arg.sameQ(PacletModelUtilities.TrueExpr);
		} else {
			return false;
		}
	}
	
	/**
	 * Strings, reals and integers are accepted; Version -> 6 becomes "6" and is later written back
	 * as a string.
	 */
	String getStringVersion(MExpr arg) {
		if(arg instanceof MString) {
			return ((MString)arg).toJavaString();
		}
		if(arg instanceof MReal){
			return ((MReal)arg).toString();
		}
		if(arg instanceof MInteger) {
			return ((MInteger)arg).toString();
		} 
		return null;
	}
	
	/**
	 * Rules are appended in a fixed order: Name, Version, the version key, Description, Creator,
	 * Loading, Root, InstallFromDocRequest, then unknown rules, then Extensions. Name is always
	 * written.
	 */
	MNormal createPacletExpression() {
		MNormal ef = new MNormal(PacletModelUtilities.PacletExpr);
		MNormal e = PacletModelUtilities.makeRule(PacletModelUtilities.NameExpr, fName);
		ef.append(e);
			
		if(fVersion != null) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.VersionExpr, fVersion);
			ef.append(e);
		}
		
		if(fWolframVersion != null) {
			MExpr vers = (fWolframVersionWasMathematica ? PacletModelUtilities.MathematicaVersionExpr : PacletModelUtilities.WolframVersionExpr);
			
			e = PacletModelUtilities.makeRule(vers, fWolframVersion);
			ef.append(e);
		}
		
		// Values that are blank after trimming are left out, while Root is only checked for being
		// empty.
		if(fDescription != null && fDescription.trim().length() > 0) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.DescriptionExpr, fDescription);
			ef.append(e);
		}
		
		if(fCreator != null && fCreator.trim().length() > 0) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.CreatorExpr, fCreator);
			ef.append(e);
		}
		
		if(fLoading != null && fLoading.trim().length() > 0) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.LoadingExpr, fLoading);
			ef.append(e);
		}
		
		if(fRoot != null && fRoot.length() != 0) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.RootExpr, fRoot);
			ef.append(e);
		}
		
		// A false value is not written at all.
		if(fInstallFromDoc) {
			e = PacletModelUtilities.makeRule(PacletModelUtilities.InstallFromDocRequestExpr, fInstallFromDoc);
			ef.append(e);
		}
		
		// Unknown rules are written in the order they were read, after all known keys.
		for(int i = 0; i < fUnknownArgs.size();i++) {
			ef.append((MExpr)fUnknownArgs.get(i));
		}
		
		PacletExtension[] exts = getExtensions();
		MNormal extexpr = new MNormal(MExpr.LISTexpr);
		for(int i = 0; i < exts.length; i++) {
			extexpr.append(exts[i].getExpression());
			
		}
		
		// The Extensions rule is left out when there are no extensions.
		if(extexpr.length() > 0) {
			extexpr = PacletModelUtilities.makeRule(PacletModelUtilities.ExtensionsExpr, extexpr);
			ef.append(extexpr);
		}
		
		return ef;
	}
	
	public void addChangeEventListener(PacletModelChangeEventListener l) {
		fListeners.add(l);
	}
	public void removeChangeEventListener(PacletModelChangeEventListener l) {
		fListeners.remove(l);
	}
	
	protected void fireEvent(PacletModelChangeEvent e) {
		// Listeners are called in the order they were registered.
		for (int i = 0; i < fListeners.size(); i++) {
			PacletModelChangeEventListener currListener = (PacletModelChangeEventListener) fListeners.get(i);
			try {
				currListener.modelChanged(e);
			} catch (Exception e1) {
				// a failing listener must not keep the others from being notified
			}		
		}
	}

	public DocumentationModel getDocumentationModel() {
		return fPacletEnvironment.getDocumentationModel();
	}
	
	public String getModelContents() {
		return fModel.getContents();
	}
	
	public PacletExtensionModel[] getExtensionModels() {
		return fPacletEnvironment.getExtensionModels();
	}
	
	/**
	 * Collects paths starting at the paclet file with an empty relative path, and always returns
	 * true.
	 */
	public boolean buildModel(IBuildTools tools) throws CoreException {
		tools.collectPaths(getPacletFile(), new Path(""));
		return true;
	}
}
