/*
 * Command that asks the editor's text-operation target to expand every folded region.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.text.ITextOperationTarget;

public class ExpandAllFoldedRegions extends BaseTextOperationHandler {

	@Override
	Object runWithTextOperationTarget(ExecutionEvent e, MathematicaSourceEditor editor, ITextOperationTarget target) {
		// 20: expand-all projection operation
		if (target.canDoOperation(20)) {
            // The operation runs only if canDoOperation allows it; otherwise the command does
            // nothing and returns null.
            target.doOperation(20);
        }
		return null;
	}

	@Override
	String getCommandId() {
		return "com.fenvetra.eclipse.MEET.ExpandAllFoldedRegions"; //$NON-NLS-1$
	}

}
