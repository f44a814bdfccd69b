/*
 * Compares two expressions part by part and builds two copies of them in which each difference is
 * marked, for side-by-side display. runCompare must be called before the getters, which return
 * null until then. CompareVisitor holds the second expression and is accepted by the first: atoms
 * are tested with sameQ, compound expressions have their heads and parts compared pairwise by new
 * visitors, and unequal argument counts are first aligned by fixCompareLengths. A mismatching leaf
 * becomes errorSym[x, baseSym] on both sides, and any compound containing a mismatch is wrapped as
 * errorSym[...].
 */
package com.fenvetra.eclipse.testing.views;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

public class ExprCompare {
    MExpr result1;
    MExpr result2;

    MExpr input1;
    MExpr input2;

    
    public ExprCompare( MExpr e1, MExpr e2 ) {
        input1 = e1;
        input2 = e2;
    }

    public MExpr getFirstExpr() {
        return result1;
    }

    public MExpr getSecondExpr() {
        return result2;
    }
    
    /**
     * The first input drives the traversal while the visitor holds the second, so the two results
     * line up part for part.
     */
    public void runCompare() {
        CompareVisitor visitor = new CompareVisitor(input2);
        input1.accept(visitor);

        result1 = visitor.getExpr1();
        result2 = visitor.getExpr2();        
    }

    /**
     * Visitor for one position: fExpr is the second side's expression there, and fResult1 and
     * fResult2 are the annotated copies built for that position.
     */
    class CompareVisitor implements MExprVisitor {
        MExpr fExpr;
        MExpr fResult1;
        MExpr fResult2;
        
        CompareVisitor(MExpr expr) {
            fExpr = expr;
        }

        MExpr getExpr1() {
            return fResult1;
        }

        MExpr getExpr2() {
            return fResult2;
        }

        public boolean visit(MNormal expr) {            
                // A compound expression against an atom cannot be compared part by part, so both
                // sides are marked whole.
                if (!(fExpr instanceof MNormal)) {
                    fResult1 = new MNormal(ExpressionComparator.errorSym, expr, ExpressionComparator.baseSym);
                    fResult2 = new MNormal(ExpressionComparator.errorSym, fExpr, ExpressionComparator.baseSym);
                    return false;
                }
                    
                
                int len1 = expr.length();
                int len2 = fExpr.length();

                // After alignment both sides have the same length, so the part loop below can
                // index them together.
                if (len1 != len2) {
                    MExprPair p;                    
                    p = fixCompareLengths(expr, fExpr);
                    
                    // No matching part at either end leaves no place to put the gap, so both sides
                    // are marked whole.
                    if (p == null) {
                        fResult1 = new MNormal(ExpressionComparator.errorSym, expr, ExpressionComparator.baseSym);
                        fResult2 = new MNormal(ExpressionComparator.errorSym, fExpr, ExpressionComparator.baseSym);
                        return false;
                    }                    
                    expr = (MNormal) p.fExpr1;
                    fExpr = p.fExpr2;

                    len1 = expr.length();
                    len2 = fExpr.length();                                                                            
                }

                boolean errorFound = false;
                
                // Heads are compared like parts, so f[a] against g[a] is also marked as a
                // difference.
                MExprPair p = CompareExprs(expr.head(), fExpr.head());
                
                MNormal res1 = new MNormal(p.fExpr1);
                MNormal res2 = new MNormal(p.fExpr2);
               
                errorFound = p.fError; 
                
                for (int i = 1; i <= len1; i++) {
                    p = CompareExprs(expr.part(i), fExpr.part(i));
                                        
                    res1.append(p.fExpr1);
                    res2.append(p.fExpr2);
                      
                    if (p.fError)
                        errorFound = true;                                                                           
                }


                // Wrapping propagates: each enclosing compound of a mismatch gets its own errorSym
                // layer, which the tree view peels off for display.
                if (errorFound) {
                    res1 = new MNormal( ExpressionComparator.errorSym, res1 );
                    res2 = new MNormal( ExpressionComparator.errorSym, res2 );
                }
                
                fResult1 = res1;
                fResult2 = res2;  
                return false;
        }
        
