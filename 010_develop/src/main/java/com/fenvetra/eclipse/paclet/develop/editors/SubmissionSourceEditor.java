package com.fenvetra.eclipse.paclet.develop.editors;

import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The source page of SubmissionInfo.m in the PacletInfo editor.
 */
public class SubmissionSourceEditor extends PacletSourceEditor {

	public SubmissionSourceEditor(FormEditor editor, String id) {
		// The same source page, with the tab titled by the submission file's name.
		super(editor, id, "SubmissionInfo.m");
	}
}
