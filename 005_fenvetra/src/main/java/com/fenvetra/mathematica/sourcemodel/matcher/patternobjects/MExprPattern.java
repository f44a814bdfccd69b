/*
 * Base for pattern objects placed inside expression trees. It reports no head, no parts and zero
 * length, is never sameQ to anything, ignores visitors and refuses cloning.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.visitors.MExprVisitor;

public abstract class MExprPattern extends MExpr implements PatternObject {
    public int length() {return 0;}
    public MExpr part(int i) {return null;}
    public boolean sameQ(MExpr e1) {return false;}
    public boolean sameQ(MExpr e1, int flag) {return false;}
    public void accept(MExprVisitor v) {}
    public MExpr head() {return null;}
    public MExpr cloneMExpr() {throw new UnsupportedOperationException("cloneMExpr is not supported.");}
}
