package com.fenvetra.eclipse.paclet.develop.environment;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBuffer;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.models.KernelExtensionModel;
import com.fenvetra.eclipse.paclet.develop.models.PacletExtensionModel;
import com.fenvetra.eclipse.paclet.develop.utilities.PacletContributions;
import com.fenvetra.eclipse.paclet.develop.utilities.PacletMessages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

public class PacletEnvironment implements IResourceChangeListener 
{
	IFile fPacletFile;
	IProject fProject;
	PacletModel fPacletModel;
	List fSymbols;
	List fPackageFiles;
	DeltaVisitor fDeltaVisitor;
	/** if there is a paclet location override, this is set to the override value. else, null */
	String fPacletLocationOverride;
	
	/** hash from String (model id) to PacletExtensionModel objects */
	Map fExtensionModels;
		
	/**
	 * ctor
	 * @param pacletFile
	 * @param model
	 */
	public PacletEnvironment(IFile pacletFile, PacletModel model)
	{
		fPacletFile = pacletFile;
		fProject = fPacletFile.getProject();
		fPacletModel = model;
		fExtensionModels = new HashMap();	//keyed on model id (logical identifier) 
		
		fDeltaVisitor = new DeltaVisitor();
		// The listener is registered for the lifetime of the workspace; nothing here removes it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener
			(this, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE);
		
		fSymbols = null;
		fPackageFiles = null;
		
		updatePacletLocationOverride();
	}
	
	/**
	 * Must run before getDocumentationModel or updateDocumentationModel, which assume the
	 * "Documentation" entry exists.
	 */
	public void initModels()
	{
		fExtensionModels.put("Documentation", new DocumentationModel(fPacletModel));
		fExtensionModels.put("Kernel", new KernelExtensionModel(fPacletModel));
	}
	
	/**
	 * API
	 * @return array of PacletExtensionModel objects
	 */
	public PacletExtensionModel[] getExtensionModels()
	{
		Collection col = fExtensionModels.values();
		return (PacletExtensionModel[]) col.toArray(new PacletExtensionModel[fExtensionModels.size()]);
	}
	
	/**
	 * lookup the specified PacletExtensionModel model
	 * @param name
	 * @return the specified PacletExtensionModel model or null
	 */
	public PacletExtensionModel getExtensionModel(String name)
	{
		return (PacletExtensionModel) fExtensionModels.get(name);
	}
	
	/**
	 * API
	 * @return the IFile associated with the environment
	 */
	public IFile getPacletFile()
	{
		return fPacletFile;
	}
	
	/**
	 * API
	 * get the specified root for the paclet, taking into account any paclet location override from the paclet extension point
	 * @return the paclet top
	 */
	public String getPacletTop()
	{
		if (fPacletLocationOverride != null) {
			return fPacletLocationOverride;
		}
		return fPacletModel.getRoot();
	}
	
	/**
	 * query the paclet location override extension point for a value; if present, keep it 
	 */
	void updatePacletLocationOverride()
	{
		// Must be cleared first so a value from an earlier call does not outlive a removed
		// contribution.
		fPacletLocationOverride = null;	//reset this, then look for override
		
		String name = PacletContributions.getPacletLocationOverride(fProject);
		if (name != null) {
			fPacletLocationOverride = name;
		}
		
		//TODO: see if conflicts with Root element?
		else {
			//no override path for a v6 or greater paclet: get the paclet location, which is the paclet name
			if (fPacletModel.isVersion6()) {
				// For a version 6 or later paclet with no contributed override, the paclet name
				// becomes the top folder, so getPacletTop never falls back to the model root in
				// that case.
				fPacletLocationOverride = fPacletModel.getName();
			}
		}
	}
	
	/**
	 * API
	 * determine if a folder exists for the paclet root
	 * @return the paclet folder, or null if it does not exist
	 */
	public IFolder getPacletFolder()
	{
		String top = getPacletTop();
		IFolder folder = fProject.getFolder(top);
		if (folder.exists()) {
			return folder;
		}
		return null;
	}
	
