/*
 * Supplies PATTERN_PREDICATE, which the matcher uses to tell pattern declarations apart from
 * ordinary expressions. The class itself is a model element with no container, namespace or source
 * range; each of those getters returns null.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

public class PatternDeclaration extends ModelElement {

	/**
	 * True for the eight heads that make an expression a pattern declaration: the three Blank
	 * kinds, PatternTest, Pattern, Condition, OptionsPattern and HoldPattern.
	 */
	public static class PatternDeclarationPredicate extends AbstractExpressionPredicate {
		protected boolean evaluateForExpression(Expression e) {
			String head = e.getHead();
			if(head.equals("BlankNullSequence") || head.equals("Blank") || head.equals("BlankSequence")
					|| head.equals("PatternTest") || head.equals("Pattern") || head.equals("Condition")
					|| head.equals("OptionsPattern") || head.equals("HoldPattern")
				) {		
				return true;
			}
			return false;
		}		
	}
	
	public static final ModelElementPredicate PATTERN_PREDICATE = new PatternDeclarationPredicate();

	public ModelElement getContainer() {
		return null;
	}

	public SymbolLookup getNamespace() {
		return null;
	}

	public int[] getSourceRange() {
		return null;
	}


}
