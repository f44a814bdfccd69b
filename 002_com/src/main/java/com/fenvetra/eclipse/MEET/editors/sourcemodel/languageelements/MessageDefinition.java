package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;

/**
 * $DOC$ Message definition model elements represent the assignment of a value to a message name
 */
public class MessageDefinition extends ModelElement {
	/**
	 * $DOC$ Predicate used to filter for MessageDefinition type nodes
	 */
	private static class MessageDefinitionPredicate extends AbstractExpressionPredicate {

		/**
		 * $DOC$ Returns true if a given expression is of the form Head[Expr, ...] where Expr is an MessageName expression
		 * 
		 * @param setExpr
		 *            The Expression to evaluate
		 * @return True if the expression type indicates an assignment
		 * @see AbstractExpressionPredicate#evaluateForExpression(Expression)
		 */
		protected boolean evaluateForExpression(Expression setExpr) {
			// Matches "f::m = ..." and "f::m := ...". Part 1 must have a MessageName head,
			// compared here against the String.
			setExpr = skipCompoundExpression(setExpr);
			String head = setExpr.getHead().toString();
			if("Set".equals(head) || 
				"SetDelayed".equals(head)) {
				if(setExpr.length() > 0) {
					Expression msgName = setExpr.part(1);
					if("MessageName".equals(msgName.getHead())) {
						if(setExpr.length() >= 2) {
							return true;
						}
						else return false;
					}
				}
			}
			return false;
		}
	}

	/** $DOC$ The singleton predicate instance */
	public final static ModelElementPredicate MESSAGE_DEFINITION_PREDICATE = new MessageDefinitionPredicate();

	/** $DOC$ The expression on which this model element is based */
	private Expression msgExpr_;

	/**
	 * $DOC$ Constructs an instance based on the given Expression.
	 * 
	 * @param currMsg -
	 *            the expression on which this instance is based.
	 */
	public MessageDefinition(Expression currMsg) {
		msgExpr_ = currMsg;
	}

	/**
	 * $DOC$ Gets the symbol from the "MessageName[...,...]" or null when it doesn't exist. Returns first argument of
	 * MessageName expression. For example, for "f::used" the symbol "f" will be returned.
	 * 
	 * @return the symbol used as tag of the message
	 */
	public Expression getSymbolOfMessage() {
		Expression msgName = getMessageNameExpr();
		if(msgName != null) 
			return msgName.part(1);

		return null;
	}

	/**
	 * $DOC$ Gets the message label without the symbol name. For example, for "f::used" the "used" will be returned.
	 * Please note that this method doesn't return a Java string, but Expression
	 * 
	 * @return the message label
	 */
	public Expression getMessageName() {
		Expression msgName = getMessageNameExpr();
		if(msgName != null) 
			return  msgName.part(2);
		
		return null;
	}
	
	/**
	 * $DOC$ Returns the message label without the symbol name. 
	 * For example, for "f::used" will be a Java String "used". 
	 * If the label is a string literal, its Java string value is returned.
	 * @return the message label as String
	 */
	public String getMessageNameString() {
		Expression msgName = getMessageName();
		if(msgName == null) return null;
		// A string literal label is unquoted through MString.toJavaString. Any other label uses
		// its textual form.
		MExpr e = msgName.getRootNode();
		if(e instanceof MString) {
			return ((MString)e).toJavaString();
		}
		return e.toString();
	}
	
	
	/**
	 * Returns an expression containing the message
	 * @return expr containing the msg
	 */
	public Expression getMessage() {
		// Returns null when there is no right hand side.
		if(skipCompoundExpression(msgExpr_).length() > 1) {
			return skipCompoundExpression(msgExpr_).part(2);
		}
		return null;
	}
	
	/**
	 * Gets the String-type message from the expression. If the message is a StringJoin,
	 * the quotes surrounding each joined part are stripped and the parts are concatenated;
	 * otherwise the string form of the message expression is returned.
	 * @return the text of the message from the expression, using string-style message assumption
	 */
	public String getMessageText() {
		StringBuffer res = new StringBuffer();
		Expression e = getMessage();
		// getMessage may return null, and getMessageText does not check for it.
		if(!"StringJoin".equals(e.getHead())) {
			return e.toString();
		}
		for(int i = 1;i <= e.length(); i++) {
			// Each part of a StringJoin has its quotes removed before joining. For example, "a" <>
			// "b" gives ab.
			res.append(StringUtilities.stripQuotes(e.part(i).toString()));
		}
		return res.toString();
	}
	/**
	 * Returns the expression for the message name (f::used) or null if that of the form doesn't exist in this node
	 * @return expr for message name
	 */
	private Expression getMessageNameExpr() {
		Expression retValue = null;
		Expression msgName = skipCompoundExpression(msgExpr_).part(1);
		if("MessageName".equals(msgName.getHead())) {
		    if(msgName.length() > 0) 
		    	retValue = msgName;
		}
		return retValue;
	}

	/**
	 * $DOC$ Returns the immediate container of this model element.
	 * 
	 * @return the model element that contains this one, or <code>null</code>
	 *         if this is the root.
	 */
	public ModelElement getContainer() {
		return skipCompoundExpression(msgExpr_).getContainer();
	}

	/**
	 * $DOC$ Returns the source range (start index and end index) of the message's symbol within the source text.
	 * 
	 * @return an array containing the start and end indexes of the source element.
	 */
	public int[] getSourceRange() {
		// The range is that of the message's symbol, not the whole definition. If there is no
		// MessageName, exp is null.
		Expression exp = getSymbolOfMessage();
		return exp.getSourceRange();
	}

	/**
	 * $DOC$ Returns the symbol lookup mechanism for this namespace.
	 * 
	 * @return <code>null</code> for this context
	 */
	public com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup getNamespace() {
		return null;
	}

}
