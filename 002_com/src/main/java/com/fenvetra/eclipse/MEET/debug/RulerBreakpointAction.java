package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/*
 * Used on the left ruler in the debug presentation to enable or disable breakpoints.
 */
public class RulerBreakpointAction
    extends Action
    implements IAction, IUpdate
{
    private IVerticalRulerInfo ruler_;
    private ITextEditor textEditor_;

     /**
     * Allocates a new ruler breakpoint action.
     *
     * @param editor the editor which this action is associated with
     * @param ruler the ruler to use in this action
     */
    public RulerBreakpointAction( ITextEditor editor, IVerticalRulerInfo ruler) {
        ruler_ = ruler;
        textEditor_ = editor;

        setText("Toggle Breakpoint");
    }

    public void update() {
    }

    public void run()
    {

        // Inputs that are not workspace files, such as remote files, get no breakpoint toggling.
        if (textEditor_.getEditorInput() instanceof IFileEditorInput)
        {
            IFile file = ((IFileEditorInput) textEditor_.getEditorInput()).getFile();
            try {
                // The ruler reports a zero-based line while marker line numbers are one-based;
                // clicking the first visible line gives 0 here and 1 after the increment.
                int lineNumber = ruler_.getLineOfLastMouseButtonActivity() + 1;
                // DEPTH_ONE on a file covers only that file's own markers, and true also matches
                // subtypes of the breakpoint marker type.
                IMarker[] markers = file.findMarkers(MathematicaBreakPoint.BREAKPOINT_MARKER,true,IResource.DEPTH_ONE);
                boolean addMarker = true;
                // does the breakpoint exist?, if yes remove it
                if(markers.length > 0)
                {
                    for(int i=0;i<markers.length;i++)
                    {
                        // Markers without a line attribute come back as -1 and are never matched,
                        // so they are neither removed nor block a new breakpoint.
                        int currMarkerLine = markers[i].getAttribute(IMarker.LINE_NUMBER,-1);
                        if (currMarkerLine != -1 && currMarkerLine==lineNumber)
                        {
                            addMarker=false;
                            markers[i].delete();
                            // Only the first matching marker is deleted; any further markers on
                            // the same line stay.
                            break;
                        }
                    }
                }
                if(addMarker)
                {
                    // Creating the breakpoint object is enough to register it; the reference is
                    // not kept.
                    new MathematicaBreakPoint(file,lineNumber,0,1,"");
                }
            }
            catch (CoreException e) {
                MEETPlugin.log(IStatus.ERROR,e.getMessage(),e);
            }
        }
    }
}
