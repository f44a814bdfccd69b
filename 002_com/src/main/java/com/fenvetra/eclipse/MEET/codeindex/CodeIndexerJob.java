package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.EventWatcher;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 *  The CodeIndexerJob is a low priority background job designed to build 
 *  and maintain the file index.
 * 
 */
public class CodeIndexerJob extends Job
{
	// List of resources to update in the index
	private List fFileQueue;
	// list of projects corresponding to each resource in above list.
	private List fProjectQueue;
	// Do a complete update of index
	private boolean fFullUpdate;
	// Upon finishing the index run, notify this list of watchers.
	private List fWatchers;
	// if true store information about the indexer run
	private boolean fLogCodeIndexer;
	// if true, store information about each file run with the indexer
	private boolean fLogCodeFileIndexer;
	
	public CodeIndexerJob( )
	{
		super("Mathematica CodeIndexer");

		// set this up as a system job, do not complain to task manager.
		setSystem(true);
		// DECORATE is the lowest job priority, so indexing yields to user-facing and build jobs.
		setPriority(Job.DECORATE);
		
		// first time through is always a full update
		// make sure you include new file on startup, for example.
		
		fFileQueue = new ArrayList();
		fProjectQueue = new ArrayList();
		fFullUpdate = true;
		fWatchers = null;
		
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		boolean loggingEnabled = meetPrefs.getBoolean("com.fenvetra.MEET.ENABLE_CODE_INDEX_LOGGING");
		boolean fileLoggingEnabled = meetPrefs.getBoolean("com.fenvetra.MEET.ENABLE_CODE_INDEXFILE_LOGGING");
		setCodeIndexerLogging(loggingEnabled, fileLoggingEnabled);
	}
	
	/**
	 *  Allow classes to add themselves as watchers, which are informed
	 *  when index runs have finished.
	 * @param watcher
	 */
	public void addWatcher(EventWatcher watcher)
	{
		if (fWatchers == null) fWatchers = new ArrayList();
		fWatchers.add(watcher);
	}

	/**
	 * Set logging for code indexer and per-file indexer
	 * @param indexLogging log each indexer run
	 * @param fileLogging log each indexed file (only if indexLogging is set)
	 */
    public void setCodeIndexerLogging(boolean indexLogging, boolean fileLogging) {
    	fLogCodeIndexer = indexLogging;
    	// File logging only takes effect when run logging is also on; passing (false, true) leaves
    	// both off.
    	fLogCodeFileIndexer = indexLogging && fileLogging;
    }
	
	/**
	 *  Add a project and list of files to the index queue
	 */
	public synchronized void queueFiles(String proj, List files)
	{
		// Files and projects are queued in separate flat lists, so the pairing of a file with its
		// project is not kept; a project name can appear more than once if queued repeatedly.
		fFileQueue.addAll(files);
		fProjectQueue.add(proj);
	}
	
	/**
	 *  Extract all queued up projects (and lists of files) and reset
	 *  the job lists.
	 *  
	 *  Note this must be synchronized as files may be queued while
	 *  the job is running.
	 */
	public synchronized void extractQueueFiles(List copy, List projs)
	{
		// Copy and clear happen under the same lock, so a file queued concurrently lands either in
		// this pass or the next, never lost.
		copy.addAll(fFileQueue);
		projs.addAll(fProjectQueue);
		fFileQueue.clear();
		fProjectQueue.clear();
	}
	
	/**
	 *  If a full update is needed of the index, set the flag.
	 */
	public void queueFullUpdate()
	{
		// Not synchronized; a request arriving while a full pass runs is consumed only if it is
		// set after the flag is cleared at the start of that pass.
		fFullUpdate = true;
	}
	
