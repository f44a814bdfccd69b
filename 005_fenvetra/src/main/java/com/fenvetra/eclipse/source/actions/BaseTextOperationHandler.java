/*
 * Narrows runWithEditor to the editor's source viewer used as an ITextOperationTarget, so
 * subclasses only issue text operations on it. If the viewer is missing or is not such a target,
 * the subclass is not called and null is returned.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;

public abstract class BaseTextOperationHandler extends BaseActionAndCommandHandler {
    abstract Object runWithTextOperationTarget(ExecutionEvent e, MathematicaSourceEditor editor, ITextOperationTarget textOp);

    @Override
    Object runWithEditor(ExecutionEvent e, MathematicaSourceEditor editor) {

        if (editor != null) {
            ISourceViewer editorSourceViewer = editor.getEditorSourceViewer();
            if(editorSourceViewer instanceof ITextOperationTarget){
                ITextOperationTarget target = (SourceViewer) editorSourceViewer;
                return runWithTextOperationTarget(e, editor, target);
            }
        }
        return null;
    }

}
