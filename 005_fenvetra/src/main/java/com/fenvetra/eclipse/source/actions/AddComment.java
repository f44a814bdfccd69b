/*
 * Wraps the editor's selected text in Mathematica comment delimiters "(*" and "*)". The workbench
 * calls setActiveEditor and selectionChanged to record the editor and the last non-empty text
 * selection. run then reads that text from the editor's document, replaces it with the wrapped
 * version and moves the caret to just before the closing delimiter. If no non-empty selection has
 * been recorded, nothing happens.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class AddComment implements IEditorActionDelegate {

    /**
     * The length of this prefix also decides where the caret lands after wrapping.
     */
    private static final String COMMENT_PREFIX = "(*";

    private IEditorPart editor_;
    private ITextSelection currentTextSelection_;

    @Override
    public void setActiveEditor(final IAction action, final IEditorPart targetEditor) {
        editor_ = targetEditor;
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {
        // Empty and non-text selections are ignored, so the field keeps the last non-empty text
        // selection instead of being cleared.
        if (!selection.isEmpty() && selection instanceof ITextSelection) {
            currentTextSelection_ = (ITextSelection) selection;
        }
    }

    @Override
    public void run(final IAction action) {

        if (currentTextSelection_ != null && !currentTextSelection_.isEmpty()) {
            final int offset = currentTextSelection_.getOffset();
            final int len = currentTextSelection_.getLength();
            final MathematicaSourceEditor teditor = (MathematicaSourceEditor) editor_;
            final IDocumentProvider doc1 = teditor.getDocumentProvider();
            // The document comes from the editor's own document provider for its current input.
            final IDocument doc = doc1.getDocument(editor_.getEditorInput());

            try {
                String text = doc.get(offset, len);
                // If the stored selection no longer fits the document, the BadLocationException is
                // swallowed below and the document stays as it was.
                doc.replace(offset, len, COMMENT_PREFIX + text + "*)");

                //Place cursor after the commented text, before the closing delimiter
                ISelectionProvider selectionProvider = editor_.getEditorSite().getSelectionProvider();
                if (selectionProvider != null) {
                    // For example, wrapping "x+1" at offset 10 yields "(*x+1*)", and the caret
                    // goes to 10 + 2 + 3 = 15, just before "*)".
                    selectionProvider.setSelection(new TextSelection(offset + COMMENT_PREFIX.length() + text.length(), 0));
                }
            } catch (BadLocationException e) {
                /*Ignore this exception*/
            }
        }
    }
}
