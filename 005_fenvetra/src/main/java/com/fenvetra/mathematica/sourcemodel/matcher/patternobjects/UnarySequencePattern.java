package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Class to handle a pattern with exactly one Sequence form among
 * its arguments (see PatternFactory.isSequence()).
 * <p>
 * The Sequence form at position <code>fSeqPosition</code> is replaced by
 * a MonoSequence object; all other parts are processed as patterns.
 * <p>
 * Matching an expression of length "lexpr" against a pattern of
 * length "lpatt":
 * <ol>
 * <li> If the sequence can match the empty sequence, lexpr must be
 *      at least lpatt - 1; otherwise lexpr must be at least lpatt.
 * <li> For i < seqPos, expr.part(i) is matched to pattern.part(i).
 * <li> The sequence object matches the parts of expr from seqPos
 *      to seqPos + (lexpr - lpatt).
 * <li> For i from seqPos + 1 to lpatt, expr.part(i + lexpr - lpatt)
 *      is matched to pattern.part(i).
 * <li> If all of these matches succeed, expr is returned, otherwise null.
 * </ol>
 * 
 *
 */
public class UnarySequencePattern extends MExprPattern {            
    /**
     * The expression being matched, where the argument at <code>fSeqPosition</code>
     * is replaced by a MonoSequence object. 
     */
    MExpr fPattern;
    
    /**
     * The MonoSequence object representing the Sequence form.
     */
    MonoSequence fSeqPattern;
    
    /**
     * The position of the Sequence form.
     */
    int fSeqPosition;
    
    /**
     * True if the sequence can match zero-length sequence.
     */
    boolean fZeroAllowed;
    
    /**
     * The matcher used by this pattern.
     */
    Matcher fMatcher;
    
    /**
     * Constructor.
     * @param m The matcher.
     * @param expr The expression containing the sequence.
     * @param seqPos The position of the sequence form in <code>expr</code>.
     * @throws PatternCreateException Thrown if the pattern is not
     * of the form described above.
     */
    public UnarySequencePattern(Matcher m,
                                  MExpr expr,
                                  int seqPos)
    throws PatternCreateException {
        
        // Part 0 of ef is the head, so the pattern keeps the same positions as expr.
        int len = expr.length();
        fZeroAllowed = false;
        
        fSeqPosition = seqPos;
        MNormal ef = new MNormal(m.processPattern(expr.head()));
        
        for (int i = 1; i <= len; i++) {
            MExpr ei = expr.part(i);
            if (i == fSeqPosition) {
                // Only the sequence's own form decides whether zero elements are allowed; the
                // other arguments are not checked.
                fZeroAllowed = PatternFactory.isZeroLenSequence(ei);    
                MonoSequence mono = new MonoSequence(m, ei);
                fSeqPattern = mono;
                ei = mono;
            } else {
                ei = m.processPattern(ei);
            }
            ef.append(ei);
        }
        fMatcher = m;
        fPattern = ef;
    }

    /**
     * Tries to match the pattern to the expression, where the pattern
     * has a sequence.  For example, <code>expr</code> is:
     * 
     * <pre>
     * f[x, 1, 2]
     * </pre>
     * 
     * and <code>fPattern</code> is:
     * 
     * <pre>
     * f[_Symbol, __Integer]
     * </pre>
     * 
     * The parts before the sequence are matched one to one, the sequence
     * object matches as many parts as the length difference allows, and
     * the remaining parts are matched with an offset of
     * <code>Length[expr] - Length[fPattern]</code>.
     * 
     * @param expr The expression to be matched.
     * @param bindings The bindings object to use for storing
     * binding information.
     * @return <code>expr</code> if this pattern can match <code>expr</code>,
     * <code>null</code> otherwise.
     */
    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        
        // If there aren't enough elements in expr for
        // us to possible match this sequence, bail out.
        int lenExpr = expr.length();
        int lenPatt = fPattern.length();
        
        // f[x, ___] with length 2 accepts f[x], length 1, while f[x, __] needs at least f[x, y].
        if (lenExpr < lenPatt - (fZeroAllowed ? 1 : 0)) {
            return null;
        }
        
        // Try to match the head and the initial part of the expression
        // not involved with any sequences.
        for (int i = 0; i < fSeqPosition; i++) {
            if (fMatcher.matchRecursive(expr.part(i), 
                    fPattern.part(i), 
                    bindings) == null) {
                return null;
            }
        }
        
        // If we get this far, try to match the sequence.
        int lenDiff = lenExpr - lenPatt;
        // With ___ and lenDiff of -1 the range ends before it starts, so the sequence is given no
        // elements.
        MExpr tmp = fSeqPattern.matchPattern(expr, bindings, fSeqPosition,
                                             fSeqPosition + lenDiff);
        if (tmp == null) {
            return null;
        }
        
        // Try to match the rest of the tail.
        for (int i = fSeqPosition + 1; i <= lenPatt; i++) {
            // Tail parts shift by lenDiff; in f[a, 1, 2, b] against f[_, __, c_], pattern part 3
            // matches expr part 4.
            if (fMatcher.matchRecursive(expr.part(i + lenDiff),
                    fPattern.part(i),
                    bindings) == null) {
                return null;
            }
        }

        return expr;
    }
    
    public String toString() {
        return "<SequencePattern| " + fPattern + " >";
    }
}
