package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import java.util.Arrays;
import java.util.List;

/**
 * A List of attribute symbols that can appear on a Mathematica function definition. 
 * @see FunctionDefinition
 */
public class Attributes {
	/**
	 * Attribute marking a symbol as a numeric function
	 */
	public final static String NUMERIC_FUNCTION_ATTR = "NumericFunction";
	/**
	 * Used for marking a symbol definition as constant symbol
	 */
	public final static String CONSTANT_ATTR = "Constant";
	
	/**
	 * Attribute marking a function as holding all of its arguments unevaluated
	 */
	public final static String HOLD_ALL = "HoldAll";
	
	/**
	 * Raw List of attribute names as Strings, built once in the static block.
	 */
	public final static List ATTRIBUTE_LITERALS;
	
	static {
		// Arrays.asList gives a fixed-size list, so add or remove throws
		// UnsupportedOperationException; set still works.
		List aList = 
			Arrays.asList(new String[]{
				"HoldAll", "HoldFirst", "HoldRest", "HoldAllComplete", "NHoldAll", "NHoldFirst",
				"NHoldRest", "SequenceHold", "Listable", "Orderless", "Flat", "OneIdentity", "Constant",
				"NumericFunction", "Protected", "ReadProtected", "Locked"
			});
		ATTRIBUTE_LITERALS = aList;
	}
}
