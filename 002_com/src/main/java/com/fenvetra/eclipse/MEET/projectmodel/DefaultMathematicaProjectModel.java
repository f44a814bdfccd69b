/*
 * Answers symbol, usage-message, package and definition-location queries for one workspace project
 * by combining three sources: a static usage map, metadata extracted from the installation
 * directory, and a Lucene-backed index of the project's own source files. Most lookups first call
 * ensureMetadataInitialization, which runs once per instance and loads the static map and template
 * manager on the calling thread. It also schedules background jobs for the installation extraction
 * (only when its cache does not load) and for the project extraction, and signals their end
 * through two flags guarded by projectLock and layoutLock. When referenced-project support is on,
 * the GraphWalking variants recurse into referenced projects' models, sharing a marked set of
 * visited IProjects so that cyclic references end. Source models are built from resource text
 * through the inner ResourceSourceBuffer.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractSourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Context;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.MathematicaUtils;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.ILineTracker;

/**
 * Project model for one IProject. Each query delegates to the extractors below and, when
 * REFERENCED_PROJECTS_SUPPORT is set, to the DefaultMathematicaProjectModel of each available
 * referenced project. A referenced project whose model is another MathematicaProjectModel type is
 * skipped.
 */
public class DefaultMathematicaProjectModel extends BaseMathematicaProjectModel{

	/**
	 * The workspace project this model serves. It is also the key added to the marked set during
	 * graph walks, and the base for turning definition filenames into IFile handles.
	 */
	private IProject fProject;
	/**
	 * Maps an unqualified symbol name to its usage text. Its key set also defines what
	 * isSystemSymbol and getAllSystemSymbols treat as a system symbol.
	 */
	private Map staticMetaData_;
	/**
	 * Created and assigned during initialization before the project extraction job is scheduled,
	 * so callers can reach it while that job is still running.
	 */
	private ProjectResources localProjectMetaData_;
	/**
	 * Fixed at construction; when false, every lookup stays inside this project and the marked
	 * sets are left unused.
	 */
	private final boolean REFERENCED_PROJECTS_SUPPORT;
	
	/**
	 * Created lazily under the instance monitor by ensureProjectMetadataExtractorInitialized,
	 * which is reached both from initialization and from the project extraction job.
	 */
	private LuceneMetadataExtractor fProjectMetadata;
	private InstallationMetadataExtractor installationMetadata_;
	/**
	 * Built once from the static map's keys and then handed to every caller as the same list
	 * instance.
	 */
	private List symbolList_;
	private FunctionTemplateManager templateManager_;
	
	/**
	 * Weak keys, so an entry disappears once its resource key is no longer strongly reachable
	 * elsewhere.
	 */
	private Map resourceToModel_ = new WeakHashMap();
	
	/**
	 * Guarded by the instance monitor. The two finished flags are guarded by projectLock and
	 * layoutLock respectively, and are waited on in ensureMetadataInitializationAndWait.
	 */
	private boolean initializationStarted = false;
	private boolean projectInitializationFinished = false;
	private boolean layoutInitializationFinished = false;
	
	private Object projectLock = new Object();
	private Object layoutLock = new Object();
	
	/**
	 * Loads nothing; all metadata loading is deferred to the first call that triggers
	 * ensureMetadataInitialization.
	 */
	public DefaultMathematicaProjectModel(IProject proj, boolean projectReferences){
		fProject = proj;
		REFERENCED_PROJECTS_SUPPORT = projectReferences;
	}
	
	public String getUsageForSymbol(String symbol){
		// An empty package name makes ProjectResources look the symbol up unqualified in the
		// installation usage map.
		return getUsageForSymbol("", symbol);
	}
	
	public String getUsageForSymbol(String packageName, String symbol){
		return getUsageForSymbolGraphWalking(packageName, symbol, new HashSet());
	}
	
	/**
	 * Tries, in order, this project's index and installation usage for the qualified name, then
	 * referenced projects, then the static map by trimmed symbol. It falls back to the symbol
	 * itself. For example, "Foo" with no data anywhere comes back as the same "Foo" reference,
	 * which is how callers detect a miss. It does not wait for the extraction jobs, so results can
	 * change once they finish.
	 */
	protected String getUsageForSymbolGraphWalking(String packageName, String symbol, Set marked){
		this.ensureMetadataInitialization();
		
		String retValue = localProjectMetaData_.getUsageForSymbol(packageName, symbol);
		
		if (REFERENCED_PROJECTS_SUPPORT){
			// Marking this project before recursing makes a referenced project that references
			// back skip it, so cycles end.
			marked.add(fProject);
			if (retValue == null){
				Set referencedProjects = referencedAndAvailableProjects();
				for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
					IProject currProject = (IProject) iterator.next();
					if (!marked.contains(currProject)){
						MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
						if (mProj instanceof DefaultMathematicaProjectModel){
							DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
							retValue = defModel.getUsageForSymbolGraphWalking(packageName, symbol, marked);
						}
						// A referenced project that finds nothing returns the very symbol
						// reference passed down, so the identity test moves on to the next project
						// and stops only on a different string.
						if (retValue != null && retValue != symbol){
							break;
						}
					}
				}
			}
		}
		
