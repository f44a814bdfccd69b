/*
 * Checks whether a symbol exists and lists either every visible symbol or the symbols local to
 * this scope.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import java.util.List;

public interface SymbolLookup {
	public boolean exists(String symbol);
	public List getAllVisibleSymbols();
	public List getLocalSymbolsDefinedInThisScope();	
}