	/**
	 *  Run a pass of the indexer job.
	 *  
	 *  Starts by extracting the set of resources that have changed since
	 *  its last run. Checks if a full run has been requested. In any case
	 *  proceeds first with a removal stage for the list of files, and then
	 *  an update stage to file into index any information that is later searchable.
	 *   
	 *   @see #checkAllFiles(IndexSearcher, List, IProgressMonitor)
	 *   @see #removeFiles(Collection, IProgressMonitor)
	 *   @see #updateFiles(Collection, IProgressMonitor)
	 */
	protected IStatus run(IProgressMonitor monitor)
	{
		IProgressMonitor progress = monitor;
		// timer for job
		long startTime = System.currentTimeMillis();
		
		List affectedFiles = new ArrayList();
		List affectedProjects = new ArrayList();
		
		extractQueueFiles(affectedFiles, affectedProjects);
		
		boolean log = false;
		
		try
		{
			IndexSearcher searcher = IndexSearcher.getIndexSearcher();
			
			// if index is broken, rebuild.
			if (searcher.isIndexAvailable() == false)
			{
				// An unusable index forces a full rebuild even when only a few files were queued;
				// the queued files are then covered by the workspace scan.
				fFullUpdate = true;
			}

			boolean indexChanged = false;
			
			// run over all resource files
			if (fFullUpdate)
			{
				// The flag is cleared before the scan, so a failed full pass is not retried unless
				// the index is still unavailable next time.
				fFullUpdate = false;
				
				if (progress == null)
				{
					progress = new NullProgressMonitor();
				}
				MEETPlugin.log(IStatus.INFO, "CodeIndexer:" + affectedProjects + " ,  full index, files " + affectedFiles.size(), null);
				log = true;
				indexChanged = checkAllFiles(searcher, affectedProjects, progress);
			}
			// update only given resource files
			else
			{	
				// Small partial passes of one or two files are not logged, to keep routine edits
				// out of the log.
				if (affectedFiles.size() > 2)
				{
					log = true;
					MEETPlugin.log(IStatus.INFO, "CodeIndexer:" + affectedProjects + ",  partial index, files " + affectedFiles.size(), null);
				}
				
				int totalWork = affectedFiles.size();
				
				// Each file counts twice: once for removal and once for reindexing.
				progress.beginTask( "Code Index:" + affectedProjects + " update", totalWork * 2);

				// remove the old entries of the given files from the index
				removeFiles(affectedFiles, progress);
				
				// and index the given files again.
				updateFiles(affectedFiles, progress);
				
				// flag that index changed if any files were updated
				indexChanged = affectedFiles.size() > 0;
			}
			
			// if the index was updated, release any readers so
			// index searchers will see any updates to index.
			
			if (indexChanged)
			{
				// Closing the searcher drops its open readers so later searches reopen the index
				// and see the new entries.
				searcher.close();
			}
			
		}
		catch (CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, "Problem while indexing source files", e);
		}
		
		if (log)
		{
			MEETPlugin.log(IStatus.INFO, "CodeIndexer:" + affectedProjects + ",  finish index pass ", null);
		}
		
		// now update the project model of the first file in the list
		
		Set projects = new HashSet();
		// Only the first file that has a project decides which project model is updated, even when
		// the files span several projects; an empty file list updates no model.
		for (Iterator iter = affectedFiles.iterator(); iter.hasNext();)
		{
			IResource element = (IResource)iter.next();
			IProject project = null;
			if ((project = element.getProject()) != null)
			{
				MathematicaProjectModel mProject = MathematicaProjectModelManager.getProjectForIProject(project);
				projects.add(mProject);
				break;
			}
		}
		for (Iterator iter = projects.iterator(); iter.hasNext();)
		{
			MathematicaProjectModel mProject = (MathematicaProjectModel)iter.next();
			mProject.update(affectedFiles, progress);
		}
		
		// On the full-update path progress is the monitor made non-null above; on the partial path
		// the incoming monitor is used as given.
		progress.done();
		
		// update every watcher, working on a copy of the list.
		if (fWatchers != null)
		{
			// Watchers are notified from a copy, so a watcher that adds another watcher during
			// setFinished cannot disturb the iteration.
			List other = new ArrayList();
			other.addAll(fWatchers);
			for (Iterator iter = other.iterator(); iter.hasNext();)
			{
				EventWatcher watcher = (EventWatcher)iter.next();
				watcher.setFinished();
			}
		}

