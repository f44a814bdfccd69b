/*
 * Matches its inner pattern first, then binds the name, held as a number obtained from the
 * matcher, to the matched result through PatternFactory.setBindings. If that binding is refused,
 * the whole match fails.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

/**
 * Handles patterns of the form Pattern[Name, Pattern].
 */
public class NamedPattern extends MExprPattern {
    public NamedPattern(Matcher m, MExpr expr) throws PatternCreateException {
        if (expr.length() != 2) {
            throw new PatternCreateException(expr, "Pattern takes 2 arguments");
        }
        MExpr name = expr.part(1);
        MExpr patt = expr.part(2);

        if (!(name instanceof MSymbol)) {
            throw new PatternCreateException(expr, "A pattern name must be a symbol");
        }

        // The name is turned into a number once, here, so matching never looks names up.
        fPatternNumber = m.getPatternNameNumber(((MSymbol) name).symbolName());
        fMatcher = m;
        fPattern = m.processPattern(patt);
        fName = name;
    }

    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        MExpr res = fMatcher.matchRecursive(expr, fPattern, bindings);
        if (res == null) {
            return null;
        }
        // The binding is attempted only after the inner pattern has matched, so a failed inner
        // match leaves no entry for this name.
        if(PatternFactory.setBindings(res, bindings, fPatternNumber)) {
            return res;
        }
        return null;
    }

    public String toString() {
        return "<NamedPattern| " + fName + " : " + fPattern + " >";
    }

    //  extra data
    Matcher fMatcher;
    MExpr fPattern;
    MExpr fName;
    int fPatternNumber;
}
