/*
 * Collects text changes as children of one MultiTextEdit and applies them to the document together
 * in applyTransforms. Offsets given to replace refer to the document as it stands before any of
 * the batch is applied. The batch is cleared after each apply attempt. getSourceModel builds a
 * fresh model over the same document, so after an apply it reflects the edited text.
 */
package com.fenvetra.eclipse.source.utils;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.source.refactor.refactorings.patternreplace.DocumentSourceBuffer;
import com.fenvetra.mathematica.sourcemodel.replace.ITransformHandler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Basic handler for source changes using Eclipse edits/model
 */
public class DocumentTransformHandler implements ITransformHandler
{
    /**
     * edits
     */
    MultiTextEdit fMultiEdits = new MultiTextEdit();

    /**
     * reference to the current document
     */
    IDocument fDocument;

    /**
     * create with a reference to the document
     * @param doc
     */
    public DocumentTransformHandler(IDocument doc)
    {
        fDocument = doc;
    }

    /**
     * @see com.fenvetra.mathematica.sourcemodel.replace.ITransformHandler#replace(int, int, java.lang.String)
     */
    public void replace(int offset, int len, String txt)
    {
        TextEdit edit;

        // A zero length means pure insertion: for example, replace(10, 0, "x") adds x before
        // offset 10 and deletes nothing.
        if (len == 0)
        {
            edit = new InsertEdit(offset, txt);
        } else
        {
            edit = new ReplaceEdit(offset, len, txt);
        }

        // addChild rejects a range that overlaps one already added by throwing
        // MalformedTreeException, which replace does not catch.
        fMultiEdits.addChild(edit);
    }

    /**
     * @see com.fenvetra.mathematica.sourcemodel.replace.ITransformHandler#applyTransforms()
     */
    public boolean applyTransforms()
    {
        try
        {
            fMultiEdits.apply(fDocument);
        } catch (MalformedTreeException e)
        {
            MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
            return false;
        } catch (BadLocationException e)
        {
            MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
            return false;
        } finally
        {
            // prevents re-application
            fMultiEdits = new MultiTextEdit();
        }

        return true;
    }

    /**
     * @return a new source model over the current document
     */
    public MathematicaSourceModel getSourceModel()
    {
        return new MathematicaSourceModel(new DocumentSourceBuffer(fDocument));
    }
}