		// An empty message counts as a miss, just as null does, and falls through to the static
		// map.
		if (retValue == null || retValue.length() == 0){
			retValue = (String)staticMetaData_.get(symbol.trim());
		}
		
		if (retValue == null){
			retValue = symbol;
		}
		return retValue;
	}
	
	public FunctionTemplateManager getFunctionTemplateManager(){
		// Blocks until both the installation and the project extraction jobs have finished, so the
		// manager sees complete metadata.
		this.ensureMetadataInitializationAndWait();
		return this.templateManager_;
	}
	
	private void ensureProjectMetadataExtractorInitialized(){
		// Java monitors are reentrant, so the call from parseStaticTemplateData, made while
		// ensureMetadataInitialization already holds this monitor, does not block.
		synchronized(this){
			if ( this.fProjectMetadata == null ){
				this.fProjectMetadata = this.getProjectMetaData();
			}
		}
	}
	
	private LuceneMetadataExtractor getProjectMetaData(){
		return new LuceneMetadataExtractor(this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel#waitForProjectData()
	 */
	public boolean waitForProjectData(){
		// Always returns true once both extraction flags are set, or after an interrupt ends a
		// wait early.
		ensureMetadataInitializationAndWait();
		return true;
	}
	
	private void ensureMetadataInitializationAndWait(){
		ensureMetadataInitialization();
		// Each wait times out after one second and rechecks the flag, so a notify sent before this
		// thread waits delays it by at most about a second.
		synchronized(projectLock){
			try {
				while(!projectInitializationFinished){
					projectLock.wait(1000);
				}
			} catch (InterruptedException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		synchronized(layoutLock){
			try {
				while(!layoutInitializationFinished){
					layoutLock.wait(1000);
				}
			} catch (InterruptedException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Runs the initialization body at most once per instance. The body runs under the instance
	 * monitor, so a second caller waits until staticMetaData_, templateManager_ and
	 * installationMetadata_ are assigned, and only
	 * ensureMetadataInitializationAndWait blocks on the two finished flags.
	 */
	private synchronized void ensureMetadataInitialization(){
		// TODO: should sync down to simple wait()/notify()
		if (initializationStarted){
			return;
		}
		// The flag is set before any loading, so a repeated call returns at once. If a later step
		// throws, the flag stays set and initialization is not retried.
		initializationStarted = true;
		
		MEETPlugin.log(IStatus.INFO, "Starting Metadata Initialization", null);
		if (staticMetaData_ == null){
			// Static usage data comes from the project's system files directory through the
			// manager, or from the base class's parser when there is no project.
			if (fProject != null){
				staticMetaData_ = MathematicaProjectModelManager.parseStaticUsageInfo(MEETPlugin.getDefault().getSystemFilesDirectory(fProject));
			}else{
				staticMetaData_ = this.parseStaticUsageInfo();
			}
		}
		
		if ( templateManager_ == null ){
			templateManager_ = parseStaticTemplateData();
		}
		
		// Flushed even when the manager was just created, so it starts with an empty template
		// cache.
		templateManager_.flushTemplateCache();
		
		// Records whether a job has taken over setting layoutInitializationFinished; if not, the
		// flag is set directly below.
		boolean jobLaunched = false;
		
		if ( installationMetadata_ == null ){
			installationMetadata_ = new InstallationMetadataExtractor( new File(this.getMathematicainstallationDirectory()) );
			// Extraction runs only when loadFromCache reports failure; a successful load leaves
			// nothing to run.
			if( !installationMetadata_.loadFromCache(MathematicaProjectModelManager.getMetadataCacheLocation()) ){
				jobLaunched = true;
				// The installation extraction runs as a job only when loading from the cache
				// fails. layoutInitializationFinished is set even if the job is cancelled or
				// throws, so ensureMetadataInitializationAndWait is released.
				Job j = new Job("Metadata Extraction Process"){
					protected IStatus run(IProgressMonitor monitor) {
						try{
							installationMetadata_.runExtraction(monitor);
							// On cancellation the cache is not persisted, so a partial extraction
							// is never written out; the finally block still releases waiters.
							if (monitor.isCanceled()){
								return Status.CANCEL_STATUS;
							}
							// TODO: refactor out cache dir, improve signature
							installationMetadata_.persistCache(MathematicaProjectModelManager.getMetadataCacheLocation());
						}finally{
							synchronized (layoutLock) {
								layoutInitializationFinished = true;
								layoutLock.notifyAll();
							}
						}
						return Status.OK_STATUS;
					}};
				// A system job is hidden from the progress UI. BUILD priority schedules it after
				// interactive, short and long jobs.
				j.setSystem(true);
				j.setPriority(Job.BUILD);
				j.schedule();
			}
		}
		
		// The cache loaded or the extractor already existed, so layout data is ready and waiters
		// are released now.
		if (!jobLaunched){
			synchronized(layoutLock){
				layoutInitializationFinished = true;
				layoutLock.notifyAll();
			}
		}
		fProject.toString();
		// Reused so that it now tracks only whether the project extraction job was scheduled.
		jobLaunched = false;
		
		if ( localProjectMetaData_ == null ){
			jobLaunched = true;
			localProjectMetaData_ = new ProjectResources();
			Job j = new Job("Project Metadata Extraction Process"){
				protected IStatus run(IProgressMonitor monitor) {
					try{
						// Extracts over every file that getResourcesToParse collects from the
						// project's source folders; later incremental runs go through
						// updateGraphWalking.
						localProjectMetaData_.updateExtraction(localProjectMetaData_.getResourcesToParse(),monitor);
					}finally{
						// Set in finally, so a failing extraction still releases
						// ensureMetadataInitializationAndWait.
						synchronized(projectLock){
							projectInitializationFinished = true;
							projectLock.notifyAll();
						}
					}
					return Status.OK_STATUS;
				}};
			j.setSystem(true);
			j.setPriority(Job.BUILD);
			j.schedule();
		}
		
		if (!jobLaunched){
			synchronized (projectLock) {
				projectInitializationFinished = true;
				projectLock.notifyAll();
			}
		}
		
		MEETPlugin.log(IStatus.INFO, "Ending Metadata Initialization", null);
	}
	
	private FunctionTemplateManager parseStaticTemplateData(){
		// The template manager is given fProjectMetadata, so the extractor must exist before it is
		// created.
		ensureProjectMetadataExtractorInitialized();
		return MathematicaProjectModelManager.createFunctionTemplateManager(this, fProject, fProjectMetadata);
	}
	
	public List getAllSystemSymbols(){
		// Does not wait for the background jobs; only the static map is used here.
		this.ensureMetadataInitialization();
		// The list is built once, so a later change to the static map is not reflected, and a
		// caller that modifies it changes it for every caller.
		if ( symbolList_ == null ){
			symbolList_ = new ArrayList(staticMetaData_.keySet());
		}
		return symbolList_;
	}
	
	public List getAllKnownSymbols(MathematicaSourceModel model){
		return getAllKnownSymbolsGraphWalking(model, new HashSet());
	}
	
	/**
	 * For a package source model, returns every qualified symbol, from installation metadata or
	 * the project index, that starts with one of the package's referenced package names. Results
	 * from referenced projects are then appended. For example, with referenced "Foo`", both
	 * "Foo`bar" and "Foo`Sub`baz" match. A symbol matching two referenced names, such as "Foo`"
	 * and "Foo`Sub`", is added twice, since retValue is a list.
	 */
	protected List getAllKnownSymbolsGraphWalking(MathematicaSourceModel model, Set marked){
		List retValue = new ArrayList();
		this.ensureMetadataInitialization();
		if( model.isPackage() ){
			List packageElements = model.getPackage();
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package)packageElements.get(0);
			List packages = pack.getReferencedPackages();
			
			if ( packages.size() > 0){
				for (int i = 0; i < packages.size(); i++) {
					// Writes the stripped names back into the list that getReferencedPackages
					// returned, so the package object sees the stripped form afterward.
					packages.set(i, MathematicaUtils.stripQuotes(packages.get(i).toString()));
					
				}
				
				Set allSymbols = new HashSet();
				allSymbols.addAll(this.installationMetadata_.getQualifiedSymbolToPackageName().keySet());
				allSymbols.addAll(this.fProjectMetadata.getQualifiedSymbols());
				
				for (Iterator iter = allSymbols.iterator(); iter.hasNext();) {
					String currSym = iter.next().toString();
					if (currSym != null){
						for (int i = 0; i < packages.size(); i++) {
							String currPack = (String)packages.get(i);
							if (currSym.startsWith(currPack)){
								QualifiedSymbolName qName = new QualifiedSymbolName(currSym);
								retValue.add(qName);
							}
						}
					}
				}
			}
		}
		
		marked.add(fProject);
		if (REFERENCED_PROJECTS_SUPPORT){
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if (!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						retValue.addAll(defModel.getAllKnownSymbolsGraphWalking(model,marked));
					}
				}
			}
			return retValue;
		}else{
			return retValue;
		}
	}
	
	/**
	 * Returns the handle only when it is a java.io.File, as installation files are; workspace
	 * resources yield null.
	 */
	public File getFileForSymbol(String symbolName){
		Object ob = getFileHandleForSymbol(symbolName);
		if (ob instanceof File){
			return (File)ob;
		}
		return null;
	}
	
	public Collection getFileHandlesForSymbol(String symbolName){
		this.ensureMetadataInitialization();
		try {
			// Returns every definition the project index holds for the name; a CoreException is
			// logged and an immutable empty list is returned.
			Collection locations = this.fProjectMetadata.findDefinitions(symbolName);
			return locations;
		}catch(CoreException e){
			MEETPlugin.log(e);
			return Collections.EMPTY_LIST;
		}
	}
	
	/**
	 * First asks the project index for a definition and turns its filename into an IFile relative
	 * to the project. Otherwise it derives a package name: "Foo`Bar`baz" has its last backtick at
	 * index 7, giving "Foo`Bar`". A name ending in a backtick is used whole, and "baz" or "`baz"
	 * give null. Only a java.io.File from that package lookup is returned.
	 */
	public Object getFileHandleForSymbol(String symbolName){
		this.ensureMetadataInitialization();
		
		try {
			DefinitionLocator location = this.fProjectMetadata.findDefinition(symbolName);
			if ( location != null ){
				return fProject.getFile(location.getFilename());
			}
		}catch(CoreException e){
			MEETPlugin.log(e);
		}
		
		String packageName = null;
		
		if (!symbolName.endsWith("`")){
			int lastTickPos = symbolName.lastIndexOf('`');
			if (lastTickPos > 0){
				packageName = symbolName.substring(0,lastTickPos+1);
			}
		}else{
			packageName = symbolName;
		}
		
		return getFileForPackageName(packageName);
	}
	
	public Object getFileHandleForPackageName(String symbolName){
		return getFileHandleForPackageNameGraphWalking(symbolName, new HashSet());
	}
	/**
	 * Looks the package up in this project's index, then depth-first in referenced projects
	 * (stopping at the first non-null handle), then in the installation package-to-file map. The
	 * handle may therefore be an IResource or a File.
	 */
	public Object getFileHandleForPackageNameGraphWalking(String symbolName, Set marked){
		this.ensureMetadataInitialization();
		Object retValue = this.fProjectMetadata.getFileForPackageName(symbolName);
		
		if (REFERENCED_PROJECTS_SUPPORT){
			marked.add(fProject);
			if (retValue == null){
				Set referencedProjects = referencedAndAvailableProjects();
				for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
					IProject currProject = (IProject) iterator.next();
					if( !marked.contains(currProject) ){
						MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
						if (mProj instanceof DefaultMathematicaProjectModel){
							DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
							retValue = defModel.getFileHandleForPackageNameGraphWalking(symbolName, marked);
							if ( retValue != null ){
								break;
							}
						}
					}
				}
			}
		}
		
		Map nameToFile = this.installationMetadata_.getPackageNameToFile();
		if (retValue == null){
			retValue = nameToFile.get(symbolName);
		}
		
		return retValue;
	}
	
	private Set referencedAndAvailableProjects(){
		// Delegates to the manager's cached set of referenced projects that are available.
		return MathematicaProjectModelManager.getAvailableReferencedProjectsCached(fProject);
	}
	
	public File getFileForPackageName(String symbolName){
		Object handle = getFileHandleForPackageName(symbolName);
		if (handle instanceof File){
			return (File)handle;
		}
		return null;
	}
	
	public IResource getIResourceForPackageName(String symbolName){
		Object handle = getFileHandleForPackageName(symbolName);
		if (handle instanceof IResource){
			return (IResource)handle;
		}
		return null;
	}
	
	/**
	 * For a package model, a symbol public in the package's context is first matched against the
	 * package's public message definitions by exact symbol text. Each referenced package is then
	 * tried through the graph-walking usage lookup, and finally the unqualified lookup runs. A
	 * non-package or null model goes straight to the unqualified lookup.
	 */
	public String getUsageForSymbol(MathematicaSourceModel sourceModel, String symbol){
		this.ensureMetadataInitialization();
		if ( sourceModel != null && sourceModel.isPackage() ){
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package)sourceModel.getPackage().get(0);
			Context pub = pack.getPublicContext();
			
			List pubSymbols = pub.getNamespace().getLocalSymbolsDefinedInThisScope();
			
			if (pubSymbols.size() > 0 && pubSymbols.contains(symbol)){
				List pubExprs = pack.getPublicExpressions();
				
				for (Iterator iter = pubExprs.iterator(); iter.hasNext();) {
					Expression currExpr = (Expression) iter.next();
					if (currExpr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)){
						MessageDefinition def = new MessageDefinition(currExpr);
						if( def.getSymbolOfMessage().toString().equals(symbol) ){
							return def.getMessageText();
						}
					}
				}
			}
			
			List referencedPackages = pack.getReferencedPackages();		
			for (Iterator iter = referencedPackages.iterator(); iter.hasNext();) {
				String currPackage = (String) iter.next();
				String usageMsg = getUsageForSymbol(MathematicaUtils.stripQuotes(currPackage),symbol);
				// A miss comes back as the same symbol reference, so identity, not equals,
				// separates it from a found message, even one whose text equals the symbol.
				if ( usageMsg != symbol ){
					return usageMsg;
				}
			}
			return getUsageForSymbol("",symbol);
		}else{
			return getUsageForSymbol("",symbol);
		}
	}
	
	public File getFileForSymbol(MathematicaSourceModel sourceModel, String symbol){
		Object ob = getFileHandleForSymbol( sourceModel, symbol );
		if ( ob instanceof File ){
			return (File)ob;
		}
		return null;
	}
	
	public Object getFileHandleForSymbol(MathematicaSourceModel sourceModel, String symbol){
		return getFileHandleForSymbolGraphWalking(sourceModel, symbol, new HashSet());
	}
	
	/**
	 * For each referenced package of a package model, in order, builds a qualified name such as
	 * "Foo`" plus "bar" giving "Foo`bar". It resolves that through the installation
	 * symbol-to-package and package-to-file maps. The first file found wins; after that,
	 * referenced projects are searched, and null means nothing was found.
	 */
	public Object getFileHandleForSymbolGraphWalking(MathematicaSourceModel sourceModel, String symbol, Set marked){
		this.ensureMetadataInitialization();
		Map symbolToPackage = this.installationMetadata_.getQualifiedSymbolToPackageName();
		Map packageToFile = this.installationMetadata_.getPackageNameToFile();
		
		if( sourceModel != null && sourceModel.isPackage() ){
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package)sourceModel.getPackage().get(0);
			
			List referencedPackages = pack.getReferencedPackages();
			Set availableFullNames = this.fProjectMetadata.getSymbolToQualifiedSymbolNames(symbol);
			
			for (Iterator iter = referencedPackages.iterator(); iter.hasNext();) {
				String currPackage = MathematicaUtils.stripQuotes(iter.next().toString());
				String qualifiedName = currPackage+symbol;
				String packageForSymbol = (String) symbolToPackage.get(qualifiedName);
				
				// Only when the installation metadata lacks the qualified name does the project
				// index get consulted, by matching package names of the bare symbol's known
				// qualified names.
				if (packageForSymbol == null && availableFullNames.size() > 0){
					// See if the qualified name was of the form: myName1`subName`symbol and use the package qualifier from the qualified name
					// to pick the file to return.  This is a filthy hack to get around the fact that we lack a registry of
					// qualified / non-qualified relationships for user packages as well as symbol to file resource pairings
					for (Iterator iterator = availableFullNames.iterator(); iterator.hasNext();) {
						QualifiedSymbolName qname = (QualifiedSymbolName) iterator.next();
						String packageName = qname.getPackageName();
						if (packageName.equals(currPackage)){
							// The file depends only on currPackage, so the first qualified name
							// whose package matches decides the result.
							Object packageFile = fProjectMetadata.getFileForPackageName(currPackage);
							if (packageFile != null ){
								return packageFile;
							}
						}
					}
				}
				
				if (packageForSymbol != null){
					// Trimmed because the installation map's package values are looked up as keys
					// in the package-to-file map.
					Object packageFile = packageToFile.get(packageForSymbol.trim());
					if ( packageFile != null ){
						return packageFile;
					}
				}
			}
		}
		if ( this.REFERENCED_PROJECTS_SUPPORT ){
			marked.add(fProject);
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if(!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						Object retValue = defModel.getFileHandleForSymbolGraphWalking(sourceModel, symbol, marked);
						if (retValue != null ){
							return retValue;
						}
					}
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	public IResource getIResourceForSymbol(String symbolName){
		Object ob = getFileHandleForSymbol(symbolName);
		if (ob instanceof IResource){
			return (IResource)ob;
		}
		return null;
	}
	
	public IResource getIResourceForSymbol(MathematicaSourceModel model, String symbolName){
		Object ob = getFileHandleForSymbol(model, symbolName);
		if (ob instanceof IResource){
			return (IResource)ob;
		}
		return null;
	}
	
	public void update(List affectedChildren, IProgressMonitor monitor){
		updateGraphWalking(affectedChildren, monitor, new HashSet());
	}
	
	/**
	 * Waits for full initialization before updating, then re-extracts only the given resources,
	 * flushes the template cache so templates reflect the new index, and passes the same list on
	 * to every referenced project.
	 */
	protected void updateGraphWalking(List affectedChildren, IProgressMonitor monitor, Set marked){
		this.ensureMetadataInitializationAndWait();
		// Extraction runs on this thread under ProjectResources' busyLock, so it never overlaps
		// another extraction on this model.
		localProjectMetaData_.updateExtraction(affectedChildren, monitor);
		getFunctionTemplateManager().flushTemplateCache();
		
		if (REFERENCED_PROJECTS_SUPPORT ){
			marked.add(fProject);
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if (!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						defModel.updateGraphWalking(affectedChildren, monitor, marked);
					}
				}
			}
		}
	}
	
	public Set getAllKnownPackageNames(){
		return getAllKnownPackageNamesGraphWalking(new HashSet());
	}
	
	/**
	 * A set union, so a package name known to several projects appears once.
	 */
	protected Set getAllKnownPackageNamesGraphWalking(Set marked){
		this.ensureMetadataInitialization();
		
		Set retValue = new HashSet();
		System.currentTimeMillis();
		
		retValue.addAll(fProjectMetadata.getAllPackageNames());
		
		if (REFERENCED_PROJECTS_SUPPORT){
			marked.add(fProject);
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if (!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						retValue.addAll(defModel.getAllKnownPackageNamesGraphWalking(marked));
					}
				}
			}
			return retValue;
		}else{
			return retValue;
		}
	}
	
	public boolean isSystemSymbol(String name){
		this.ensureMetadataInitialization();
		
		// "System`Plus" becomes "Plus" after dropping the seven-character prefix, since the static
		// map is keyed by bare names.
		if ( name.startsWith("System`") ){
			name = name.substring(7);
		}
		return staticMetaData_.containsKey(name);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel#getSourceModelForResource(org.eclipse.core.resources.IResource)
	 */
	public MathematicaSourceModel getSourceModelForResource(IResource file){
		// Returns null for a resource with no entry, including one whose key has been collected
		// from the weak map.
		return (MathematicaSourceModel) resourceToModel_.get(file);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel#registerSourceModel(org.eclipse.core.resources.IResource, com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel)
	 */
	public void registerSourceModel(IResource file, MathematicaSourceModel model){
		// finish this..
	}
	
	/**
	 * Returns null for a null or non-IFile resource, for a file rejected by the source-file check
	 * when checkFile is true, or when reading fails; each read failure is logged.
	 */
	private String getResourceContentAsString(IResource file, boolean checkFile){
		if ( file != null  && file instanceof IFile){
			try {
				if ( checkFile && !ResourceTools.isMathematicaSourceFile((IFile) file) ){
					return null;
				}
				String sourceFileContent = Utils.getInputStreamAsString(((IFile) file).getContents());
				return sourceFileContent;
			}catch(FileNotFoundException e){
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}catch(IOException e){
				MEETPlugin.log(IStatus.ERROR, e.getMessage(),e);
			}catch(CoreException e){
				MEETPlugin.log(IStatus.ERROR, e.getMessage(),e);
			}
		}
		
		return null;
	}
	
	public MathematicaSourceModel createSourceModelForAnyResource(IResource file){
		 // Skips the source-file check, so any readable file is parsed. Any exception while
		 // building the buffer or the model is logged at INFO level and gives null.
		 String sourceFileContent = getResourceContentAsString(file, false);
		 MathematicaSourceModel retValue = null;
		 
		 try {
			retValue = new MathematicaSourceModel(new ResourceSourceBuffer(sourceFileContent), true );
		} catch (Exception e) {
			MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
		}
		
		return retValue;
	}
	
	/**
	 * cutOffSize is compared with the character length. For example, a 150000-character file with
	 * a cut-off of 100000 returns null without being parsed.
	 */
	public MathematicaSourceModel createSourceModelForResource(IResource file, int cutOffSize, boolean checkFileName){
		String sourceFileContent = getResourceContentAsString(file, checkFileName);
		MathematicaSourceModel retValue = null;
		
		if ( sourceFileContent != null ){
			if ( sourceFileContent.length() > cutOffSize ){
				return null;
			}
			
			try {
				retValue = new MathematicaSourceModel(new ResourceSourceBuffer(sourceFileContent), true );
			} catch (Exception e) {
				MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
			}
		}
		return retValue;
	}
	
	public MathematicaSourceModel createSourceModelForResource(IResource file, boolean allowSharing){
		
		MathematicaSourceModel retValue = null;
		String sourceFileContent = getResourceContentAsString(file, true);
		if ( sourceFileContent != null ){
			try {
				retValue = new MathematicaSourceModel(new ResourceSourceBuffer(sourceFileContent), true );
			} catch (Exception e) {
				MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
			}
			
			// Registration is attempted even when parsing failed and retValue is null.
			if (allowSharing) {
				registerSourceModel(file, retValue);
			}
		}
		return retValue;
	}
	
	/**
	 * Source buffer over a String, with a DefaultLineTracker kept in step with the text so offsets
	 * map to lines. Single-character writes through putCharAt are ignored; text changes only
	 * through replace and set.
	 */
	class ResourceSourceBuffer extends AbstractSourceBuffer{
		
		private String contents_;
		private ILineTracker fTracker; 
		
		public ResourceSourceBuffer(String contents){
			contents_ = contents;
			fTracker = new DefaultLineTracker();
			fTracker.set(contents);
		}

		public int getLength() {
			return this.contents_.length();
		}

		public char getCharAt(int i) {
			return contents_.charAt(i);
		}

		public void putCharAt(int pos, char value) {
			// N/A
		}

		public void replace(int offset, int length, String text) {
			
			// Rebuilds the whole string. For example, "abcdef" with replace(2, 2, "XY") gives "ab"
			// + "XY" + "ef", that is "abXYef"; an out-of-range offset throws from substring before
			// the tracker is touched.
			StringBuffer buff = new StringBuffer();
			buff.append(contents_.substring(0, offset));
			buff.append(text);
			buff.append(contents_.substring(offset+length));
			this.contents_ = buff.toString();
			try {
				fTracker.replace(offset, length, text);
			} catch (BadLocationException e) {
			}
		}

		public void set(String text) {
			contents_ = text;
			fTracker.set(text);
		}

		public String get(int pos, int len) {
			// The end index is pos + len, so the range must lie within the current contents or
			// substring throws.
			return contents_.substring(pos, pos + len);
		}
		
		public String toString(){
			return contents_;
		}

		public int getLineOfOffset(int offset) {
			try {
				// The tracker counts lines from zero; an offset outside the tracked text returns
				// -1 instead of throwing.
				return fTracker.getLineNumberOfOffset(offset);
			} catch (BadLocationException e) {
				return -1;
			}
		}
		
	}

	public QualifiedSymbolName lookupQualifiedNameForSymbol(MathematicaSourceModel sourceModel, String rawSymbol){
		return lookupQualifiedNameForSymbolGraphWalking(sourceModel,rawSymbol,new HashSet());
	}
	
	/**
	 * Reads fProjectMetadata without calling ensureMetadataInitialization, so an earlier call must
	 * have created the extractor. A symbol public in the package yields package name plus symbol.
	 * Otherwise the first referenced package, in order, that owns one of the project index's
	 * qualified names for the symbol decides the result, and referenced projects are searched
	 * last.
	 */
	public QualifiedSymbolName lookupQualifiedNameForSymbolGraphWalking(MathematicaSourceModel sourceModel, String rawSymbol, Set marked){
		if (sourceModel.isPackage()){		
			List packages = sourceModel.getPackage();
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package)packages.get(0);
			// The package is given this model before its public symbol names are read.
			pack.setMEnvironment(this);
			List allVisibleSymbols = pack.getPublicSymbolNames();
			String pubSymbol = null;
			
			// could do a faster lookup
			if ( allVisibleSymbols != null ){
				for (Iterator iter = allVisibleSymbols.iterator(); iter.hasNext();) {
					pubSymbol = (String) iter.next();
					if ( rawSymbol.equals(pubSymbol) ){
						// The qualified name is built from package and symbol, converted to its
						// string form, and parsed back into a new QualifiedSymbolName.
						String qualifiedSymbolName = new QualifiedSymbolName(pack.getPackageName(), pubSymbol).toString();
						return new QualifiedSymbolName(qualifiedSymbolName);
					}	
				}
			}
				
			List refPacks = pack.getReferencedPackages();
			Set allSymbolNames = this.fProjectMetadata.getSymbolToQualifiedSymbolNames(rawSymbol);
			
			// Even more hashing needed here... refactor to Map( String -> Set(QualifiedSymbolName)
			if (allSymbolNames != null ){
				searchRefs: for (Iterator iter = refPacks.iterator(); iter.hasNext();) {
					String currRef = (String) iter.next();
					currRef = MathematicaUtils.stripQuotes(currRef);
					for (Iterator iterator = allSymbolNames.iterator(); iterator.hasNext();) {
						QualifiedSymbolName qname = (QualifiedSymbolName) iterator.next();
						if (qname.getPackageName().equals(currRef)){
							/*
							TODO: we need to check that the DefinitionLocator returns a file that has
							a file that matches the Package Name (if we have multiple projects with the same
							'package' name we need to be able to handle that case and be as accurate
							as possible with our intellisense.
							*/
							return qname;
						}
					}
				}
			}
		}
		
		if ( this.REFERENCED_PROJECTS_SUPPORT ){
			marked.add(fProject);
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if (!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						QualifiedSymbolName retValue = defModel.lookupQualifiedNameForSymbolGraphWalking(sourceModel,rawSymbol,marked);
						if ( retValue != null ){
							return retValue;
						}
					}
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	public IProject getProject(){
		return this.fProject;
	}
	
	public DefinitionLocator findDefinition(String function, IFile actionFile){
		// Returns the project index's first definition for the function, or null after logging a
		// CoreException.
		this.ensureMetadataInitialization();
		try {
			return this.fProjectMetadata.findDefinition(function);
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}	
		return null;
	}
	
	public List getAllDefinedSymbols() {
		this.ensureMetadataInitialization();
		Set qualifiedSymbols = this.fProjectMetadata.getQualifiedSymbols();
		// Copies into a new list, so a caller's changes do not touch the index's set.
		List retVal = new ArrayList(qualifiedSymbols.size());
		retVal.addAll(qualifiedSymbols);
		return retVal;
	}
	
	public void flushCaches(){
		// Does nothing before the extractor has been created, and does not trigger initialization.
		if ( this.fProjectMetadata != null ){
			this.fProjectMetadata.flushCaches();
		}
	}
	
	public Set getAllKnownInstallationMathematicaPackageNames(){
		// Does not call ensureMetadataInitialization, so installationMetadata_ must already exist;
		// the returned view cannot be modified.
		return Collections.unmodifiableSet(this.installationMetadata_.getPackageNameToFile().keySet());
	}
	
	public File getInstallationPackageNameToFile(String packageName){
		// Workspace handles and missing names both yield null; only a java.io.File is returned.
		Object object = this.installationMetadata_.getPackageNameToFile().get(packageName);
		if (object instanceof File){
			return (File)object;
		}
		return null;
	}
	
	public List getReferencedPackageNamesForPackageName(String packageName){
		return getReferencedPackageNamesForPackageNameGraphWalking(packageName,new HashSet());
	}
	
	/**
	 * Lists are concatenated, so a package name reported by several projects appears once per
	 * project.
	 */
	public List getReferencedPackageNamesForPackageNameGraphWalking(String packageName, Set marked){
		this.ensureMetadataInitialization();
		List retValue = new ArrayList();
		
		retValue.addAll(this.fProjectMetadata.getReferencedPackageNamesForPackageName(packageName));
		
		if (REFERENCED_PROJECTS_SUPPORT){
			marked.add(fProject);
			Set referencedProjects = referencedAndAvailableProjects();
			for (Iterator iterator = referencedProjects.iterator(); iterator.hasNext();) {
				IProject currProject = (IProject) iterator.next();
				if (!marked.contains(currProject)){
					MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProject);
					if (mProj instanceof DefaultMathematicaProjectModel){
						DefaultMathematicaProjectModel defModel = (DefaultMathematicaProjectModel)mProj;
						retValue.addAll(defModel.getReferencedPackageNamesForPackageNameGraphWalking(packageName, marked));
					}
				}
			}
			return retValue;
		}else{
			return retValue;
		}
	}
	
	/**
	 * Per-project helper that answers usage lookups from the project index and installation
	 * metadata, and runs extraction over the project's source files.
	 */
	public class ProjectResources{
		
		Map usageInfo = new HashMap();
		/**
		 * Serializes extraction runs, so the initial job and later updates on this model never run
		 * the extractor at the same time.
		 */
		private Object busyLock = new Object();
		public ProjectResources( ){
		}
		
		/**
		 * Tries the project index by package and symbol first, then the installation usage map.
		 * For example, package "Foo`" and symbol "bar" give the key "Foo`bar", while an empty
		 * package gives the key "bar". Returns null when neither source has a message.
		 */
		public String getUsageForSymbol(String packageName, String symbol){
			String message = fProjectMetadata.getSymbolToUsageMessage(new QualifiedSymbolName(packageName,symbol));
			
			if ( message == null ){
				Map usageMap = installationMetadata_.getQualifiedSymbolToUsageMessage();
				if (packageName.length() < 1){
					message = (String) usageMap.get(symbol);
				}else{
					message = (String) usageMap.get(packageName+symbol);
				}
			}
			return message;
		}
		
		private void updateExtraction(List resources, IProgressMonitor monitor){
			// Make sure the project metadata extractor exists before running it
			ensureProjectMetadataExtractorInitialized();
			synchronized(busyLock){
				fProjectMetadata.runExtraction(resources, monitor, 0);
			}
		}
		
		/**
		 * Collects the project's configured source folders, skipping excluded resources by
		 * equality at every level. Folders are expanded recursively and plain resources are added
		 * as they are. Without source folders it returns the immutable empty list.
		 */
		protected List getResourcesToParse(){
			
			MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
			MathematicaResources res = manager.getMathematicaResources( fProject );
			IResource[] sourceFolders = res.getMathematicaSourceFolders();
			List excludeResources = Arrays.asList(res.getBaseExcludeResource());
			
			if ( sourceFolders.length < 1 ){
				return Collections.EMPTY_LIST;
			}
			
			List allSourceFiles = new ArrayList();
			
			for (int i = 0; i < sourceFolders.length; i++) {
				IResource resource = sourceFolders[i];
				if ( !excludeResources.contains(resource) ){
					if (resource instanceof IContainer){
						allSourceFiles.addAll( collectFiles( (IContainer)resource, excludeResources ));
					} else {
						allSourceFiles.add(resource);
					}
				}
			}
			
			return allSourceFiles;
		}
		
		/**
		 * Depth-first walk. If members() fails, this folder contributes an empty list after
		 * logging, while each subfolder's failure is caught in its own call, so its siblings are
		 * still collected.
		 */
		private List collectFiles(IContainer folder, List excludeResources){
			List retValue = new ArrayList();
			try {
				IResource[] contents = folder.members();
				for (int i = 0; i < contents.length; i++) {
					IResource resource = contents[i];
					if (!excludeResources.contains(resource)){
						if (resource instanceof IContainer) {
							retValue.addAll(collectFiles((IContainer)resource, excludeResources));
						} else {
							retValue.add(resource);
						}
					}
				}
				return retValue;
			} catch (CoreException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}	
			return retValue;
		}
	}
	
}
