package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * $DOC$ Context model elements represent the context in which a namespace exists. These contexts
 * are based on the expression that starts the context, e.g. "BeginPackage[...]" or "Begin[...]".
 * Contexts exist in memory and contain lists of elements that exist within them.
 */
public class Context extends ModelElement {

	
	/** $DOC$ The name of the context (like "Foo`Bar`Baz" or "Foo") */
	private String name_; 
	/** $DOC$ The expressions contained in this context */
	private List /* Expression */ expressions_; 
	/** $DOC$ The parent context, or null if this is the root context */
	private Context parent_; 
	/** $DOC$ The namespace for this context */
	private ContextSymbolLookup contextNamespace_; 

	/** $DOC$ The expression that defines this context */
	Expression contextExpr_; 
	
	/**
	 * Namespace for a Context. Only local symbol listing is supported; existence checks always
	 * return false.
	 */
	public class ContextSymbolLookup implements SymbolLookup {

		public boolean exists(String symbolName) {
			// Always false, whatever symbols the context defines.
			return false;
		}

		public List getAllVisibleSymbols() {
			// Returns null, not an empty list, so callers must check for null.
			return null;
		}

		public List getLocalSymbolsDefinedInThisScope() {
			List symbols = new ArrayList();
			// Add the symbols defined by messages, assignments and functions within ourselves
			
			for(Iterator iter = expressions_.iterator(); iter.hasNext(); ) {
				Expression currExpr = (Expression)iter.next();
				if(currExpr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
					MessageDefinition var = new MessageDefinition(currExpr);
					// For "f::usage = ..." this adds "f".
					symbols.add(var.getSymbolOfMessage().toString());
				}
				else if(currExpr.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
					AssignedVariable var = new AssignedVariable(currExpr);
					// The head of the left hand side is used, so "x = 1" gives "x" and "a[1] = 2"
					// gives "a".
					symbols.add(var.getSymbol().getHead().toString());
				}
				else if(currExpr.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
					FunctionDefinition func = new FunctionDefinition(currExpr);
						// The name is passed without filtering its context.
						symbols.add(func.getFunctionName(false));
				}
			}
			
			return symbols;
		}
		
	}


	/**
	 * $DOC$ Constructs a Context instance from a list of expressions and a the name of the context.
	 * the list of expressions being the expressions defining the context.
	 * @param contextName the string representation of the name of the context
	 * @param expressions a List of Expressions that define the functionality of the context.
	 * @param contextExpr the expression that defines the context
	 */
	public Context(String contextName, List /* Expression */ expressions, Expression contextExpr) {
		// A context built this way has no parent and is treated as the root.
		this(null, contextName, expressions, contextExpr);
	}

	/**
	 * $DOC$ Constructs a Context instance from a context name and a list of expressions
	 * @param parent - the parent context within which this one is contained
	 * @param contextName the context name as a String
	 * @param expressions the list of Expressions from within the context
	 * @param contextExpr the expression that defines the context
	 */
	public Context(Context parent, String contextName, List /* Expression */ expressions, Expression contextExpr) {
		name_ = contextName;
		expressions_ = expressions;
		parent_ = parent;
		contextExpr_ = contextExpr;
	}

	/**
	 * $DOC$ Returns the immediate container of this model element.
	 * @return the model element that contains this one, or <code>null</code> if this is the root.
	 */
	public ModelElement getContainer() {
		return parent_;
	}

	/**
	 * $DOC$ Returns the full name of this context element (including parent context)
	 * @return the full name (nested with '`' separators) of the context
	 */
	public String getFullName() {
		if(parent_ != null) {
			// Names are joined without inserting a separator. For example, parent "Foo`" and child
			// "Bar`" give "Foo`Bar`", so each name must carry its own trailing backtick.
			return parent_.getFullName() + name_; 
			}
		return name_;
	}
	
	/**
	 * $DOC$ Returns just the local name of the context element (name within the parent context)
	 * @return the local name of the context
	 */
	public String getRelativeName() {
		                                         	return name_;
	}

	/** 
	 * $DOC$ Returns the source range (start index and end index) of the model element within the source text.
	 * @return an array containing the start and end indexes of the source element.
	 */ 
	public int[] getSourceRange() {
		// The range runs from the start of the first expression to the end of the last one. An
		// empty list, or an inverted span such as start 40 and end 10, falls back to
		// DEFAULT_SOURCE_RANGE.
		if(expressions_.size() > 0) {
			Expression start = (Expression)expressions_.get(0);
			Expression end = (Expression)expressions_.get(expressions_.size()-1);
			int[] retValue = new int[2];
			retValue[0] = start.getSourceRange()[0];
			retValue[1] = end.getSourceRange()[1];
			if(retValue[0] <= retValue[1]) return retValue;
		}
		return DEFAULT_SOURCE_RANGE;
	}
	
	/**
	 * $DOC$ Gets the symbol lookup mechanism for this namespace.
	 * @return the SymbolLookup for this context
	 */
	public com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup getNamespace() {
		// One lookup is created on first use and reused after that. It reads expressions_ live, so
		// later changes to the list show through.
		if(contextNamespace_ == null) {
			// lazy instantiation done here
			contextNamespace_ = new ContextSymbolLookup();
		}
		return contextNamespace_;
	}

	/**
	 * $DOC$ Gets the list of expressions contained in the context.
	 * @return the expressions within the context
	 */
	public /* List */ List getExpressions() {
		// The live list is returned, not a copy.
		return expressions_;
	}

	/**
	 * $DOC$ Gets the expression that defines the context (i.e. Begin... or BeginPackage...)
	 * @return the expression that defines the context
	 */
	public Expression getContextExpr() {
		return contextExpr_;
	}

	
}