		long endTime = System.currentTimeMillis();
		return Status.OK_STATUS;
	}

	/**
	 * Collects into filesToIndex every non-linked .m or .wl file under the resources that lies
	 * inside an include base and outside every exclude base. Linked folders are not descended
	 * into.
	 */
	void checkIndexFiles(IResource[] resources, IResource[] baseIncludeResources, IResource[] baseExcludeResources, 
			             HashSet filesToIndex, IndexSearcher searcher) throws CoreException
	{   	
    	// run over each resource for potential files to index.
		for (int i = 0; i < resources.length; i++) {
			IResource resource = resources[i];
			
			if (resource instanceof IFile)
			{
				IFile file = (IFile)resource;
				
				String ext = file.getFileExtension();
								
				// Only interested in files with the .m or .wl extensions
				if (ext != null && (ext.equals("m") || ext.equals("wl")))
				{
					if (file.isLinked() == false && ResourceTools.fileInBase(file, baseIncludeResources) && ! ResourceTools.fileInBase(file, baseExcludeResources))
					{
						filesToIndex.add(file);
					}
				}
			}
			// if resource is a folder, recursively search for .m and .wl files.
			else if (resource instanceof IFolder)
			{
				IFolder folder = (IFolder)resource;
				
				if (folder.isLinked() == false)
				{
					checkIndexFiles(folder.members(), baseIncludeResources, baseExcludeResources, filesToIndex, searcher);
				}
			}
			// convenience, checks project for files to index as well.
			else if (resource instanceof IProject)
			{
				IProject proj = (IProject)resource;
				checkIndexFiles(proj.members(), baseIncludeResources, baseExcludeResources, filesToIndex, searcher);
			}
		}	
	}

	// Check all files in the workspace.
	// See if we need to update the index, remove files, ...
	// returns true if the index was changed, false if not. 

	boolean checkAllFiles(IndexSearcher searcher, List affectedProjects, IProgressMonitor monitor) throws CoreException
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Every project in the workspace is scanned, not only those in affectedProjects; the list
		// is used for progress text only.
		IProject projs[] = workspace.getRoot().getProjects();	
		
		long startTime = System.currentTimeMillis();
		
		HashSet filesToCheck = new HashSet();
		MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();

    	// run over each open project for potential files to index.
		for (int i = 0; i < projs.length; i++) {
			// Closed projects are skipped, so their files drop out of the index in the removal
			// step below.
			if (projs[i].isOpen() == true) {
				MathematicaResources mResources = manager.getMathematicaResources(projs[i]);
				IResource baseIncludeResources[] = mResources.getMathematicaSourceFolders();
				IResource baseExcludeResources[] = mResources.getBaseExcludeResource();
				checkIndexFiles(projs[i].members(), baseIncludeResources, baseExcludeResources, filesToCheck, searcher);
			}
		}
			
		// examine each file, see if the file in the index is the same as the collected file in the resources.
		
		// Files to check is from the resources (potential files). The result of file to index
		// is based on the state of the index, which files need to be updated.
		Set filesToIndex = searcher.filesToIndex(filesToCheck);
		
		// Now get files in index and verify that those files are still in the workbench. If they
		// are not, they will go on the index removal list.
		List dropFiles = getFilesInIndex(searcher);
		// remove files in the index that are still in the workbench, the left over list needs to be removed from index.
		dropFiles = dropFilesPresent(workspace.getRoot(), dropFiles);
		
		// Dropped files cost one unit each; changed files cost two, one to remove and one to
		// reindex.
		monitor.beginTask("Code Index: " + affectedProjects + " check all files", dropFiles.size() + filesToIndex.size()*2);
		
		removeFiles(dropFiles , monitor);
		
		long endTime = System.currentTimeMillis();

		// Stale entries may have been removed above, yet false is returned, so the searcher is not
		// closed for a removal-only pass.
		if (filesToIndex.size() == 0)
		{
			monitor.done();
			return false;
		}

		removeFiles(filesToIndex, monitor);

		updateFiles(filesToIndex, monitor);
			
		monitor.done();

		return true;	
	}

	/**
	 *  Cross match a list of files against the current workspace resources.
	 *  
	 *  If they are there, then remove the file from our list. If not, then we keep
	 *  this file in our list.
	 */
	List dropFilesPresent(IWorkspaceRoot workRoot, List files)
	{
		Iterator iter = files.iterator();
		List filesNotFound = new ArrayList();
		while (iter.hasNext())
		{
			String file = (String)iter.next();
			
			// Index entries are workspace-relative paths, so a null lookup means the resource is
			// gone.
			if (workRoot.findMember(file) == null)
			{
				filesNotFound.add(file);
			}
		}
		return filesNotFound;
	}
	
	/**
	 *  Assemble a list of file names stored in a given index.
	 *  
	 *  Under the hood we are enumerating the terms of the full file name
	 *  field and collecting the file names.
	 */
	List getFilesInIndex(IndexSearcher searcher)
	{
	   	List fileList = new ArrayList();

    	TermEnum terms = null;
    	
    	if (searcher.indexExists() == false)
    	{
    		return fileList;
    	}
	   	
    	try
    	{    		
        	// The enumeration starts at the first term of the full file name field, but may run on
        	// into later fields, hence the field check below.
        	terms = searcher.getTermEnum(new Term("FULLFILENAME_KEY", ""));
        	if (terms == null) return fileList;
        	
        	// only keep the terms of the full file name field
			while (terms.next())
			{
				Term t = terms.term();

				if (t.field().equals("FULLFILENAME_KEY"))
				{
					fileList.add(t.text());
				}
 			}
    	}
    	catch (IOException e)
    	{
    		// return the names collected so far
    	}
    	finally
    	{
    		try
			{
    			if (terms != null) terms.close();
			}
    		catch (IOException e)
			{	
			}
    	}
    	
    	return fileList;
	}
    
    /**
     *  Remove a list of files from the index.
     */
    void removeFiles(Collection files, IProgressMonitor monitor) throws CoreException
    {
    	// An empty collection returns before any IndexUpdater is opened.
    	if (files.size() == 0) return;
    	
    	// update the index with removing any found deleted file.
    	IndexUpdater updater = new IndexUpdater();
    	
    	// Unreachable after a constructor call; kept as written.
    	if (updater == null) return;
    	
 		updater.deleteFiles(files, monitor);
    	
    	updater.close();
    }
    
    /**
     *   Update a collection of files.
     */
    void updateFiles(Collection files, IProgressMonitor monitor) throws CoreException
    {
    	if (files.size() == 0) return;
    	
    	long starttime = 0;
    	if (fLogCodeIndexer) 
    	{
			starttime = System.currentTimeMillis();
    		MEETPlugin.log(IStatus.INFO, "CodeIndex: number of files= " + files.size(), null);
    	}
    	
    	Iterator fileIter = files.iterator();
    	
    	IndexCreator creator = new IndexCreator();
    	
    	// create an index for each file.
    	
		while (fileIter.hasNext())
		{
			Object resource = fileIter.next();
			
			if (resource instanceof IFile )
			{
				IFile file = (IFile)resource;
				// Files deleted after being queued are skipped; their old entries were already
				// removed, so they leave the index.
				if (file.exists())
				{
					// capture time needed for each file parsing
					long starttime2 = 0;
					if (fLogCodeFileIndexer) 
					{ 
						starttime2 = System.currentTimeMillis();
						MEETPlugin.log(IStatus.INFO, "CodeIndex start. File= " + file, null);
					}
					
					long now  = System.currentTimeMillis();
					
					// here we parse and store data about each resource.
					creator.indexFile(file, null);
					
					now = System.currentTimeMillis();
							
					if (fLogCodeFileIndexer) 
					{
						starttime2 = System.currentTimeMillis() - starttime2;
						MEETPlugin.log(IStatus.INFO, "CodeIndex end. Time= " + (double)starttime2/1000.0, null);
					}
					// Progress is counted only for existing files, so a pass with deleted files
					// can finish below its total work.
					monitor.worked(1);
				}
			}
			// Cancelling stops indexing midway; the creator is still closed below, keeping the
			// files indexed so far.
			if (monitor.isCanceled()) break;
        }
		
		if (fLogCodeIndexer) 
		{
			starttime = System.currentTimeMillis() - starttime;
    		MEETPlugin.log(IStatus.INFO, "CodeIndex: time= " + (double)starttime/1000.0, null);
    	}
		
		creator.close();
    }
    

	public void cleanIndex()
	{
		boolean dodelete = true;
		File dir = new File(IndexUtilities.getIndexLocation());
		// Only a directory named DefinitionFileIndex is deleted, guarding against wiping another
		// location.
		if (dir.getName().equals("DefinitionFileIndex") == false)
		{
			dodelete = false;
		}
		if (dodelete && dir.isDirectory())
		{
			// Only direct children are deleted; a nested subdirectory that is not empty keeps the
			// parent directory from being removed.
			File children[] = dir.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				File dummy = children[i];
				dummy.delete();
			}
		}
		if (dodelete) dir.delete();
	}
	
	/**
	 *  Take a list of files and return only the ones that are used for the index.
	 */
	public List filterIndexFiles(IProject proj, List files)
	{
		MathematicaResources mResources = MathematicaResourcesManager.getManager().getMathematicaResources(proj);
		IResource baseIncludeResources[] = mResources.getMathematicaSourceFolders();
		IResource baseExcludeResources[] = mResources.getBaseExcludeResource();
		
		List indexFiles = new ArrayList();
		
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			Object obj = iter.next();
			
			if (obj instanceof IFile)
			{
				IFile file = (IFile)obj;
			
				String ext = file.getFileExtension();
							
				// Only interested in files with the .m or .wl extension
				if (ext != null && (ext.equals("m") || ext.equals("wl")))
				{
					if (file.isLinked() == false && ResourceTools.fileInBase(file, baseIncludeResources) && ! ResourceTools.fileInBase(file, baseExcludeResources))
					{
						indexFiles.add(file);
					}
				}
			}
			else
			{
				MEETPlugin.log(IStatus.ERROR, "Non-file found for index: " + obj, null);
			}
		}
		
		return indexFiles;
	}

	
}
