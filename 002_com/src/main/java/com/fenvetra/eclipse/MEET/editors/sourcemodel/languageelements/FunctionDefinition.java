package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * The FunctionDefinition model element represents a Mathematica function definition, including
 * the attributes associated with the definition. Note that this is different from a Function
 * instance used for instantiating in Mathematica programs such as "f[...]" are NOT referred
 * to as a FunctionDefinition model elements.
 */
public class FunctionDefinition extends ModelElement {
	
	/**
	 * In MExpression terminology we characterize a FunctionDefinition as an expression
	 * that has one of the following symbols as its head:
	 * Set, SetDelayed, UpSet, UpSetDelayed with two parts, where the left hand side is part 1, or
	 * TagSet, TagSetDelayed with three parts, where the left hand side is part 2.
	 * 
	 * The left hand side must not be a MessageName expression. After skipping an optional
	 * Condition wrapper it must be a normal expression (e.g. f[x_]).
	 */
	private static class FunctionDefinitionPredicate extends AbstractExpressionPredicate {

		protected boolean evaluateForExpression(Expression e) {
			// For Set-style heads the left hand side is part 1; for Tag forms it is part 2,
			// because part 1 is the tag.
			Expression work = skipCompoundExpression(e);
			String head = work.getHead().toString();
			if(head.equals("Set") || head.equals("SetDelayed")||
				head.equals("UpSet") || head.equals("UpSetDelayed")
		    ) {
					// A wrong part count means the expression is not a definition. Rejecting it
					// here keeps part(1) or part(2) from reading a missing part.
					if(work.length() != 2) {
					return false;
				}
				work = work.part(1);
			}
			
			else if(head.equals("TagSet") || head.equals("TagSetDelayed")) {
				if(work.length() != 3) {
					return false;
				}
				work = work.part(2);
			}
			
			else {
				return false;
			}
			
			//message definitions (f::msg = ...) are not function definitions,
			//so we'd rather filter them out
			if(work.getHead().toString().equals("MessageName")) {
				return false;
			}
			
			//we need to skip a condition expression as represented in code like:
			//	f[x_] /; x > 0 := 1
			//in order to force the function detection algorithm (based on Expression#normalQ())
			//to return TRUE for the conditioned left hand side

			work = skipConditionExpression(work);
			// A bare symbol on the left, as in "x = 1", is not normal. So plain assignments fail
			// here and go to AssignedVariable.
			return work.normalQ();
		}
	}

	/** The singleton predicate instance */
	public final static ModelElementPredicate FUNCTION_PREDICATE = new FunctionDefinitionPredicate();

	/** The expression that contains this function (the definition) */
	private Expression funcDef_;
	
	/**
	 * This flag indicates if the given expression represents TagSet or
	 * TagSetDelayed definition
	 */
	private boolean tagDef_;

	/**
	 * Constructs a FunctionDefinition instance from an expression.
	 * @param funcDef the expression that contains the definition for this function
	 */
	public FunctionDefinition(Expression funcDef) {
		funcDef_ = funcDef;
		tagDef_ = false;
		Expression work = skipCompoundExpression(funcDef_);
		// tagDef_ is set only for a three-part TagSet or TagSetDelayed. The accessors below choose
		// part 2 or part 1 based on it.
		if(work.getHead().toString().equals("TagSet") || work.getHead().toString().equals("TagSetDelayed")) {
			if(work.length() == 3) tagDef_ = true;
		}
	}

	/**
	 * Returns the function name without the definition (e.g. "f" vs. "f[x_]" )
	 * @return the function name as a String
	 */
	public String getFunctionName(boolean filterContext) {
		Expression work = skipCompoundExpression(funcDef_);
		
		work = (tagDef_) ? work.part(2) : work.part(1);
		work = skipConditionExpression(work);
		// If getText returns null, the full string form of the expression is used instead.
		String name = work.getText(filterContext);
		if(name == null) {
			name = work.toString();
		}
		return name;
	}

	/**
	 * Returns the function names (e.g. "f" vs. "f[x_]" )
	 * For tagged sets names will contain tag name as prefix
	 * 
	 * @return the function name as a String
	 */
	public String getExtendedFunctionName(boolean filterContext) {
		if (!tagDef_) return getFunctionName(filterContext);
		Expression work = skipCompoundExpression(funcDef_);
		String tag = work.part(1).getText(filterContext);
		String fun = work.part(2).getText(filterContext);
		// String concatenation never yields null, so the null branch below never runs. A null part
		// text shows up as "null" inside the name.
		String name = tag + " /: " + fun;
		if(name == null) {
			name = work.toString();
		}
		return name;
	}
	
