/*
 * Opens the outline popup for the editor when its command runs, parented on the display's active
 * shell, then shows it and gives focus to its filter text.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Display;

public class ShowPopupOutline extends BaseActionAndCommandHandler {

	@Override
	String getCommandId() {
		return "com.fenvetra.eclipse.MEET.MathematicaPopupOutline";
	}

	@Override
	Object runWithEditor(ExecutionEvent e, MathematicaSourceEditor editor) {
		MathematicaPopupOutline mpo = new MathematicaPopupOutline(Display.getDefault().getActiveShell(), true, editor);
		mpo.setVisible(true);
		mpo.setFocus();
		return null;
	}

}
