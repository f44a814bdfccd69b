/*
 * Receives kernel-side debug callbacks for a MscrapbookDebugTarget. Message and code breakpoint
 * hits become suspended invocation threads carrying stack frames. File breakpoint queries are
 * answered from the workspace breakpoint manager, and source-location requests open an editor and
 * reveal the line on the UI thread. A breakpoint hit looks up the thread by kernel ID, reverses
 * the received frame order and calls breakNow. File queries first record the canonical-to-raw name
 * mapping in the target and map the canonical name to a workspace path; a missing path or a
 * disabled manager yields nothing.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.ResourceMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class MathematicaBreakpointHandler {
  private MscrapbookDebugTarget debugTarget_;

	public MathematicaBreakpointHandler(MscrapbookDebugTarget debugTarget) {
		debugTarget_ = debugTarget;
	}

	public void handleMessageBreakpoint(String KernelID, Object[] stack, String[] msgArgs, boolean useDialog) {
  	
    // Verify that we should actually be breaking. Look in breakpoint manager to see if this message has
    // an active breakpoint, and if so, then launch this breakpoint.
    boolean active = true;
    // The first message argument is taken as the message name, so an empty msgArgs array throws
    // here.
    String currMessage = msgArgs[0];
    
    try {
      active = MathematicaMessageBreakpoint.isMessageBreakpointSetAndActiveForMessage(ResourcesPlugin.getWorkspace().getRoot(), currMessage);
    } catch (CoreException e) {
      MEETPlugin.getDefault().getLog()
          .log(new MathematicaStatus(IStatus.WARNING, e.getMessage(), e));
    }
    
    // If the lookup throws, a warning is logged and active stays true, so the break still happens.
    if (active)
    	this.handleBreakpoint(KernelID, stack, useDialog);
  }

	public void handleBreakpoint(String KernelID, Object[] stack, boolean useDialog) {

		MathematicaStackFrame[] frames = new MathematicaStackFrame[stack.length];
		InvocationIThread thread = debugTarget_.getInvocationIThread(KernelID);

		// This is checked before any frame is touched, so a blocked link leaves the received
		// frames unchanged and nothing suspends.
		if (thread.getBlockBreakpoints())
		  return;
		    
		for (int i = 0; i < stack.length; i++) {
			MathematicaStackFrame tempFrame = (MathematicaStackFrame) stack[i];
			tempFrame.setThread(thread);
			tempFrame.setDebugTarget(debugTarget_);
			// The order is reversed. With three frames, stack[0] goes to frames[2] and stack[2] to
			// frames[0], so the last received frame becomes the top frame.
			frames[stack.length - (i + 1)] = tempFrame;
		}

		// For non-dialog breaks this call blocks the calling thread until resume or a step.
		thread.breakNow(frames, useDialog);
	}

	/**
   * Sends the enabled breakpoints of the given file to the debug target and re-adds symbol breakpoints.
   * 
   * @param KernelID
   * @param fileRaw
   * @param fileCanon
   */
  public void resetFileBreakpoints(String KernelID, String fileRaw, String fileCanon) {
		  
    IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
    boolean managerEnabled = bm.isEnabled(); 
    IBreakpoint[] bps = bm.getBreakpoints("com.fenvetra.eclipse.MEET");
    
    // Recorded before the early return, so the mapping exists even when no breakpoints are sent.
    debugTarget_.setCanonToRawMap(fileCanon, fileRaw);
		String workspaceRelative = debugTarget_.toWorkspaceFilename(fileCanon);
		
    if ((workspaceRelative == null) || (!managerEnabled))
      return;


    MathematicaBreakPoint currBP;
    for (int i = 0; i < bps.length; i++) {
      try {
        // Only enabled line breakpoints are matched against the file. Symbol breakpoints are
        // re-added whatever their file or enabled state.
        if (bps[i] instanceof MathematicaBreakPoint && bps[i].isEnabled()) {
          currBP = (MathematicaBreakPoint) bps[i];
          // Refreshes filenameData and lineCountData from the marker; if the marker has no file
          // name, the fields keep their earlier values.
          currBP.updateData();
          
          String filename = currBP.filenameData;
          if ((!filename.equals("")) && filename.equals (workspaceRelative)) {
            // For each breakpoint in this file, sends the file and the marker's line with the flag
            // true.
            debugTarget_.codeBreakpointChange(workspaceRelative, currBP.lineCountData, true);
          }
        } else if (bps[i] instanceof MathematicaSymbolBreakpoint) {
        	debugTarget_.breakpointAdded(bps[i]);
        }
      } catch (CoreException e) {
        MEETPlugin.getDefault().getLog()
            .log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
      }
    }
  }
  
  /**
   * Returns the line numbers of the enabled breakpoints in the given file.
   * 
   * @param KernelID
   * @param fileRaw
   * @param fileCanon
   * @return the breakpoint line numbers
   */
  public int[] getFileBreakpoints(String KernelID, String fileRaw, String fileCanon) {
      
    IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
    boolean managerEnabled = bm.isEnabled(); 
    IBreakpoint[] bps = bm.getBreakpoints("com.fenvetra.eclipse.MEET");
    
    debugTarget_.setCanonToRawMap(fileCanon, fileRaw);
    String workspaceRelative = debugTarget_.toWorkspaceFilename(fileCanon);

    List bpList = new ArrayList();
    
    if ((workspaceRelative == null) || (!managerEnabled))
      return new int[0];

    MathematicaBreakPoint currBP;
    for (int i = 0; i < bps.length; i++) {
      try {
        if (bps[i] instanceof MathematicaBreakPoint && bps[i].isEnabled()) {
          currBP = (MathematicaBreakPoint) bps[i];
          currBP.updateData();
          
          String filename = currBP.filenameData;
          if ((!filename.equals("")) && filename.equals (workspaceRelative)) {
            bpList.add(currBP);
          }
        }
      } catch (CoreException e) {
        MEETPlugin.getDefault().getLog()
            .log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
      }
    }
    
    int res[] = new int[bpList.size()];
    for (int i = 0; i < bpList.size(); i++) {
      currBP = (MathematicaBreakPoint) bpList.get(i);
      res[i] = currBP.lineCountData;
    }
    return res;
  }
  
  /**
   * Carries one source request to the UI thread. The source locator is read when run executes, not
   * when the request is created.
   */
  class LocateSourceRunnable implements Runnable {
  	int fTag;
  	String fFilename;
  	int fLine;
  	
  	LocateSourceRunnable(int tag, String filename, int line)
  	{
  		fTag = tag;
  		fFilename = filename;
  		fLine = line;
  	}
  	
		public void run() 
		{
			ISourceLocator locator = debugTarget_.getLaunch().getSourceLocator();
			
			// Only a SimpleSourceLocator can turn a tag, file and line into editor input, so with
			// any other locator the request is dropped.
			if (!(locator instanceof SimpleSourceLocator))
				return;
			
			SimpleSourceLocator slocator = (SimpleSourceLocator) locator;
			
			IEditorInput input = slocator.getEditorInput(debugTarget_, fTag, fFilename, fLine);
			
			// A missing input, active window or active page each end the request silently.
			if (input == null)
				return;
			
			IWorkbenchWindow dwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (dwindow == null)
				return;
			
			IWorkbenchPage page = dwindow.getActivePage();
			
			if (page == null)
				return;
			
			IEditorPart part= null;
			if (input != null) 
			{
				String editorId = slocator.getEditorId(input, null);
				try 
				{
					part = page.openEditor(input, editorId);
					if (part instanceof ITextEditor) 
					{
						ITextEditor editor= (ITextEditor)part;
						int lineNumber = fLine - 1;
						IRegion region = getLineInformation(editor, lineNumber);
						if (region != null) 
						{	
							// Length 0 puts the caret at the start of the line without selecting
							// text.
							editor.selectAndReveal(region.getOffset(), 0);	
						}
					}
				} 
				catch (PartInitException e) 
				{
					// Failing to open the editor is reported to the user in an error dialog
					// instead of being logged.
					IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					MessageDialog.openError(wind.getShell(), 
							"Source Locator", 
							ResourceMessages.getString("An error was found opening source.")); //$NON-NLS-1$;
				}
			}
		}
		
		/**
	   * Returns the <code>IRegion</code> of the specified line in the given editor. Returns
	   * <code>null</code> if the line could not be found. This implementation of is specific to <code>ITextEditor</code>
	   * .
	   * 
	   * @param editor The editor containing the file.
	   * @param lineNumber The line for which <code>IRegion</code> must be returned.
	   * @return the <code>IRegion</code> of the specified line in the given editor. Returns
	   *         <code>null</code> if the line could not be found.
	   */
		private IRegion getLineInformation(ITextEditor editor, int lineNumber) {
			IRegion region= null;
			IDocumentProvider provider= editor.getDocumentProvider();
			IEditorInput input= editor.getEditorInput();
			try {
				// Connecting makes the provider supply the document; the finally block disconnects
				// to balance it, and a failed connect returns null before that.
				provider.connect(input);
			} catch (CoreException e) {
				return null;
			}
			try {
				IDocument document= provider.getDocument(input);
				if (document != null) {
					// A line past the end of the document raises BadLocationException, which is
					// swallowed and leaves region null.
					region= document.getLineInformation(lineNumber);
				}
			} catch (BadLocationException e) {
			} finally {
				provider.disconnect(input);
			}
			return region;
		}
  }

  public void locateSource(int tag, String filename, int line) {
    
  	LocateSourceRunnable srcRunner = new LocateSourceRunnable(tag, filename, line);
  	// Editors must be opened on the UI thread, so the request is queued with asyncExec and this
  	// method returns at once.
  	Display curr = Display.getDefault();
  	curr.asyncExec(srcRunner);
  }

  public void attachKernel(String kernelID, String kernelName, String linkName, String listenProtocol, boolean createLinkonWB) {
    
    debugTarget_.attachKernel(kernelID, kernelName, linkName, listenProtocol, createLinkonWB);
  }

  public void resetCodeBreakpoints() {
    debugTarget_.setBreakpointsInProject(null);
  }
}
