/*
 * Reformats Mathematica source in the active editor with an indenting formatter. setActiveEditor
 * and selectionChanged record the editor and the last non-empty text selection. run formats only
 * that selection when it has positive length, and otherwise the whole document, using the editor's
 * "tabWidth" preference. Text is written back only when formatting changed it.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.mexpr.formatter.FormattingVisitor;
import com.fenvetra.mexpr.formatter.MExprFormatter;
import com.fenvetra.mexpr.formatter.indenting.IndentingFormatVisitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class Format implements IEditorActionDelegate {

    private IEditorPart editor_;
    private ITextSelection currentTextSelection_;

    @Override
    public void setActiveEditor(final IAction action, final IEditorPart targetEditor) {
        editor_ = targetEditor;
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {
        // Empty and non-text selections are ignored, so the last non-empty text selection is kept.
        if (!selection.isEmpty() && selection instanceof ITextSelection) {
            currentTextSelection_ = (ITextSelection) selection;
        }
    }

    @Override
    public void run(final IAction action) {
        // Only MathematicaSourceEditor exposes the preference store used below; any other editor
        // makes run a no-op.
        if (!(editor_ instanceof MathematicaSourceEditor)) {
            return;
        }
        final MathematicaSourceEditor teditor = (MathematicaSourceEditor) editor_;
        final IPreferenceStore store = teditor.getPreferences();
        int tabwidth = store.getInt("tabWidth"); // $NON-NLS-1$
        // A missing or non-positive setting falls back to 4; IPreferenceStore.getInt returns 0
        // when no value or default exists.
        if (tabwidth < 1) {
            tabwidth = 4;
        }
        final IDocumentProvider doc1 = teditor.getDocumentProvider();
        final IDocument doc = doc1.getDocument(editor_.getEditorInput());

        // A positive-length selection is formatted in place and the whole document is left alone.
        if ((currentTextSelection_ != null) && (currentTextSelection_.getLength() > 0)) {
            formatSelection(currentTextSelection_, doc, tabwidth);
            return;
        }
        String text = doc.get();
        String newtext = formatText(text, tabwidth);

        if (!text.equals(newtext)) {
            // set replaces the whole document's contents at once.
            doc.set(newtext);
        }
    }

    void formatSelection(ITextSelection textSelection, IDocument doc, int tabwidth) {
        int offset = textSelection.getOffset();
        int len = textSelection.getLength();
        try {
            String text = doc.get(offset, len);
            String newtext = formatText(text, tabwidth);

            // Identical output skips the replace, so an already formatted selection causes no
            // document change.
            if (!text.equals(newtext))
                doc.replace(offset, len, newtext);
        } catch (BadLocationException e) {
            /*Ignore this exception*/
        }
    }

    /**
     * Each call builds a fresh formatter and a visitor configured with the given tab width, so no
     * state carries over between runs.
     */
    String formatText(String text, int tabwidth) {
        MExprFormatter formatter = new MExprFormatter();
        FormattingVisitor visitor = new IndentingFormatVisitor(tabwidth);
        String res = formatter.reformat(visitor, text);
        return res;
    }
}
