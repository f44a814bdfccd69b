/*
 * Rewrites an expression tree structurally rather than as text. MapVisitor drives processAtom and
 * processNormalPre, each of which swaps a matching expression for its template with the
 * pattern-variable symbols replaced by captured expressions. After a rebuilt normal's parts are
 * processed, processNormalPost splices matcher sequences into their parent, so a capture of
 * several elements becomes several arguments.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.mathematica.sourcemodel.matcher.MatchResult;
import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.utilities.Structural;

public class ReplaceAllVisitor extends MapVisitor {
    Matcher fMatcher;
    SubstituteBindingVisitor fBindingVisitor;

    public ReplaceAllVisitor(Matcher matcher) {
        fMatcher = matcher;
        fBindingVisitor = new SubstituteBindingVisitor();
    }

    /**
     * Only the first match is used. The shared SubstituteBindingVisitor receives that match before
     * the template is walked, and its result is the new expression.
     */
    MExpr replace(MExpr e) {
        MatchResult[] m = fMatcher.matchSingle(e);
        if (m == null)
            return e;
        MatchResult m1 = m[0];
        int index = m1.getPatternIndex();
        MExpr template = fMatcher.getTemplate(index);
        fBindingVisitor.setMatchResult(m1);
        template.accept(fBindingVisitor);
        return fBindingVisitor.getExpr();
    }

    @Override
    MExpr processAtom(MExpr e) {
        return replace(e);
    }

    @Override
    MExpr processNormalPre(MExpr e) {
        return replace(e);
    }

    @Override
    MExpr processNormalPost(MExpr e, boolean isOrig) {
        return flattenSequence(e, isOrig);
    }

    /**
     * Applies only when isOrig is false. A sequence head of length 1 is unwrapped to its element,
     * and a longer one becomes a Sequence[...] head. Each sequence argument is spliced in place.
     * The copy is made at the first change, so e is returned as is when nothing needs splicing.
     * For example, f[a, s[b, c], d], with s the matcher sequence, becomes f[a, b, c, d].
     */
    MExpr flattenSequence(MExpr e, boolean isOrig) {
        if (!isOrig && e instanceof MNormal) {
            MNormal eNorm = (MNormal) e;
            MExpr h = e.head();
            MNormal ef = null;
            if (h.head().sameQ(fMatcher.fSequenceExpr)) {
                if (h.length() == 1) {
                    ef = new MNormal(h.part(1));
                } else {
                    MNormal tmp = new MNormal(MExpr.SEQUENCEexpr);
                    Structural.appendElems((MNormal) h, 1, h.length(), tmp);
                    ef = new MNormal(tmp);
                }
            }
            for (int i = 1; i <= eNorm.length(); i++) {
                MExpr ei = eNorm.part(i);
                if (ei.head().sameQ(fMatcher.fSequenceExpr)) {
                    if (ef == null) {
                        ef = Structural.copyTo(eNorm, i - 1);
                    }
                    Structural.appendElems((MNormal) ei, 1, ei.length(), ef);
                } else {
                    if (ef != null) {
                        ef.append(ei);
                    }
                }
            }
            if (ef == null) {
                return e;
            } else {
                // For example, Paren[s[a, b]] flattens to Paren[a, b] and is then turned into s[a,
                // b] with the same elements.
                if (ef.head().sameQ(MExpr.PARENexpr) && ef.length() != 1) {
                    // Principle: Only an operator is allowed to have as head
                    // "Parent" and have
                    // length greater than 1;
                    // but "Parent" must only be used to represent noncontainers
                    MNormal tmp = new MNormal(fMatcher.fSequenceExpr);
                    Structural.appendElems(ef, 1, ef.length(), tmp);
                    ef = tmp;
                }
                return ef;
            }
        }
        return e;
    }

    /**
     * Puts captures into a template: a symbol named like a capture becomes the captured
     * expression, normals are not matched on the way down, and sequences are flattened on the way
     * up by the outer flattenSequence.
     */
    class SubstituteBindingVisitor extends MapVisitor {
        MatchResult fMatchResult;

        void setMatchResult(MatchResult mRes) {
            fMatchResult = mRes;
        }

        @Override
        MExpr processAtom(MExpr e) {
            if (e instanceof MSymbol) {
                String name = ((MSymbol) e).symbolName();
                MExpr capture = fMatchResult.getCapture(name);
                if (capture != null) {
                    return capture;
                }
            }
            return e;
        }

        @Override
        MExpr processNormalPre(MExpr e) {
            return e;
        }

        @Override
        MExpr processNormalPost(MExpr e, boolean isOrig) {
            return flattenSequence(e, isOrig);
        }
    }
}
