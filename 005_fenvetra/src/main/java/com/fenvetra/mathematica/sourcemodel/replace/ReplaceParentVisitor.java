/*
 * Base visitor that collects replacements in two forms: plain ReplaceEdit spans in fEdits, and
 * per-argument edits in fParentMap keyed by parent expression. Subclasses add edits while
 * visiting, and getEdits and getParentEdits hand the collections out afterwards.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReplaceParentVisitor extends ParentVisitor {
    Map fParentMap;

    List fEdits;

    public ReplaceParentVisitor() {
        clearEdits();

    }

    /**
     * Assigns fresh collections rather than emptying the old ones, so lists already handed out by
     * getEdits keep their contents.
     */
    void clearEdits() {
        fParentMap = new HashMap();
        fEdits = new ArrayList();
    }

    public List getEdits() {
        return fEdits;
    }

    Map getParentEdits() {
        return fParentMap;
    }

    public void addToEdits(ReplaceEdit edit) {
        fEdits.add(edit);
    }

    /**
     * Without a parent, the text becomes a Sequence[...] span edit on e. Otherwise a span edit for
     * e is stored, together with a flag marking an empty sequence, under the parent and argument
     * index.
     */
    void addParentEdit(MathematicaSourceModel eModel, MExpr e, String text,
            boolean isSequence, ParentHolder holder) {
        if (holder == null) {
            // top-level
            String str = "Sequence[ " + text.toString() + "]";
            addToEdits(new ReplaceEdit(eModel, e, str));
        } else {
            MNormal parent = holder.fParent;
            int argument = holder.fArgument;
            // e, but with replacement[-ed] bindings
            int start = eModel.startPositionFromTokenIndex(e);
            int end = eModel.endPositionFromTokenIndex(e);
            ReplaceEdit edit = new ReplaceEdit(start, end - start + 1, text
                    .toString());
            boolean isNullSequence = isSequence && text.length() == 0;
            ParentArgument pArg = new ParentArgument(edit, isNullSequence);
            ParentArgumentList.createAdd(fParentMap, parent, argument, pArg);
        }
    }
}
