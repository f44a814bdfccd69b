package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.InterpreterLink;
import com.fenvetra.eclipse.MEET.launch.InterpreterLinkArguments;
import com.fenvetra.eclipse.MEET.launch.KernelLaunchException;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStep;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * This is the one and only debug target.
 * It will be used for all computations within a project
 * It have several threads to represent the various threads
 * of the kernel (multiple invocations of the kernel)
 * 
 * The class represent a kernel process and all its threads
 *
 */
public class MscrapbookDebugTarget implements IDebugTarget, IStep
	{
	private ILaunch launch_;
	private String launchname_;
	private InvocationIThread mainThread;
	private InvocationThreadTable threadTable;
	private String project_;
	HashSet breakpointSet; // in-memory breakpoint storage
	double kernelVersion;


	MessageConsoleStream	msgStream_;
	MathematicaBreakpointHandler bpHandler;
	
	// The "Workspace" file is the file in the work space.
	// The "Kernel" file is the name the kernel uses.
	// The "Raw" file is the kernel name with no canonicalization.
	Map fKernelCanonToRawMap;					// From canon name to raw name.
	Map fKernelToWorkspaceFileMap;		// From kernel file name to workspace file name.
	Map fWorkspaceToKernelFileMap;		// From workspace file name to canon file name.
	List fSourceLocationRoots;			// List of locations for resolving relative work space file names.
	
	public MscrapbookDebugTarget(ILaunch launch, String project, String launchname, String [] sourceFiles, InterpreterLink link, MessageConsoleStream msgStream, Collection toLoad)
		{
		launch_ = launch;
		launchname_ = launchname;
		project_ = project;
		
		mainThread = new InvocationIThread(this, "WolframKernel-0", link);
		threadTable = new InvocationThreadTable();
		// The main thread is stored under the fixed key "MainThread"; attached kernels are stored
		// under their own kernel IDs, so a table size of 1 means only the main kernel is present.
		threadTable.put("MainThread", mainThread);
		
		breakpointSet = new HashSet();

		setUpFileMaps(project);
		msgStream_ = msgStream;
		kernelVersion = link.getKernelVersion();
		
		Iterator fileIter = toLoad.iterator();
		while (fileIter.hasNext())
			{
			String name = (String)fileIter.next();
			// Resolving each file fills fKernelToWorkspaceFileMap and fWorkspaceToKernelFileMap
			// ahead of time; the return value is not needed here.
			toWorkspaceFilename(name);  // call for side effects  
			}
		
		bpHandler = new MathematicaBreakpointHandler(this);
		
		return;
		
		}
	
	/**
	 * Sets up additional initializations for the main thread
	 * once the breakpoint manager is setup
	 *
	 */
	public void initializeMainThread()
		{
		initializeThread(mainThread);

		return;
		}
	
	void initializeThread(InvocationIThread thread)
		{
		// The callback handler is installed before any breakpoints are sent, so the kernel has a
		// handler to report breaks to.
		thread.evaluateSendObject("MEET`SetCallbackHandler", bpHandler);
		
		setBreakpointsInProject(thread);
		
		// Breaking is switched on after the code and symbol breakpoints have been sent.
		thread.evaluateVoidAtomic("RuntimeTools`BreakEnable = True;"); // always true now
		
		IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = bm.getBreakpoints();
		
		//now check for any message breakpoints
		for (int i = 0; i < breakpoints.length; i++) 
			{
			if (breakpoints[i] instanceof MathematicaMessageBreakpoint) 
				{
				try
					{
					if (breakpoints[i].isEnabled()) 
						{
						// One enabled message breakpoint is enough to switch message breaking on;
						// it is sent once for each such breakpoint.
						breakpointSet.add(breakpoints[i]);
						thread.evaluateVoidAtomic("MEET`SetMessageBreakpoint[ True]"); // always true now
						}
					}
				catch (CoreException e)
					{
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR,e.getMessage(),e));
					}
				}
			}
		
		IPreferenceStore meetPrefs =  MEETPlugin.getDefault().getPreferenceStore();
				
		if(meetPrefs.getBoolean("com.fenvetra.eclipse.rundebug.enable.asserts"))
			{
			thread.evaluateVoidAtomic("MEET`SetAssertBreakpoints[\"Assertions\", True]");
			}
		
		if(meetPrefs.getBoolean("com.fenvetra.eclipse.rundebug.enable.system.asserts"))
			{
			thread.evaluateVoidAtomic("MEET`SetAssertBreakpoints[\"SystemAssertions\", True]");
			}
		}
	
	public InvocationIThread getInvocationIThread(String KernelID)
		{
		// A null or unknown kernel ID falls back to the main thread, so callers always get a
		// thread.
		if(KernelID == null)
			{
			return mainThread;
			}
		
		InvocationIThread thread = threadTable.get(KernelID);
		if (thread == null)
			{
			return mainThread;
			}
		else
			{
			return thread;
			}
		}

	public IProcess getProcess() 
		{
		return null;
		}

	public IThread[] getThreads() throws DebugException 
		{
		return threadTable.getThreads();
		}

	public boolean hasThreads() throws DebugException 
		{
		// Always true, since the main thread is present from construction onward.
		return true;
		}
	
	//just need to give it a 'Kernel Name'
	public String getName() throws DebugException 
		{
		return launchname_;
		}
	
	public boolean supportsBreakpoint(IBreakpoint breakpoint) 
		{
		if (breakpoint instanceof MathematicaBreakPoint)
			{
			return true;
			}
		return false;
		}
	
	public String getModelIdentifier() 
		{
		return "com.fenvetra.eclipse.MEET";
		}

	public IDebugTarget getDebugTarget() 
		{
		return this;
		}

	public ILaunch getLaunch() 
		{
		return launch_;
		}

	
	public boolean canTerminate() 
		{
		return mainThread.canTerminate();
		}

	public boolean isTerminated() 
		{
		return mainThread.isTerminated();
		}
	
	public void terminate() throws DebugException 
		{
		// When kernels are attached the loop terminates every thread, and the main thread is among
		// them; with one kernel only the main thread is terminated.
		if(threadTable.size() != 1)
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				array[i].terminate();
				}
			}
		else
			{
			mainThread.terminate();
			}
		}

	public boolean canResume() 
		{
		if(threadTable.size() == 1)
			{
			return mainThread.canResume();
			}
		else
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				if(array[i].canResume())
					return true;
				}
			return false;
			}
		}

	public boolean canSuspend() 
		{
		if(threadTable.size() == 1)
			{
			return mainThread.canSuspend();
			}
		else
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				if(array[i].canSuspend())
					return true;
				}
			return false;
			}
		}

	public boolean isSuspended() 
		{
		if(threadTable.size() == 1)
			{
			return mainThread.isSuspended();
			}
		else
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				// With several kernels the target counts as suspended only when every thread is
				// suspended, while canResume and canSuspend need just one thread.
				if(!array[i].isSuspended())
					return false;
				}
			return true;
			}
		}

	public void resume() throws DebugException 
		{
		if(threadTable.size() != 1)
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				array[i].resume();
				}
			}
		else
			{
			mainThread.resume();
			}
		}

	public void suspend() throws DebugException 
		{
		if(threadTable.size() != 1)
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				array[i].suspend();
				}
			}
		else
			{
			mainThread.suspend();
			}
		}

	
	public void abortComputation() throws DebugException 
		{
		if(threadTable.size() != 1)
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				InvocationIThread thread = (InvocationIThread)array[i];
				thread.abortComputation();
				}
			}
		else
			{
			mainThread.abortComputation();
			}
		
		}
	

	//----------------------------------------------------------------
	// breakpoint changes
	
	
	public void breakpointAdded(IBreakpoint breakpoint) 
		{
		if (isTerminated())
			{
			return;
			}
		IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
		boolean managerEnabled = bm.isEnabled();
		
		try
			{
			// Disabled breakpoints, or any breakpoint while the manager is disabled, are not
			// stored and not sent to the kernel.
			if (!managerEnabled || !breakpoint.isEnabled()) 
				return;
			if (breakpoint instanceof MathematicaBreakPoint)
				{
				MathematicaBreakPoint mbp = (MathematicaBreakPoint)breakpoint;
				// Refresh the marker data before reading filenameData and lineCountData, since the
				// marker may not hold the current values yet.
				mbp.updateData(); // mbp will have the correct values not filed on disk yet
				breakpointSet.add(mbp);

				codeBreakpointChange(mbp.filenameData, mbp.lineCountData, true);
				}
			else if (breakpoint instanceof MathematicaMessageBreakpoint)
				{
				BaseMathematicaBreakpoint mbp = (BaseMathematicaBreakpoint)breakpoint;
				breakpointSet.add(mbp);
				evaluateOnThreads("MEET`SetMessageBreakpoint[ True]"); // always true now
				}
			else if (breakpoint instanceof MathematicaSymbolBreakpoint)
				{
				MathematicaSymbolBreakpoint mbp = (MathematicaSymbolBreakpoint)breakpoint;
				String symbol = mbp.getSymbol();
				// A symbol breakpoint without a symbol is ignored. Otherwise the whole watch list
				// is rebuilt from breakpointSet and sent, so the kernel always receives the full
				// set.
				if(symbol != null)
					{
					breakpointSet.add(mbp);
					String cmd = createSymbolBreakpointsCommand();
					evaluateOnThreads(cmd);
					}
				}
			}
		catch (CoreException e)
			{
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR,e.getMessage(),e));
			}
		}
	
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) 
		{
		if (isTerminated())
			{
			return;
			}
		
		if (breakpoint instanceof MathematicaBreakPoint)
			{
			MathematicaBreakPoint mbp = (MathematicaBreakPoint)breakpoint;
			// The kernel breakpoint is cleared with the refreshed file and line, and the same
			// object is then dropped from breakpointSet.
			mbp.updateData(); // needed since we use its own data
									// for removal. It could have changed
			
			codeBreakpointChange(mbp.filenameData, mbp.lineCountData, false);
			breakpointSet.remove(mbp); // use data of this object to remove
			}
		else if (breakpoint instanceof MathematicaMessageBreakpoint)
			{
			BaseMathematicaBreakpoint mbp = (BaseMathematicaBreakpoint)breakpoint;
			breakpointSet.remove(mbp);
			boolean anyLeft = false;
			Iterator iter = breakpointSet.iterator();
			while (iter.hasNext())
				{
				if (iter.next() instanceof MathematicaMessageBreakpoint)
					anyLeft = true;
				}
			if (!anyLeft)
				evaluateOnThreads("MEET`SetMessageBreakpoint[ False]");
			}
		else if (breakpoint instanceof MathematicaSymbolBreakpoint)
			{
			MathematicaSymbolBreakpoint mbp = (MathematicaSymbolBreakpoint)breakpoint;
			String symbol = mbp.getSymbol();
			if(symbol != null)
				{
				breakpointSet.remove(mbp);
				String cmd = createSymbolBreakpointsCommand();
				
				evaluateOnThreads(cmd);
				}
			}
		}
	
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) 
		{
		if (isTerminated())
			{
			return;
			}
		
		IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
		boolean managerEnabled= bm.isEnabled();

		if (breakpoint instanceof MathematicaBreakPoint)
		{
			// Done to handle changing filenames Treat as remove and an add!
			breakpointRemoved(breakpoint,null); 
			if(managerEnabled)
				breakpointAdded(breakpoint);
			}
		else if(breakpoint instanceof MathematicaMessageBreakpoint || breakpoint instanceof MathematicaSymbolBreakpoint)
			{
			try {
				if (managerEnabled &&breakpoint.isEnabled())
					breakpointAdded(breakpoint);
				else
					breakpointRemoved(breakpoint,null);
				} 
			catch (CoreException e) {}
			}
		}

	public void codeBreakpointChange(String filename, int line, boolean setQ)
		{
		codeBreakpointChange(null, filename, line, setQ);
		}
	
	
	void codeBreakpointChange(InvocationIThread thread, String filename, int line, boolean setQ)
		{
		if(filename == null)
			return;
		// An empty suffix sets the breakpoint and ", False" clears it. For example, raw name foo.m
		// at line 12 gives MEET`UpdateBreakpoint[ "foo.m", 12] to set it, or the same call ending
		// in ", 12, False]" to clear it.
		String setStr = (setQ ? "" : ", False");

		// incoming filename is in workspace file form.
		//  Convert to kernel needs {canon, raw}
		String kernelName = fromWorkspaceFilename(filename);
	
		// If no source root contains the workspace name, it is sent to the kernel unchanged.
		if (kernelName == null)
			kernelName = filename;
		
		// Convert to raw for sending to the kernel
		String rawName = (String)fKernelCanonToRawMap.get(kernelName);
		// Use the raw kernel spelling when setCanonToRawMap has recorded one, and otherwise the
		// canonical name.
		if (rawName == null)
			rawName = kernelName;
		
		String arg = "MEET`UpdateBreakpoint[ " + MathematicaDebug.toMathematicaInput(rawName) + ", " + line  + setStr+ "]";
		// A null thread broadcasts to all live kernels; a given thread is used while that one
		// kernel is being initialized.
		if(thread == null)
			evaluateOnThreads(arg);
		else
			thread.evaluateVoidAtomic(arg);
		}
	
	public boolean canDisconnect() 
	{
	return false;
	}

	public void disconnect() throws DebugException 
		{
		return;
		}

	public boolean isDisconnected() 
		{
		return false;
		}
	
	public boolean supportsStorageRetrieval() 
		{
		return false;
		}
	
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException 
		{
		throw new DebugException(new MathematicaStatus(IStatus.CANCEL,"No Memory Block Supported."));
		}
	

	public Object getAdapter(Class adapter) 
		{
		return Platform.getAdapterManager().getAdapter(this, adapter);
		}

	public String getProject() 
		{
		return project_;
		}

	//----------------------------------------------------------------
	// Utility operations
	
	private void evaluateOnThreads(String expr)
		{
		if(threadTable.size() != 1)
			{
			IThread[] array = threadTable.getThreads();
			for (int i = 0; i < array.length; i++)
				{
				InvocationIThread thread = (InvocationIThread)array[i];
				if(!thread.isTerminated())
					thread.evaluateVoidAtomic(expr);
				}
			}
		else
			{
			mainThread.evaluateVoidAtomic(expr);
			}
		return;
		}
	
	//----------------------------------------------------------------
	//
	//  IStep and Stepping, delegated to the main thread
	//
	
	public boolean canStepInto()
		{
		return mainThread.canStepInto();
		}
	
	public boolean canStepOver()
		{
		return mainThread.canStepOver();
		}
	
	public boolean canStepReturn()
		{
		return mainThread.canStepReturn();
		}
	
	public boolean isStepping()
		{
		return mainThread.isStepping();
		}
	
	public void stepInto() throws DebugException
		{
		mainThread.stepInto();
		}
	public void stepOver() throws DebugException
		{
		mainThread.stepOver();
		}
	public void stepReturn() throws DebugException
		{
		mainThread.stepReturn();
		}
	
	 public IBreakpoint[] getBreakpoints(InvocationIThread thread)
		    {
		    	// All stored breakpoints are returned whatever the thread, because every kernel
		    	// shares one breakpoint set.
		    	return (IBreakpoint[])breakpointSet.toArray(new IBreakpoint[breakpointSet.size()]);
	    	}

	 
	//----------------------------------------------------------------
	// File and file utility maps
	
	 // The file name passed in is a Eclipse Workspace Location (relative to the workspace)
	 // of the form 
	 // /ProjectName/src/foo.m
	 // or 
	 // /ProjectName/src/subfolder/foo.m
	 //
	 // The  source folder name is not used.
	 //
	 // The rest of the name must be unique within the workspace
	 //
	 void setUpFileMaps(String projectName)
		{
		IWorkspace w = ResourcesPlugin.getWorkspace();
		IProject project = w.getRoot().getProject(projectName);
		
		fKernelCanonToRawMap = new HashMap();
		fKernelToWorkspaceFileMap = new HashMap();
		fWorkspaceToKernelFileMap = new HashMap();
		fSourceLocationRoots = new ArrayList();
		 
		MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
		addSourceLocationRoots(project, manager);
		
		try {
			// Source folders of existing referenced projects are searched after the launch
			// project's own folders, in list order, and the first root that matches wins.
			IProject[] projRefs = project.getReferencedProjects();
			for (int i = 0; i < projRefs.length; i++)
				{
				if (projRefs[i].exists())
					{
					addSourceLocationRoots(projRefs[i], manager);
					}
				}
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		}
	
	void addSourceLocationRoots(IProject project, MathematicaResourcesManager manager)
		{
		MathematicaResources mRes = manager.getMathematicaResources(project);
		IResource[] srcFolders = mRes.getMathematicaSourceFolders();
		for (int i = 0; i < srcFolders.length; i++)
			{
			// Only containers can act as roots; any other resource is logged and skipped.
			if (srcFolders[i] instanceof IContainer)
				{
				fSourceLocationRoots.add(srcFolders[i]);
				}
			else
				{
				MEETPlugin.log(IStatus.ERROR, "Illegal source folder: " + srcFolders[i], null);
				}
			}
		}
	
	// Useful for adding raw maps.
	void setCanonToRawMap(String canonName, String rawName)
		{
		fKernelCanonToRawMap.put(canonName, rawName);
		}
	
	
	// Convert a workspace file name to the kernel name by removing the
	// path of the source folder that contains it.
	//
	// Returns null if it cannot be done
	String fromWorkspaceFilename(String workspaceName)
		{
		// Return the cached kernel name when this workspace name has been resolved before.
		String file = (String)fWorkspaceToKernelFileMap.get(workspaceName);
		if (file != null)
			{
			return file;
			}
		
		IPath workPath = new Path(workspaceName);
		
		for (int i = 0; i < fSourceLocationRoots.size(); i++)
			{
			IContainer srcRoot = (IContainer)fSourceLocationRoots.get(i);
			IPath srcPath = srcRoot.getFullPath();
			if (srcPath.isPrefixOf(workPath))
				{
				int rootLen = srcPath.segmentCount();
				// For a source root /Proj/src and the workspace name /Proj/src/sub/foo.m, two
				// segments are removed, which gives the kernel name sub/foo.m.
				String kernelName = workPath.removeFirstSegments(rootLen).toString();
				
				// Found a kernel name
				fKernelToWorkspaceFileMap.put(kernelName, workspaceName);
				fWorkspaceToKernelFileMap.put(workspaceName, kernelName);
				return kernelName;
				}
			}
		
		return null;
		}
	
	// The kernelName is a name that the kernel sent back.  It is either absolute or relative.
	// Try some reasonable combinations to resolve the name.
	
	String toWorkspaceFilename(String kernelName)
		{
		String res = toWorkspaceFilename1(kernelName, kernelName);
		
		if (res != null)
			return res;
		else
			{
			// Try again with the file inside a folder named after the file
			// without its extension
			
			IPath path = new Path(kernelName);
			String lastSeg = path.lastSegment();
			path = path.removeFileExtension();  // remove extension
			path = path.append(lastSeg);
			return toWorkspaceFilename1(kernelName, path.toString());
			}
		}
	
	// The following code just does file name manipulation.  On entry, the filename is the 
	// original name.  Returns null if there is nothing to be done.  If the qualified filename
	// cannot be found from the original, it tries the testname.

	String toWorkspaceFilename1(String kernelName, String testName)
		{
		String file = (String)fKernelToWorkspaceFileMap.get(kernelName);
		if (file != null)
			{
			return file;
			}

		for (int i = 0; i < fSourceLocationRoots.size(); i++)
			{
			IContainer srcRoot = (IContainer)fSourceLocationRoots.get(i);
			
			String path = srcRoot.getLocation().toOSString();
			// A position of 0 means the kernel name begins with this root's OS location. The +1
			// also strips the separator, so /ws/Proj/src/foo.m under /ws/Proj/src becomes foo.m.
			int pos = kernelName.lastIndexOf(path);
			
			String filename = testName;
			if (pos == 0)
				{ 
				// simple check for an absolute
				// It is absolute so take off the first path element
				filename = kernelName.substring(path.length()+1); // remove the prefix
				}
			
			IResource ifile = srcRoot.findMember(filename);
			
			if (ifile != null && ifile.exists() && ifile.getType() == IResource.FILE)
				{
				String workspaceName = ifile.getFullPath().toString();
				// The cache key is the kernel name as received, not testName, so the folder-based
				// fallback is remembered under the name the kernel uses.
				fKernelToWorkspaceFileMap.put(kernelName, workspaceName);
				fWorkspaceToKernelFileMap.put(workspaceName, kernelName);
				return workspaceName;
				}
			}
		
		return null;
		}
	
	public IFile getWorkspaceIFile(String kernelName)
		{
		IWorkspace w = ResourcesPlugin.getWorkspace();
		String name = toWorkspaceFilename(kernelName);
		if (name == null)
			{
			// An unresolved kernel name is used as a workspace path as it stands.
			name = kernelName;
			}
		IFile file = w.getRoot().getFile(new Path(name));
		return file;
		}
	
	//----------------------------------------------------------------
	// Set breakpoints in kernel
	//
	
    // Simple routine that iterates over all the breakpoints
    // and reestablishes them in the Kernel
    //
	void setBreakpointsInProject(InvocationIThread thread) 
	    {
	    	IWorkspace w  = ResourcesPlugin.getWorkspace();
	        IProject project = w.getRoot().getProject(project_);
	
	    IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
	    IBreakpoint[] bps = bm.getBreakpoints("com.fenvetra.eclipse.MEET");
	    List symbolBreakpointsSymbols = new ArrayList();
	 
	    for (int i = 0; i < bps.length; i++) 
		    {
	    	try {
				if(bps[i] instanceof MathematicaBreakPoint && bps[i].isEnabled())
					{
					MathematicaBreakPoint currBP = (MathematicaBreakPoint)bps[i];
					currBP.updateData(); // update from its file
					
					String filename = currBP.filenameData;
					// Breakpoints with an empty file name are skipped. Other file names are
					// resolved as full workspace paths and must exist there.
					if(filename.equals(""))
						continue;
					
					// set codeBPs
					IFile res = w.getRoot().getFile(new Path(filename));
					if (res.exists())
						{  // current check for exists
						 // may not be what you want
						codeBreakpointChange(thread, filename, currBP.lineCountData, true);
						}
					}
				if(bps[i] instanceof MathematicaSymbolBreakpoint && bps[i].isEnabled())
					{
					MathematicaSymbolBreakpoint currBP = (MathematicaSymbolBreakpoint)bps[i];
					String symbol = currBP.getSymbol();
					if(currBP.getSymbol() != null)
						{
						symbolBreakpointsSymbols.add(symbol);
						breakpointSet.add(currBP);
						}
					}
			} catch (CoreException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		    }
	    
	    // Use top level for symbol breakpoints
	    String cmd = createSymbolBreakpointsCommand();	    
	    // The symbol command is built from breakpointSet.
	    if(thread == null)     
	    	evaluateOnThreads(cmd);
	    else    	
	    	thread.evaluateVoidAtomic(cmd);
	    return;
	}
		
	
	private String createSymbolBreakpointsCommand()
	    {
	    StringBuffer symStr = new StringBuffer();
	    boolean hasElem = false;
	    Iterator iter = breakpointSet.iterator();
	    while (iter.hasNext())
	    	{
	    	Object currBP = iter.next();
	    	if (currBP instanceof MathematicaSymbolBreakpoint)
	    		{
	    		MathematicaSymbolBreakpoint currSymbolMBP = (MathematicaSymbolBreakpoint)currBP;
		
	    		String symbol = currSymbolMBP.getSymbol();
	    		if  (symbol != null)
	    			{
	    			if(hasElem)
	    				symStr.append(",");
	    			hasElem = true;
	    			symStr.append(symbol);
	    			}
	    		}
	    	}
	    // For symbols f and g this gives RuntimeTools`SetWatchBreaks[{},{},{f,g}]; with none it
	    // sends an empty list, which leaves no symbol watches.
	    String cmd = "RuntimeTools`SetWatchBreaks[{},{},{" + symStr.toString() + "}] ";
	    return cmd;
	    }

	//-------------------------------------------------
	// Linked kernels
	
	/**
	 * This handles the creations of threads for attached kernels
	 */

	public void attachKernel(final String kernelID, final String kernelName, String linkArgs, String listenProtocol, boolean createLinkonWB) 
		{
		InterpreterLinkArguments args;
		InterpreterLink link;
		try
			{
			args = new InterpreterLinkArguments(linkArgs, listenProtocol, false, true);
			args.setCreateLinksInWB(createLinkonWB);
			link = InterpreterLink.createInterpreterLink(args, msgStream_, null, null);
			}
		catch (KernelLaunchException e)
			{
			MEETDialogs.errorDialog("Launch Error", e.getMessage(), msgStream_);
			return;
			}
		
		// The main thread is told that several links are in use before the new kernel's thread is
		// created.
		mainThread.setMultiLink();
		
		final InvocationIThread newThread = new InvocationIThread(this, kernelName, link); 
		// The thread is registered before initialization, so broadcasts made from now on also
		// reach this kernel.
		threadTable.put(kernelID,newThread);
		
		link.evaluateVoidAtomic("MEET`SetupIDE[ True];");
		initializeThread(newThread);
		
		// The job watches the link and removes the thread from the table when the kernel's reader
		// ends.
		final AttachedJob job = new AttachedJob(link, kernelID, newThread);
		job.schedule();
		
		// fire the create event that signifies the new thread has been connected to
        DebugEvent	event = new DebugEvent(newThread, DebugEvent.CREATE);
        DebugPlugin manager = DebugPlugin.getDefault();
        if (manager != null)
        	{
	        manager.fireDebugEventSet(new DebugEvent[] {event});
        	}
		}
	
	
	class AttachedJob extends Job
		{
		InterpreterLink fLink;
		InvocationIThread fThread;
		String fKernelID;
		
		public AttachedJob(InterpreterLink link, String kernelID, InvocationIThread newThread) 
			{
			super("Wolfram Attached Job");
			fLink = link;
			fThread = newThread;
			fKernelID = kernelID;
			}
		
		public IStatus run(IProgressMonitor monitor) 
			{
			boolean runningFlag = true;
			// The loop keeps waiting while waitForReaderToDie returns true, and ends early when
			// the job is cancelled. Either way the thread is then terminated and unregistered.
			while(runningFlag && fLink.waitForReaderToDie(100))
				{
				if(monitor.isCanceled())
					{
					runningFlag = false;
					}
				}
			try
				{
				fThread.terminate();
				threadTable.remove(fKernelID);
	
				DebugEvent	event = new DebugEvent(fThread, DebugEvent.TERMINATE);
				DebugPlugin manager = DebugPlugin.getDefault();
				if (manager != null)
					{
					manager.fireDebugEventSet(new DebugEvent[] {event});
					}
				}
			catch (DebugException e)
				{
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR,e.getMessage(),e));
				}
			return Status.OK_STATUS;
			}
		}
	
	
	/**
	 * Access is synchronized because AttachedJob removes entries on a job thread while the debug
	 * UI reads the table.
	 */
	class InvocationThreadTable
		{
		Hashtable fTable = new Hashtable();
		
		synchronized void put(String id, InvocationIThread thread)
			{
			fTable.put(id, thread);
			}
		
		synchronized InvocationIThread get(String id)
			{
			return (InvocationIThread)fTable.get(id);
			}
		
		synchronized IThread[] getThreads()
			{
			// Could sort the values in order of the keys if needed
			return (IThread[])fTable.values().toArray(new IThread[fTable.size()]);
			}

		synchronized int size()
			{
			return fTable.size();
			}

		synchronized InvocationIThread remove(String id)
			{
			return (InvocationIThread)fTable.remove(id);
			}
		}
	
	/**
	 * This method gets the kernel version
	 *
	 */
	public double getKernelVersion() 
	{
		return kernelVersion;
	}


	}
