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
 * A proxy for a subexpression in the expression model.
 */

public class Expression extends ModelElement
{
	/**
	 * Proxy over a parsed node. Positions are 1-based, and position 0 is the head.
	 */
	private MExpr				astRootNode_;
	private MathematicaSourceModel
								model_;
	private Expression			parent_;

	protected Expression (Expression parent, MExpr e, MathematicaSourceModel model)
	{
		parent_ = parent;
		astRootNode_ = e;
		model_ = model;
	}

 	public boolean isA(ModelElementPredicate pred)
 	{
 		return pred.evaluate(this);
 	}

	/**
	 * Checks direct children only; accept below searches the whole subtree.
	 */
	public java.util.List elementsForPredicate (ModelElementPredicate pred)
	{
		List subList = new ArrayList();
		for (int i = 1; i <= this.length(); i++)
		{
			Expression currElement = this.part(i);
			if(pred.evaluate(currElement))
				subList.add(currElement);
		}
		return subList;
	}

	/**
	 * Depth-first search that stops at the first match, with the node itself tested before its
	 * children.
	 */
	public boolean accept (ModelElementPredicate pred)
	{
		if(pred.evaluate(this))
			return true;
		for (int i = 1; i <= this.length(); i++)
		{
			Expression currElement = this.part(i);
			boolean retValue = currElement.accept(pred);
			if(retValue)
				return true;
		}
		return false;
	}

	public String getHead ()
	{
		return astRootNode_.head().toString();
	}

	public CharSequence getSource()
	{
		return getText(false);
	}

	public Expression part (int i)
	{
		// Read-only version
		if(i == 0)
			return new Expression(this, astRootNode_.head(), model_);
		// Any index other than 0 on a non-normal, or on a normal with no arguments, throws.
		if((astRootNode_ instanceof MNormal) && astRootNode_.length() > 0)
			return new Expression(this, ((MNormal)astRootNode_).getElem(i - 1), model_);	// getElem is zero based: position 0 is the first element.
		else
			throw new IndexOutOfBoundsException("No element at position " + i);
	}
	
	public int length()
	{
		if(astRootNode_ instanceof MNormal)
		{
			MNormal ast = (MNormal) astRootNode_;
			return ast.length();
		}
		else
			return 0;
	}

	public boolean normalQ ()
	{
		return astRootNode_ instanceof MNormal;
	}

	public boolean stringQ ()
	{
		return astRootNode_ instanceof MString;
	}

	public boolean symbolQ ()
	{
		return astRootNode_ instanceof MSymbol;
	}

	public boolean errorQ ()
	{
		return astRootNode_.isError();
	}

	public String toString ()
	{
		return astRootNode_.toString();
	}

	public String toJavaString ()
	{
		if(astRootNode_ instanceof MString)
			return ((MString)astRootNode_).toJavaString();
		else
			return null;
	}

	public ModelElement getContainer ()
	{
		return parent_;
	}

	public int[] getSourceRangeCorrect ()
	{
		// This computes the source range from the source position attributes of an MExpr 
		return model_.getSourceRange(astRootNode_);
	}

  /**
   *  Returns the source range (a begin and end char position offset couple).
   *  If the source range could not be computed, (e.g because the node was synthetised),
   *  DEFAULT_SOURCE_RANGE is returned.
   */
	public int[] getSourceRange()
	{
		int[] retValue;

		if(astRootNode_ != null)
		{
			retValue = new int[2];
			retValue[0] = model_.startPositionFromTokenIndex(astRootNode_);
			retValue[1] = model_.endPositionFromTokenIndex(astRootNode_);	// This is the last character position of the token composed
			if(retValue[0] < 0 || retValue[1] < 0)
				retValue = DEFAULT_SOURCE_RANGE;	// Couldn't find it
		}
		else
			retValue = DEFAULT_SOURCE_RANGE;

		return retValue;
	}

	public SymbolLookup getNamespace ()
	{
		return null;
	}

	/**
	 * Return the ModelElements source text. May be the default value.
	 * 
	 * @param filter Optionally remove linebreaks and multiple spaces.
	 * @return The concatenated string values of all ModelElement terminals or the default value if not available.
	 */
	public String getText (boolean filter)
	{
		if (astRootNode_ instanceof MOperator && astRootNode_.sameQ(MExpr.NULLexpr))
			return "";
		int[] rng = getSourceRange();
		int start = rng[0];
		int end = rng[1];
		// The end offset is inclusive, hence the +1. A DEFAULT_SOURCE_RANGE result is passed
		// through as is.
		String res = model_.getText(start, end-start+1);
		if(res == null)
			return res;
		if(filter)
			return StringUtilities.filterChars(res);
		return res;
	}

	public MExpr getRootNode()
	{
		return astRootNode_;
	}

	public Expression getParent()
	{
		return parent_;
	}

	/**
	 * Find and return the argnumber of the current expression in the calling expression.
	 * Note that 0 corresponds to the head.
	 */

	public int getArgumentNumber()
	{
		// Returns -1 for a root, and for a node that is not found by identity (==) among its
		// parent's parts.
		if(parent_ == null)
			return -1;
		MExpr parentExpr = parent_.getRootNode();
		int testPos = -1;
		for(int i = 0; i <= parentExpr.length(); i++)
		{
			// Nodes are matched by reference, so an equal but distinct subexpression is not found.
			if(astRootNode_ == parentExpr.part(i))
			{
				testPos = i;
				break;
			}
		}
		if(testPos > parentExpr.length())
			return -1;
		else
			return testPos;
	}

	/**
	 * Return the next sibling or null if calling expression is last.
	 */

	public Expression getNextSibling()
	{
		if(parent_ == null)
			return null;
		int argNum = getArgumentNumber();
		if(argNum < 0 || argNum > parent_.length())
			return null;
		if(argNum == parent_.length())
			return null;
		// Works because the element number is also the position passed to part.
		return parent_.part(argNum + 1);
	}

	/**
	 * Return the last sibling or null if calling expression is first.
	 */

	public Expression getLastSibling()
	{
		if(parent_ == null)
			return null;
		int argNum = getArgumentNumber();
		if(argNum < 0 || argNum > parent_.length())
			return null;
		// The head, at position 0, has no previous sibling. The first argument's previous sibling
		// is the head.
		if(argNum == 0)
			return null;
		return parent_.part(argNum - 1);
	}

	public boolean listQ ()
	{
		if(astRootNode_ instanceof MNormal)
			return astRootNode_.head().equals(MExpr.LISTexpr);
		else
			return false;
	}

	public MathematicaSourceModel getSourceModel ()
	{
		return model_;
	}

	public boolean sameQ (Expression e)
	{
		return astRootNode_.sameQ(e.getRootNode());
	}
}
