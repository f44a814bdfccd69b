package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.loggers.EditorLogger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Collects the log messages from edit and sync logs and dumps them to the error log.
 * 
 *
 */
public class CollectEditorLogs implements IEditorActionDelegate {

	private IEditorPart editor_;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// The editor is kept even when logging is off, because run checks its type again later.
		editor_ = targetEditor;
		//enable the action only if the edit logging is switched on
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		boolean collectLogs = meetPrefs.getBoolean("enableEDITORLOGGING");
		boolean collectSyncLogs = meetPrefs.getBoolean("enableSYNCLOGGING");
		// The action is enabled when either the edit log or the sync log preference is on.
		action.setEnabled(collectLogs || collectSyncLogs);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Editors of any other kind, and a null editor, make this a no-op.
		if (!(editor_ instanceof MathematicaSourceEditor))
			return;
		MathematicaSourceEditor meditor = (MathematicaSourceEditor) editor_;

		EditorLogger logger = meditor.getEditLogger();
		if (logger==null)
			return;
		String text = logger.getLogText();
		if (text==null)
			return;
		// The whole log text goes to the error log as one INFO entry with no exception.
		MEETPlugin.log(IStatus.INFO, text, null);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
