/*
 * Pairs a ReplaceEdit with a flag marking it as zero-length.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

public class ParentArgument {
	ReplaceEdit fEdit;
	boolean fZeroLength;
	
	ParentArgument( ReplaceEdit edit, boolean zerolen ) {
		fEdit = edit;
		fZeroLength = zerolen;
	}
}