	/**
	 * API
	 * get the documentation model, checking whether it is active
	 * @return the documentation model
	 */
	public DocumentationModel getDocumentationModel()
	{
		DocumentationModel docModel = (DocumentationModel) fExtensionModels.get("Documentation");
		// Activity is re-checked on every fetch; this throws if initModels has not put a
		// documentation model in the map first.
		docModel.checkActive();		//update is necessary
		return docModel;
	}
	
	/**
	 * API
	 * get the symbols that are visible
	 * @return String[] the symbol names
	 */
	public String[] getSymbols()
	{
		// fSymbols is null until the first scan, so the first call here does a full workspace scan
		// and later calls reuse the cached list.
		if (fSymbols == null) {
			updateEnvironment();
		}
		return (String[]) fSymbols.toArray(new String[fSymbols.size()]);
	}
	
	/**
	 * API
	 * update general unspecific items
	 */
	public void updateEnvironment()
	{
		// The override is re-read first so a changed contribution or paclet name is picked up
		// before the roots are walked.
		updatePacletLocationOverride();
		
		String rootDir = getPacletTop();
		
		List fMFiles = new ArrayList();
		fSymbols = new ArrayList();
		fPackageFiles = new ArrayList();
		
		//get the M files collected from the rootDir
		getMFilesFromRoot(fMFiles, rootDir);
		MathematicaProjectModel projModel = MathematicaProjectModelManager.getProjectForIProject(fProject);
		
		for (Iterator iter = fMFiles.iterator(); iter.hasNext(); ) {
			IFile file = (IFile) iter.next();
			MathematicaSourceModel srcModel = projModel.createSourceModelForResource(file, true);
			List packLists = srcModel.getPackage();
			if (packLists.size() > 0) {
				fPackageFiles.add(file);
			}			
			
			for (Iterator packiter = packLists.iterator(); packiter.hasNext(); ) {
				Package pack = (Package) packiter.next();
				pack.setMEnvironment(projModel);
				List syms = pack.getPublicSymbolNames();
				fSymbols.addAll(syms); 
			}			
		}
	}
	
	/**
	 * get the M files collected from the rootDir
	 * @param files
	 * @param rootDir
	 */
	void getMFilesFromRoot(List files, String rootDir)
	{
       MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
        MathematicaResources mResources = manager.getMathematicaResources(fProject);
        IResource[] dirs = mResources.getMathematicaSourceFolders();
        
        for (int i=0; i<dirs.length; i++) {
        	//the project itself is a source folder
        	if (fProject.equals(dirs[i])) {
        		IContainer cont;
        		IPath path = new Path(rootDir);
        		// An empty path or "." means the paclet sits at the project root, so the project
        		// itself is scanned instead of a subfolder.
        		if (!path.isEmpty() && !rootDir.equals(".")) {
        			cont = fProject.getFolder(path);
        		}
        		else {
        			cont = fProject;
        		}
        		// When the project is a source folder, only its top level and a direct child named
        		// Kernel are scanned, unlike separate source folders, which are walked in full.
        		getMFilesLimited(files, cont);
        	}
        	
        	//separate source folders
        	else if (dirs[i] instanceof IFolder) {
        		getMFiles(files, (IFolder) dirs[i]);
        	}
        }
	}
	
