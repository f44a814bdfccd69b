/*
 * Represents one sequence slot, BlankSequence or BlankNullSequence, optionally named and
 * optionally carrying a PatternTest, and matches it against a given range of an expression's
 * arguments. The constructor peels the PatternTest and Pattern wrappers and rebuilds the
 * per-element test as a single Blank pattern. The ranged matchPattern checks each argument in the
 * range against that test and, for a named slot, binds the whole range as one sequence expression.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

/**
 * Handles patterns applied to multiple patterns that cover possible sequence patterns.
 */
public class MonoSequence extends MExprPattern {
    public MonoSequence(Matcher m, MExpr expr) throws PatternCreateException {
        // Wrappers are peeled in the order PatternTest, then Pattern. Pattern[x, p__]?test is
        // accepted, but a PatternTest nested inside a Pattern is not peeled and ends in the
        // Sequence error.
        MExpr patt = PatternFactory.stripParen(expr);
        MExpr h = patt.head();
        MExpr name;

        fHasName = false;
        fComplexPattern = false;
        MExpr patternTestFun = null;

        if (h.sameQ(MExpr.PATTERNTESTexpr)) {
            if (patt.length() != 2) {
                throw new PatternCreateException(expr, "PatternTest takes 2 arguments");
            }
            patternTestFun = patt.part(2);
            patt = PatternFactory.stripParen(patt.part(1));
        }

        h = patt.head();

        if (h.sameQ(MExpr.PATTERNexpr)) {
            if (patt.length() != 2) {
                throw new PatternCreateException(expr, "Pattern takes 2 arguments");
            }
            name = patt.part(1);
            patt = PatternFactory.stripParen(patt.part(2));			//  get inner expr
            if (!(name instanceof MSymbol)) {
                throw new PatternCreateException(expr, "A pattern name must be a symbol");
            }
            fHasName = true;
            fPatternNumber = m.getPatternNameNumber(((MSymbol) name).symbolName());
            fComplexPattern = true;
        }

        h = patt.head();
        if (!h.sameQ(MExpr.BLANKSEQUENCEexpr) && !h.sameQ(MExpr.BLANKNULLSEQUENCEexpr)) {
            throw new PatternCreateException(expr, "Sequence cannot be processed");
        }

        if (patt.length() > 1) {
            throw new PatternCreateException(expr, "Sequences take zero or one argument");
        }

        //  make unified pattern
        MNormal altPatt = new MNormal(MExpr.BLANKexpr);
        if (patt.length() == 1) {
            altPatt.append(patt.part(1));
            fComplexPattern = true;
        }

        if (patternTestFun != null) {
            altPatt = new MNormal(MExpr.PATTERNTESTexpr, altPatt, patternTestFun);
            fComplexPattern = true;
        }
        fPattern = m.processPattern(altPatt);
        fMatcher = m;
    }

    /**
     * The two-argument form always returns null; sequence matching uses the ranged form below.
     */
    public MExpr matchPattern(MExpr expr, PatternBindings bindings) { return null; }

    public MExpr matchPattern(MExpr expr, PatternBindings bindings, int min, int max) {
        // An empty range (max below min) needs no element checks, and an unnamed slot has nothing
        // to bind.
        if (!fHasName && max < min) {
            return expr;
        }

        if (!fComplexPattern) {
            return expr;
        }

        for (int i = min; i <= max; i++) {
            if (fMatcher.matchRecursive(expr.part(i), fPattern, bindings) == null) {
                return null;
            }
        }

        //  sequence matched
        if (fHasName) {
            MNormal tmp = new MNormal(fMatcher.fSequenceExpr);
            for (int i = min; i <= max; i++) {
                tmp.append(expr.part(i));
            }
            if(!PatternFactory.setBindings(tmp, bindings, fPatternNumber)) {
                return null;
            }
            return expr;
        }
        return expr;
    }

    public String toString() {
        return "<Sequence| " + fPattern + " >";
    }

    //  convenience data
    Matcher fMatcher;
    MExpr fPattern;

    int fPatternNumber;
    boolean fHasName;
    boolean fComplexPattern;
}
