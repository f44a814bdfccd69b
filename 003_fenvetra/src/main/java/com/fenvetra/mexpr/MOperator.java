package com.fenvetra.mexpr;

/**
 * The head of an expression written with operator syntax, such as Plus in <code>a+b</code>, List
 * in <code>{a}</code> or Parenthesis in <code>(a)</code>. It is a symbol with that name, but its
 * text is the operator between the parts rather than a part of its own, so formatters copy the
 * text between the parts instead of visiting the head. The <code>MExpr</code> head constants are
 * MOperators.
 */
public class MOperator extends MSymbol {

	/**
	 * As an MSymbol of the same name it is sameQ to a plain symbol; only instanceof or identity
	 * tells them apart.
	 */
	public MOperator(String name) {
		super(name);
	}
}