	/**
	 * collect the M files at the top level of the container and in its Kernel folder;
	 * used when the project itself is the source folder
	 * @param files
	 * @param cont
	 */
	void getMFilesLimited(List files, IContainer cont)
	{
		try {
			if (cont.exists()) {
				IResource[] members = cont.members();
				for (int i=0; i<members.length; i++) { 		
					if (members[i] instanceof IFile) {
						getMFile(files, (IFile) members[i]);
					}
					else if (members[i] instanceof IFolder && members[i].getName().equals("Kernel")) {
						IResource[] kernMems = ((IFolder) members[i]).members();	//get the kernel folder contents too
						for (int j=0; j<kernMems.length; j++) {
							if (kernMems[j] instanceof IFile) {
								getMFile(files, (IFile) kernMems[j]);
							}
						}
					}
			 	}
			}
		}
		catch(CoreException e) {
			MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * collect the M <code>IFile</code>s of the folder and its subfolders into files
	 * @param files
	 * @param folder
	 */
	void getMFiles(List files, IFolder folder)
	{
		try {
			IResource[] members = folder.members();
			for (int i=0; i<members.length; i++) {
				IResource mem = members[i];
				if (mem instanceof IFolder) {
					// Recurses through every nested folder with no depth limit.
					getMFiles(files, (IFolder) mem);
				}
				else if (mem instanceof IFile) {
					getMFile(files, (IFile) mem);
				}
			}
		}
		catch(CoreException e) {
			MEETPlugin.log(IStatus.INFO, "Error collecting files for Paclet", e);	//I18N
		}
	}
	
	/**
	 * check if the file is a mathematica file and if so, store it if M file
	 * @param files
	 * @param file
	 */
	void getMFile(List files, IFile file)
	{
		IPath name = file.getFullPath();
		String ext = name.getFileExtension();
		// The comparison is case sensitive, so a file ending in .M is not collected.
		if ("m".equals(ext)) {
			files.add(file);
		}
	}
	
	/**
	 * API 
	 * get the paclet project
	 * @return <code>IProject</code>
	 */
	public IProject getProject()
	{
		return fProject;
	}
	
	/**
	 * API
	 * get the resolved folder and list the subfolders of the specified folder
	 * @return <code>List</code> of <code>IFolder</code> objects
	 */
	public List getFolders(String[] paths, IContainer path)
	{
		if (paths == null || paths.length == 0) {
			// A null or empty path array yields an empty list rather than the members of the
			// starting container.
			return Collections.EMPTY_LIST;
		}
		
		for (int i=0; i<paths.length; i++) {
			// Each entry is resolved one level below the previous result, so {"a", "b"} from the
			// project gives folder a/b.
			path = path.getFolder(new Path(paths[i]));
		}
		
		if (!path.exists()) {
			return Collections.EMPTY_LIST;
		}
		
		List res = new ArrayList();
		try {
			IResource[] mems = path.members();
			for (int i=0; i<mems.length; i++) {
				if (mems[i] instanceof IFolder) {
					res.add(mems[i]);
				}
			}
		}
		catch(CoreException e) {
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
			// Read errors are logged and reported as no subfolders, so callers cannot tell a
			// failure from an empty folder.
			return Collections.EMPTY_LIST;
		}
		
		return res;
	}
	
	/**
	 * API
	 * get the list of documentation source files
	 * @return the list
	 */
	public List getDocumentationSourceFiles() 
	{
		return getDocumentationModel().getDocumentationSourceFiles();
	}
		
	/**
	 * API
	 * add the symbol to the paclet public symbols
	 */
	public void addSymbol(String symbolName)
	{
		if (fSymbols == null) {
			updateEnvironment();	//check init
		}
		
		// Duplicates are checked against the public symbols of every collected package, not only
		// the file that would be edited.
		if (fSymbols.contains(symbolName)) {
			PacletMessages.errorDialog("Symbol Page Error", "A symbol with the name, " + symbolName + ", already exists.");
			return;
		}
		
		// Reached only when updateEnvironment found no .m file that declares a package under the
		// current roots, so there is nowhere to insert the usage definition.
		if (fPackageFiles == null || fPackageFiles.size() < 1) {
			PacletMessages.errorDialog("Symbol Page Error", "No application paclet can be found.");
			return;
		}
		
		
		// New symbols always go into the first package of the first file found to hold a package;
		// other package files are never edited here.
		IFile packFile = (IFile) fPackageFiles.get(0);
		MathematicaProjectModel projModel = MathematicaProjectModelManager.getProjectForIProject(fProject);
		MathematicaSourceModel srcModel = projModel.createSourceModelForResource(packFile, true);
		List packages = srcModel.getPackage();
		Package pack = (Package) packages.get(0);
			
		List pubExpr = pack.getPublicExpressions();
		Expression last = null;	//Expression
		if (pubExpr.size() > 0) {
			last = (Expression) pubExpr.get(pubExpr.size() - 1);
		}
		else {
			last = pack.getBeginPackage();
		}

		int[] sourceRange = last.getSourceRange();
		// The inserted text starts one position past the second range value of the last public
		// expression, or of the BeginPackage expression when there is none, so the new usage
		// message lands after that expression.
		int startPos = sourceRange[1] + 1;
		String startUsageDef = "\n\n"+symbolName+"::usage = \""+symbolName+" ";
		
		SourceBuffer buff = srcModel.getSourceBuffer();
		buff.replace(startPos, 0, startUsageDef + " \"");
		
		String contents = buff.get(0, buff.getLength());
		// Uses the platform default charset, so non-ASCII source text may be encoded differently
		// from how the file was read.
		byte[] bytes = contents.getBytes();  	
		InputStream stm = new ByteArrayInputStream(bytes);	   		
		try {
			// FORCE writes even when the file is out of sync with the local file system.
			packFile.setContents(stm, IResource.FORCE, null);
		} 
		catch (CoreException e1) {
			MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
			PacletMessages.errorDialog("Symbol Page Error", "The symbol, " + symbolName + ", could not be added: " + e1.getMessage());
			return;
		}
		
		// Re-scans all roots so fSymbols and fPackageFiles include the symbol just written;
		// without it a second add of the same name would not be refused.
		updateEnvironment();
	}
	
	/**
	 * entry for events that we listen for; 
	 * update the documentation model when relevant resources were added or removed
	 * @param event <code>IResourceChangeEvent</code>
	 */
	public void resourceChanged(IResourceChangeEvent event) 
	{
		// The lists are replaced on every event, so results from an earlier event never leak into
		// this one.
		fDeltaVisitor.initLists();

		IResourceDelta delta = event.getDelta();
		try {
			if (delta != null) {
				delta.accept(fDeltaVisitor);
			}
		} 
		catch (CoreException e) {
			MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
		}
		
		List listAddRemove = fDeltaVisitor.getAddRemoveList();
		// Only additions and removals of .m and .nb files, or of folders and projects, refresh the
		// documentation model; content edits alone do not.
		if (listAddRemove.size() == 0) {
			return;
		}
		
		updateDocumentationModel();		
	}
	
	/**
	 * update the paclet documentation model, if active
	 */
	public void updateDocumentationModel()
	{
		DocumentationModel docModel = getDocumentationModel();
		if (docModel.isActive()) {
			docModel.updateModel();
		}
	}
	
	public void saveFile()
	{
		try {
			String contents = fPacletModel.getModelContents();
			byte[] bytes = contents.getBytes();  	
			InputStream stm = new ByteArrayInputStream(bytes);	   
			fPacletFile.setContents(stm, IResource.FORCE, null);
		}
		catch(CoreException e) {
			MEETPlugin.log(IStatus.ERROR, "Error collecting files for Paclet", e);	//I18N
		}
	}
		
	/**
	 * visitor collecting deltas of .m and .nb files and of non-file resources
	 */
	class DeltaVisitor implements IResourceDeltaVisitor
	{
		List fAddRemoveList;
		List fChangeList;
		
		/**
		 * init internal data structures
		 */
		void initLists()
		{
			fAddRemoveList = new ArrayList();	//List<IResource>
			fChangeList = new ArrayList();	//List<IFile>			
		}
		
		/**
		 * API
		 * resources added or removed
		 * @return List<IResource>
		 */
		List getAddRemoveList()
		{
			return fAddRemoveList;
		}
		
		/**
		 * API
		 * M files that have changed
		 * @return List<IFile>
		 */
		List getChangeList()
		{
			return fChangeList;
		}
		
		/**
		 * implement visitor for delta
		 * @param delta
		 * @return true to descend into the children, false otherwise
		 */
		public boolean visit(IResourceDelta delta) throws CoreException
		{
			IResource res = delta.getResource();
			
			String ext = null;
			if (res instanceof IFile) {
				ext = ((IFile) res).getFileExtension();
				// Files of any other type are skipped, but true is still returned so the walk
				// keeps going.
				if (!"m".equals(ext) && !"nb".equals(ext)) {
					return true;
				}
			}
			
			switch(delta.getKind()) {
				case IResourceDelta.ADDED:
				case IResourceDelta.REMOVED:
					fAddRemoveList.add(res);
					break;
				case IResourceDelta.CHANGED:
					// ext stays null for folders and projects, so only .m files reach the change
					// list; .nb content changes are dropped.
					if ("m".equals(ext)) {
						fChangeList.add(res);
					}
					break;
			}
			return true;
		}
		
	}
}
