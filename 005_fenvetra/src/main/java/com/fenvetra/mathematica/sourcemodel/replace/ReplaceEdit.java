/*
 * Describes one text replacement as a start offset, a length and new text, with constructors that
 * derive the span from an expression's token positions in a source model.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.MExpr;

public class ReplaceEdit {
    public int fOffset;
    public int fLength;
    public String fText;
    
    public ReplaceEdit(int offset, int length, String text) {
        fOffset = offset;
        fLength = length;
        fText = text;
    }
    
    /**
     * Copies the source text of fromExpr and uses it as the replacement for toExpr's span in
     * toModel.
     */
    public static ReplaceEdit createEdit(MathematicaSourceModel toModel, MExpr toExpr,
                                         MathematicaSourceModel fromModel, MExpr fromExpr) {
        int start = fromModel.startPositionFromTokenIndex(fromExpr);
        int end = fromModel.endPositionFromTokenIndex(fromExpr);
        int len = end - start + 1;
        String txt = fromModel.getText(start, len);
        return new ReplaceEdit(toModel, toExpr, txt);
    }

    /**
     * The end position is inclusive, so start 10 and end 14 give length 5.
     */
    public ReplaceEdit(MathematicaSourceModel model, MExpr expr, String newtxt) {
        int start = model.startPositionFromTokenIndex(expr);
        int end = model.endPositionFromTokenIndex(expr);
        fOffset = start;
        fLength = end-start+1;
        fText = newtxt;
    }

    /**
     * Prints the inclusive end, for example (10, 14, text ).
     */
    @Override
    public String toString() {
        return "(" + fOffset + ", " + (fOffset + fLength -1) + ", " + fText + " )";
    }
}