	/**
	 * Returns the innermost head of the function's left hand side (e.g. "f" for "f[x_][y_]")
	 * @return the function head name as a String
	 */
	public String getFunctionHeadName() {
		Expression work = skipCompoundExpression(funcDef_);
		work = (tagDef_) ? work.part(2) : work.part(1);
		work = skipConditionExpression(work);
		while(work.normalQ()) work = work.part(0);
		return work.toString();
	}
	
	/**
	 * Skips expression with "Condition" head. 
	 * If some expr has top-head symbol equals "Condition" and at least one part,
	 * then this method will return the first item of given expression (expr)
	 * 
	 * @param work the expression of interest
	 * @return a expression that is not of the type Condition
	 */
	private static final Expression skipConditionExpression(Expression work) {
		// getHead is compared directly to the String "Condition", not through toString as in the
		// predicate. So this match depends on how the Expression's equals handles Strings.
		if(work != null && "Condition".equals(work.getHead())) {
			if(work.length() > 0) {
				work = work.part(1);
			}
		}
		return work;
	}
	
	/**
	 * Returns the list of arguments for the function (i.e. "x_" and "y_" for "f[x_, y_]")
	 * @return a List of Expression instances for the function arguments
	 */
	public List /* Expression */ getArgumentList() {
		List retValue = new ArrayList();
		Expression work = skipCompoundExpression(funcDef_);
		
		work = (tagDef_) ? work.part(2) : work.part(1);
		
		work = skipConditionExpression(work);
		int length = work.length();
		// A non-normal left hand side, or one with no arguments, gives an empty list.
		if(length > 0) {
			for(int i = 1; i <= length; i++) {
				retValue.add(work.part(i));
			}
			return retValue;
		}
		return retValue;
	}

	/**
	 * Returns the body of this function definition.
	 * @return always <code>null</code>
	 */
	public Expression getBody() {
		return null;
	}

	/**
	 * Returns the immediate container of this model element.
	 * @return the model element that contains this one, or <code>null</code> if this is the root.
	 */
	public ModelElement getContainer() {
		return funcDef_.getContainer();
	}

	/** 
	 * Returns the source range (start index and end index) of the model element within the source text.
	 * @return an array containing the start and end indexes of the source element.
	 */ 
	public int[] getSourceRange() {
		Expression expr = skipCompoundExpression(funcDef_);
		return expr.getSourceRange();
	}

	/**
	 * Returns the symbol lookup mechanism for this namespace.
	 * @return <code>null</code> for this context
	 */
	public com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup getNamespace() {
		return null;
	}
	
    /** 
     * Returns the source range (start index and end index) of the left hand side of the definition.
     * Falls back to the range of the whole definition if the expression is malformed.
     * @return an array containing the start and end indexes of the function name.
     */ 
    public int[] getSourceRangeName() {
		// For Tag forms this returns the range of part 2 only, without the tag. Malformed lengths
		// fall back to the whole range.
		Expression expr = skipCompoundExpression(funcDef_);
		if (tagDef_) {
			if (expr.length() != 3) return getSourceRange();
			return expr.part(2).getSourceRange();
		}
		if (expr.length() != 2) return getSourceRange();
		return expr.part(1).getSourceRange();
    }
    
    /**
     * Returns the source range spanning from the tag to the left hand side for tagged definitions,
     * otherwise the range of the left hand side.
     * @return an array containing the start and end indexes of the extended function name.
     */
    public int[] getExtendedSourceRangeName() {
		if (!tagDef_) return getSourceRangeName();
		Expression expr = skipCompoundExpression(funcDef_);
		if (expr.length() != 3) return getSourceRangeName();
		int[] tagRng = expr.part(1).getSourceRange();
		int[] funRng = expr.part(2).getSourceRange();
		// A tag range that does not end before the function range falls back to the name range
		// alone. This keeps the combined start no greater than its end.
		if (tagRng[1] >= funRng[0]) return getSourceRangeName();
		int[] res = new int[2];
		res[0] = tagRng[0];
		res[1] = funRng[1];
		return res;
	}

}
