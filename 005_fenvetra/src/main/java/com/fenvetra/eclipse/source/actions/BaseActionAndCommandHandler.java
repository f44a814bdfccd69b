/*
 * Base for editor features that run both as workbench command handlers and as editor action
 * delegates, routing both paths to runWithEditor. As a command, the editor comes from the
 * evaluation context's "activeEditor" variable. As an action, the event has no such context, so
 * the editor remembered weakly by setActiveEditor is used. setActiveEditor also fetches the
 * window's handler and command services once and looks up the subclass's command. If the resolved
 * editor is not a MathematicaSourceEditor, an INFO message is logged and null is returned.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import java.lang.ref.WeakReference;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class BaseActionAndCommandHandler extends AbstractHandler implements IEditorActionDelegate {
    /**
     * Held weakly so this delegate does not keep a closed editor alive; it is cleared when
     * setActiveEditor receives null.
     */
    private WeakReference fEditorWeakRef;
    /**
     * Set once in init and never reset. Subclasses check it for null to learn whether an editor
     * has been supplied yet.
     */
    protected Object fHandlerService;
    private Command fCmd;

    abstract String getCommandId();
    
    /**
     * Called by execute only with a MathematicaSourceEditor; its return value becomes execute's
     * result.
     */
    abstract Object runWithEditor(ExecutionEvent event, MathematicaSourceEditor editor);

    public Object execute(ExecutionEvent event) throws ExecutionException {
        Object appContextObj = event.getApplicationContext();
        IEditorPart activeEditor=null;
        if (appContextObj instanceof IEvaluationContext) { 
            IEvaluationContext appContext = (IEvaluationContext) appContextObj;
            //we are running from somewhere in the workbench, carry on
            activeEditor = (IEditorPart)appContext.getVariable("activeEditor");
        } else {
            // Invoked via run(IAction action); use the remembered editor
            WeakReference ref = fEditorWeakRef;
            if (ref != null) {
                // The editor may already have been collected, leaving get() null; the instanceof
                // check then leaves activeEditor null.
                Object tmpEditor = ref.get();
                if (tmpEditor instanceof IEditorPart) {
                    activeEditor = (IEditorPart) tmpEditor;
                }
            }
        }
        if (activeEditor instanceof MathematicaSourceEditor) {
            return runWithEditor(event, (MathematicaSourceEditor) activeEditor);
        } else {
            MEETPlugin.log(IStatus.INFO, "Command needs Wolfram Language Source Editor to execute", null);
        }
        return null;
    }
        
    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor != null) {
            init(targetEditor.getSite().getWorkbenchWindow());
            fEditorWeakRef = new WeakReference(targetEditor);
        } else {
            fEditorWeakRef = null;
        }
    }
    
    private void init(IWorkbenchWindow workbenchWindow) {
        // Only the first workbench window seen initializes the services; later editors reuse them.
        if (fHandlerService != null) {
            return;
        }
        fHandlerService = workbenchWindow.getService(IHandlerService.class);
        ICommandService commandService = workbenchWindow.getService(ICommandService.class);
        createCommand(commandService);
    }

    private void createCommand(ICommandService commandService) {
        fCmd = commandService.getCommand(getCommandId());
        if (!fCmd.isDefined()) {
            return;
        }
    }

    @Override
    public void run(IAction action) {
        try {
            // A default ExecutionEvent has no application context, so execute takes the
            // weak-reference path.
            execute(new ExecutionEvent());
        } catch (ExecutionException e) {
            MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
        }
    }

    
    /**
     * The selection is not tracked here; subclasses read it from the editor when they run.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
