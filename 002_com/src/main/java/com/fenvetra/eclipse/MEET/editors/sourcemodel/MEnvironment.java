package com.fenvetra.eclipse.MEET.editors.sourcemodel;

/**
 * Lets Package leave system symbols out of its public symbol names.
 */
public interface MEnvironment {
	
	/**
	 * Returns true if the argument is the name of a system symbol,
	 * false otherwise.
	 */
	boolean isSystemSymbol(String symbolName);

}
