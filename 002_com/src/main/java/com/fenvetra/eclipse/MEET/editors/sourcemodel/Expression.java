package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing an expression parsed from Mathematica code.
 * Expressions are often multi-line and may contain other expressions.
 * Mathematica provides the method part(int) to access an expression
 * in an expression.  The position of an expression in source is determined
 * by examining the character range of all contained atoms in the expression; that
 * is the character range from the leftmost atom in the expression to the
 * rightmost atom in the expression determines the expression range.  By simply
 * counting the atoms in an expression, we can determine the subexpressions without having
 * to explicitly store them, since a parse is a complete parse on it's own.  For this
 * reason, subexpressions are lazily created as they are asked for (so part(2) on an expression
 * returns the second part).
 */
public class Expression extends ModelElement {

	private MExpr astRootNode_;
	private MathematicaSourceModel model_;
	private Expression parent_;

	/** 
	 * Creates an expression for a node in the AST.
	 * @param parent the parent expression; pass null if this is a root expression
	 * @param model the model which contains this expression.
	 */
	protected Expression(Expression parent, MExpr e, MathematicaSourceModel model) {
        parent_ = parent;
		astRootNode_ = e;
		model_ = model;
	}

	public boolean isA(ModelElementPredicate pred) {
		return pred.evaluate(this);
	}

	/**
	 * Only direct arguments 1..length() are tested; the head (part 0) and deeper levels are not.
	 */
	public List elementsForPredicate(ModelElementPredicate pred) {
		List subList = new ArrayList();

		for(int i = 1; i <= length(); i++){
			Expression currElement = part(i);

			if(pred.evaluate(currElement)){ 
				subList.add(currElement);	
			}
		}

		return subList;
	}
	
	/**
	 * Depth-first search that stops at the first match, testing this node before its arguments;
	 * the head is never visited.
	 */
	public boolean accept(ModelElementPredicate pred) {
	
		if(pred.evaluate(this)) return true;
		
		for(int i = 1; i <= length(); i++){
			Expression currElement = part(i);
			boolean retValue = currElement.accept(pred);
			if (retValue) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Return the string head of this expression.
	 * @return the head
	 */
	public String getHead() {
		return astRootNode_.head().toString();
	}

	public CharSequence getSource() {
		return getText(false);
	}

	/**
	 * Each call builds a fresh Expression wrapper around the AST node. Part 0 is the head, and
	 * part i maps to AST element i-1. Atoms have no parts above 0.
	 */
	public Expression part(int i) {

		if (i == 0) {
			return new Expression(this, astRootNode_.head(), model_);
		} else if (astRootNode_ instanceof MNormal && astRootNode_.length() > 0) {
			return new Expression(this, ((MNormal)astRootNode_).getElem(i - 1), model_);
		}

		// Atoms and empty normals reach this point for any i other than 0.
		throw new IndexOutOfBoundsException(
				"No element at position " + i);
	}


	public int length() {
		if (astRootNode_ instanceof MNormal) {
			MNormal ast = (MNormal)astRootNode_;
			return ast.length();
		}
		return 0;
	}


	public boolean normalQ() {
		return astRootNode_ instanceof MNormal;
	}

	public boolean stringQ() {
		return astRootNode_ instanceof MString;
	}


	public boolean symbolQ() {
		return astRootNode_ instanceof MSymbol;
	}

	public boolean errorQ() {
		return astRootNode_.isError();
	}

	public String toString() {
		return astRootNode_.toString();

	}

	public String toJavaString() {
		if (astRootNode_ instanceof MString) {
			return ((MString)astRootNode_).toJavaString();
		}
		return null;
	}

	public ModelElement getContainer() {
		return parent_;
	}

	public int[] getSourceRangeCorrect() {
		return model_.getSourceRange(astRootNode_);
	}

	/**
	 * Either offset coming back negative means the position is unknown, and the shared [0,0]
	 * default is returned instead.
	 */
	public int[] getSourceRange() {
		int[] retValue;
		if (astRootNode_ != null) {
			retValue = new int[2];
			retValue[0] = model_.startPositionFromTokenIndex(astRootNode_);
			retValue[1] = model_.endPositionFromTokenIndex(astRootNode_);
			if (retValue[0] < 0 || retValue[1] < 0) {
				retValue = DEFAULT_SOURCE_RANGE;
			}
		} else {
			retValue = DEFAULT_SOURCE_RANGE;
		}
		return retValue;
	}

	public SymbolLookup getNamespace() {
		return null;
	}

	public String getText(boolean filterChars) {
		if (astRootNode_ instanceof MOperator && astRootNode_.sameQ(MExpr.NULLexpr)) {
			return ""; // empty arguments are represented by the Null operator and have no text
		}
		int[] rng = getSourceRange();
		int start = rng[0];
		int end = rng[1];
		// The range end is inclusive, hence the +1: a range of [4,6] reads 3 characters.
		String res = model_.getText(start, end - start + 1);
		if (res == null) return res; // no text available
		if (filterChars) return StringUtilities.filterChars(res);
		return res;
	}

	/**
	 * Returns the root node of this Expression.
	 */
	public MExpr getRootNode() {
		return astRootNode_;
	}

	/**
	 * Returns the parent of this Expression.
	 */
	public Expression getParent() {
		return parent_;
	}

	/**
	 * Returns the index number that this expression represents in it's parent expression.
	 * @return the index; a value of 0 indicates this expression is the head; index > 0 indicate a normal argument.
	 * A return value of -1 indicates an error condition.
	 */
	public int getArgumentNumber() {
		// A root expression has no parent, so it gets -1.
		if (parent_ == null) {
			return -1;
		}
		MExpr parentExpr = parent_.getRootNode();
		int testPos = -1;
		// The match uses reference identity, not sameQ, so structurally equal siblings do not
		// confuse the lookup. The loop runs from 0 so the head can be found too.
		for (int i = 0; i <= parentExpr.length(); i++) {
			if (astRootNode_ == parentExpr.part(i)) {
				testPos = i;
				break;
			}
		}
		if (testPos > parentExpr.length()) {
			return -1;
		}
		return testPos;
	}

	/**
	 * Returns the next sibling of this expression, or null if none.
	 */
	public Expression getNextSibling() {
		if (parent_ == null) {
			return null;
		}
		int argNum = getArgumentNumber();
		// When getArgumentNumber returns -1 (no identity match), there is no sibling.
		if (argNum < 0 || argNum > parent_.length()) {
			return null;
		}
		if (argNum == parent_.length()) {
			return null;
		} else {
			return parent_.part(argNum + 1);
		}		
	}
	public Expression getLastSibling() {
		if (parent_ == null) {
			return null;
		}
		int argNum = getArgumentNumber();
		if (argNum < 0 || argNum > parent_.length()) {
			return null;
		}
		// The head has no previous sibling. Argument 1's previous sibling is the head (part 0).
		if (argNum == 0) {
			return null;
		} else {
			return parent_.part(argNum - 1);
		}		
	}
	public boolean listQ() {
		if (!(astRootNode_ instanceof MNormal)) return false;
		return astRootNode_.head().equals(MExpr.LISTexpr);
	}

	public MathematicaSourceModel getSourceModel() {
		return model_;
	}

	public boolean sameQ(Expression e)	{
		return astRootNode_.sameQ(e.getRootNode());
	}
}