        /**
         * Aligns two argument lists of different length by keeping the longer matching run at the
         * front or at the back and inserting the gap next to it. Example: f[a, b, c] against f[a,
         * c] matches 1 part at each end, so the front wins and the result is f[a, errorSym[b], c]
         * against f[a, errorSym[], c]. Both results get the longer length.
         */
        MExprPair fixCompareLengths(MExpr e1, MExpr e2) {
            int sameQDepth = 2;
            int len1 = e1.length();
            int len2 = e2.length();
            int diff =  (len1 > len2) ? len1-len2 : len2-len1;
            int pos;
            boolean test;
            
            /* compare the beginning */
            int startNumGood = 0;
            
            // Setting pos to len1 ends the loop on the first mismatch, once pos++ pushes it past
            // len1.
            for (pos = 1; pos <= len1 && pos <= len2; pos++) {
                test = e1.part(pos).sameQ(e2.part(pos), sameQDepth);
                if (test == false)
                    pos = len1;                
                else
                    startNumGood++;             
            } 

            /* compare the end */
            int endNumGood = 0;
            int pos2 = len2;            
            // Walks both lists backwards from their last parts; setting pos to 0 ends the loop on
            // the first mismatch.
            for (pos = len1; pos > 0 && pos2 > 0; pos--, pos2--) {
                test = e1.part(pos).sameQ(e2.part(pos2), sameQDepth);
                if (test == false)
                    pos = 0;
                // The counters start at 0 and are incremented only on matching steps, so
                // each ends as the exact count of matching parts.
                else
                    endNumGood++;             
            }
            
            // nothing good found to compare, return null, we only do compares of same length
            if (startNumGood == 0 && endNumGood == 0)
                return null;
            
            // A longer matching tail moves the gap in front of it. Example: f[x, a, b] against
            // f[a, b] matches 0 parts at the front and 2 at the end, so startNumGood becomes 2 - 2
            // = 0 and the result is f[errorSym[x], a, b] against f[errorSym[], a, b].
            if (endNumGood > startNumGood)
                startNumGood = (Math.min(len1, len2)) - endNumGood;          
            
            MNormal eN1 = new MNormal(e1.head());
            MNormal eN2 = new MNormal(e2.head());
            
            int i = 1; 
            /* startNumGood is number of equal expressions in front */
            for (i = 1; i <= startNumGood; i++) {
                eN1.append(e1.part(i));
                eN2.append(e2.part(i));
            }
            
            if (len1 < len2) {
                
                // The diff extra parts of the longer side go into error markers, and the shorter
                // side gets empty ones that CompareExprs will not compare.
                for (int j = i; j < i+diff; j++)  {
                    // pad the shorter expression with empty error markers
                    MExpr eError1 = new MNormal(ExpressionComparator.errorSym);
                    MExpr eError2 = new MNormal(ExpressionComparator.errorSym, e2.part(j));

                    eN1.append(eError1);
                    eN2.append(eError2);
                }
                
                for (; i <= len1; i++) {
                    eN1.append(e1.part(i));
                    // The longer side is read diff positions ahead, which skips the parts already
                    // placed in markers.
                    eN2.append(e2.part(i+diff));                    
                }    
            } else {               
                for (int j = i; j < i+diff; j++)  {
                    // pad the shorter expression with empty error markers
                    MExpr eError1 = new MNormal(ExpressionComparator.errorSym, e1.part(j));
                    MExpr eError2 = new MNormal(ExpressionComparator.errorSym);

                    eN1.append(eError1);
                    eN2.append(eError2);
                }
                
                for (; i <= len2; i++) {
                    eN1.append(e1.part(i+diff));
                    eN2.append(e2.part(i));                    
                }    
            }            
            return new MExprPair(eN1, eN2);            
        }

        MExprPair CompareExprs(MExpr e1, MExpr e2) {
            // Padding markers pass through unchanged; MExprPair still flags the pair as an error,
            // so the enclosing expression is wrapped.
            if (isMissingErrorExpr(e1) || isMissingErrorExpr(e2)) {
                // don't want to compare ERROR[] with another Expression
                return new MExprPair(e1, e2);
            }            
            CompareVisitor visitor = new CompareVisitor(e2);
            e1.accept(visitor);
            
            return new MExprPair(visitor.getExpr1(), visitor.getExpr2());            
        }

        /**
         * Equal atoms are kept as they are; unequal ones are marked as errorSym[value, baseSym] on
         * both sides.
         */
        void compareAtom(MExpr e) {
        	if (fExpr.sameQ(e)) {
        		fResult1 = e;
        		fResult2 = fExpr;
        	} else {
        		fResult1 = new MNormal(ExpressionComparator.errorSym, e, ExpressionComparator.baseSym );
        		fResult2 = new MNormal(ExpressionComparator.errorSym, fExpr, ExpressionComparator.baseSym );
        	}
        }        
        

		public void visit(MInteger expr) {
			 compareAtom(expr);			
		}

		public void visit(MReal expr) {
			 compareAtom(expr);			
		}

		public void visit(MString expr) {
			 compareAtom(expr);			
		}

		public void visit(MSymbol expr) {
			 compareAtom(expr);			
		}

		public void visit(MTypeset expr) {
			 compareAtom(expr);			
		}
		
		/**
		 * Result of comparing one position; fError is set when either side came back with an
		 * errorSym head.
		 */
		class MExprPair {
			MExpr	fExpr1;
			MExpr	fExpr2;
			
			boolean fError;
			
			MExprPair( MExpr e1, MExpr e2 ) {
				fExpr1= e1;
				fExpr2= e2;
                fError = false;
                
                if (isErrorExpr(fExpr1) || isErrorExpr(fExpr2)) {
                	fError = true;
                }
			}
		}

    }

    boolean isErrorExpr(Object obj) {
        if (!(obj instanceof MExpr)) {
            return false;
        }

        MExpr e = (MExpr) obj;
        MExpr h = e.head();

        if (h.sameQ(ExpressionComparator.errorSym) && (e.length() >= 0)) {
            return true;
        }
        
        return false;
    }
  
    /**
     * True only for an errorSym node with no arguments, the padding marker made by
     * fixCompareLengths.
     */
    boolean isMissingErrorExpr( Object obj ) {
        if (!(obj instanceof MExpr))
            return false;

        MExpr e = (MExpr) obj;
        MExpr h = e.head();

        if (h.sameQ(ExpressionComparator.errorSym) && (e.length() == 0))
            return true;        

        return false;
    }

}
