/*
 * Command that asks the editor's text-operation target to collapse every folded region.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.text.ITextOperationTarget;

public class CollapseAllFoldedRegions extends BaseTextOperationHandler {

	@Override
	Object runWithTextOperationTarget(ExecutionEvent e,	MathematicaSourceEditor editor, ITextOperationTarget target) {
		// 21: collapse-all projection operation
		if (target.canDoOperation(21)) {
            // The operation runs only if canDoOperation allows it; otherwise the command does
            // nothing and returns null.
            target.doOperation(21);
        }
		return null;
	}

	@Override
	String getCommandId() {
		return "com.fenvetra.eclipse.MEET.CollapseAllFoldedRegions"; //$NON-NLS-1$
	}

}
