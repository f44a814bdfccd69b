/*
 * Records text edits against a MathematicaSourceModel's source positions and applies them later in
 * one pass. The insert, append and replace methods only add Edit records to fRewrites, reading
 * ranges from getSourceRangeCorrect as inclusive start and end offsets. Nothing changes until
 * rewrite is called. rewrite passes the unsorted list to an IRewriteHandler when one is set.
 * Otherwise it applies a sorted copy to a StringBuffer target, shifting each offset by the growth
 * of the edits before it.
 */
package com.fenvetra.mathematica.sourcemodel.rewrite;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ModelRewrite {
    
    /**
     * Sorts ascending by fOffset; because Collections.sort is stable, edits at the same offset
     * keep the order in which they were added.
     */
    public static class EditComparator implements Comparator {
        
        /*
         * @see Comparator#compare(Object, Object)
         */
        public int compare(Object o1, Object o2) {
            if ((o1 == null) || (o2 == null)) {
                return 0;
            }
            Edit e1 = (Edit) o1;
            Edit e2 = (Edit) o2;
            if (e1.fOffset < e2.fOffset) {
                return -1;
            }
            if (e1.fOffset == e2.fOffset) {
                return 0;
            }
            return 1;
        }
        
    }
    
    private IRewriteHandler fRewriteHandler;

    public void setRewriteHandler(IRewriteHandler handler) {
        fRewriteHandler = handler;
    }
    
    public class Edit {
        public int fOffset;
        public int fLength;
        public String fText;
        
        public Edit(int offset, int len, String text) {
            fOffset = offset;
            fLength = len;
            fText = text;
        }
    }
    
    private MathematicaSourceModel fModel;
    private List fRewrites;

    public static ModelRewrite create(MathematicaSourceModel model) {
        return new ModelRewrite(model);
    }

    private ModelRewrite(MathematicaSourceModel model) {
        fModel = model;
        fRewrites = new ArrayList();
    }

    public void insert(int offset, String what) {
        fRewrites.add(new Edit(offset, 0, what));
    }

    public void appendList(Expression list, String parameter) {
        // An empty list goes to insertIntoList at position 0, which inserts right after the
        // opening delimiter with no separator.
        if (list.length() == 0) {
            insertIntoList(list, 0, parameter);
            return;
        }
        Expression last = list.part(list.length());
        int[] lastRange = last.getSourceRangeCorrect();
        if (lastRange == null) {
            throw new IllegalArgumentException();
        }
        // For example, in {a} spanning 0..2 with a at 1, the edit is (2, 0, ", x"), giving {a, x}.
        int offset = lastRange[1] + 1;
        fRewrites.add(new Edit(offset, 0, ", " + parameter));
    }

    public void insertIntoList(Expression list, int position, String parameter) {
        Expression old = list.part(position);
        // Position 0 inserts just after the first character of the list's own range, with no
        // comma.
        if (position == 0) {
            int[] range = list.getSourceRangeCorrect();
            if (range == null) {
                throw new IllegalArgumentException();
            }
            fRewrites.add(new Edit(range[0] + 1, 0, parameter));
            return;
        }
        int[] range = old.getSourceRangeCorrect();
        if (range == null) {
            throw new IllegalArgumentException();
        }
        int offset = range[1] + 1;
        // Before an existing next element, the text goes right after the comma that precedes that
        // element, followed by ", ". At the end of the list, it is appended after the last element
        // with a leading ", ".
        if (position < list.length()) {
            Expression n = list.part(position + 1);
            offset = fModel.findPreviousComma(n.getRootNode()) + 1;
            fRewrites.add(new Edit(offset, 0, parameter + ", "));
        } else {
            fRewrites.add(new Edit(offset, 0, ", " + parameter));
        }
    }

    public void appendCompoundExpression(Expression e, String code) {
        int offset = 0;
        int[] range = e.getSourceRangeCorrect();
        // When the last part of a CompoundExpression is Null, the code is added as is at the end
        // of the whole range. Otherwise "; " is put in front and the text follows the last part,
        // so "a; b" becomes "a; b; code".
        if ("CompoundExpression".equals(e.getHead())) {
            if (range == null) {
                throw new IllegalArgumentException();
            }
            Expression last = e.part(e.length());
            MExpr m = last.getRootNode();
            if (m.sameQ(MExpr.NULLexpr) && (Object) m instanceof MOperator) {
                offset = range[1] + 1;
            } else {
                offset = last.getSourceRangeCorrect()[1] + 1;
                code = "; " + code;
            }
        } else {
            if (range == null) {
                throw new IllegalArgumentException();
            }
            offset = range[1] + 1;
            code = "; " + code;
        }
        fRewrites.add(new Edit(offset, 0, code));
    }

    /**
     * Replaces the inclusive range r[0]..r[1]. An expression with no range is ignored here, while
     * the insert methods throw IllegalArgumentException.
     */
    public void replace(Expression old, String by) {
        int[] r = old.getSourceRangeCorrect();
        if (r != null) {
            int offset = r[0];
            int len = r[1] - offset + 1;
            fRewrites.add(new Edit(offset, len, by));
        }
    }

    private void rewrite(StringBuffer buff) {
        // now sort rewrites and actually change the rewrite positions.
        int offset = 0;
        // Sorting a copy keeps fRewrites in insertion order, but the copy holds the same Edit
        // objects, so adding the shift changes their stored fOffset.
        List rewrites = new ArrayList();
        rewrites.addAll(fRewrites);
        Collections.sort(rewrites, new EditComparator());
        for (Iterator iter = rewrites.iterator(); iter.hasNext();) {
            Edit n = (Edit) iter.next();
            // For example, inserting "ab" at 2 and then replacing 3 characters at 5 with "x": the
            // second edit lands at 7, and the shift goes from 2 to 0.
            n.fOffset += offset;
            if (n.fLength > 0) {
                buff.replace(n.fOffset, n.fOffset + n.fLength, n.fText);
                offset += n.fText.length() - n.fLength;
            } else {
                buff.insert(n.fOffset, n.fText);
                offset += n.fText.length();
            }
        }
    }

    /**
     * Rewrites target with the edits added to this rewrite transaction.
     * If no rewrite handler is set, the target is assumed to be a StringBuffer
     */
    public void rewrite(Object target) {
        // With no handler and a target that is not a StringBuffer, nothing is done.
        if (fRewriteHandler == null) {
            if (target instanceof StringBuffer) {
                StringBuffer buff = (StringBuffer) target;
                this.rewrite(buff);
            }
        } else {
            fRewriteHandler.rewrite(fRewrites, target);
        }
    }
}
