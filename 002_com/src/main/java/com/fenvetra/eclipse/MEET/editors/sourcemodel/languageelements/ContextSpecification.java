package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

/**
 * $DOC$ Context specification elements represent the context in which a namespace exists. These contexts
 * are based on the expression that starts the context, e.g. "BeginPackage[...]" or "Begin[...]".
 * The Context element contains lists of elements that exist within them.
 */
public class ContextSpecification extends ModelElement {

	/**
	 * $DOC$ Specific predicate that knows how to resolve context-oriented
	 * expressions in the semantic model for MExpressions (BeginPackage, EndPackage and their derivates)
	 */
	private static class ContextSpecificationPredicate extends AbstractExpressionPredicate {

		/**
		 * $DOC$ Implements a predicate evaluation for an instance of an Expression. This
		 * returns true for expressions which are contextual specifications (Begin, BeginPackage, EndPackage, End)
		 */
		protected boolean evaluateForExpression(Expression e) {
			// Only the head is checked; the arguments and their count are not.
			Expression work = skipCompoundExpression(e);
			String head = work.getHead().toString();
			if(head.equals("BeginPackage") || head.equals("Begin") ||
				head.equals("EndPackage") || head.equals("End")
			) {
				// yes, it 'is' a context definition
				return true;
			}
			return false;
		}
	}

	/** $DOC$ The singleton predicate instance */
	public final static ModelElementPredicate CONTEXT_PREDICATE = new ContextSpecificationPredicate();


	/** $DOC$ The expression for this context */
	private Expression contextDef_;


	/**
	 * $DOC$ Constructs a ContextSpecification instance from the expression.
	 */
	public ContextSpecification(Expression contextDef) {
		contextDef_ = contextDef;
	}


	/**
	 * $DOC$ Returns the context label
	 * @return the label for this expression
	 */
	public String getLabel() {
		// The label is the whole expression text, for example "BeginPackage[\"Foo`\"]", not just
		// the context name.
		Expression work = skipCompoundExpression(contextDef_);
		return work.toString();
	}

	/**
	 * $DOC$ Returns the body of this element.
	 * @return always <code>null</code>
	 */
	public Expression getBody() {
		return null;
	}

	/**
	 * $DOC$ Returns the immediate container of this model element.
	 * @return the model element that contains this one, or <code>null</code> if this is the root.
	 */
	public ModelElement getContainer() {
		// Container and range use the unskipped expression.
		return contextDef_.getContainer();
	}

	/**
	 * $DOC$ Returns the source range (start index and end index) of the model element within the source text.
	 * @return an array containing the start and end indexes of the source element.
	 */
	public int[] getSourceRange() {
		return contextDef_.getSourceRange();
	}

	/**
	 * $DOC$ Returns the symbol lookup mechanism for this element.
	 * @return <code>null</code> for this type of element
	 */
	public SymbolLookup getNamespace() {
		return null;
	}

}
