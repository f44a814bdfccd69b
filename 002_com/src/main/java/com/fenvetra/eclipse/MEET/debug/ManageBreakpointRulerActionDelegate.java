/*
 * Plugs an action into a text editor's vertical ruler, and each created action is a
 * RulerBreakpointAction bound to that editor and ruler.
 */
package com.fenvetra.eclipse.MEET.debug;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class ManageBreakpointRulerActionDelegate extends
		AbstractRulerActionDelegate {

	@Override
	protected IAction createAction(ITextEditor editor,
			IVerticalRulerInfo rulerInfo) {

		return new RulerBreakpointAction(editor, rulerInfo);
	}

}
