/*
 * Integer token codes that the backward scanner returns: four for braces and brackets, plus
 * end-of-scan and unknown.
 */
package com.fenvetra.eclipse.MEET.editors.autoindent;

/**
 * Token symbols returned by the <code>MathematicaHeuristicScanner</code>.
 */
public class Symbols {
	static final int OPENBRACE = 0;
	static final int CLOSEBRACE= 1;
	static final int OPENBRACKET= 2;
	static final int CLOSEBRACKET= 3;
	
	static final int EOF= 4;
	static final int UNKNOWN= 5;

}
