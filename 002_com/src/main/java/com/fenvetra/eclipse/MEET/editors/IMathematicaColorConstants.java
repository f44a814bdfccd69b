/*
 * Holds the RGB colors used for syntax highlighting, one constant per token kind. Each value has
 * components in 0–255. NUMERICAL_LITERAL, SYSTEM_SYMBOL and DEFAULT are all near black and differ
 * by only one or two in a single channel.
 */
package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.swt.graphics.RGB;

/** 
 * interface to hold syntax highlighting colors
 */
public interface IMathematicaColorConstants {
    final static RGB	COMMENT			    = new RGB(153,   153, 153);
    final static RGB	STRING_LITERAL		= new RGB(102,   102, 102);
    final static RGB	NUMERICAL_LITERAL	= new RGB(2,       0,   0);
    final static RGB	UNDEFINED_IDENTIFIER= new RGB(0,       0, 255);
    final static RGB	SYSTEM_SYMBOL 		= new RGB(0,       0,   1);
    final static RGB	LOCAL_VARIABLE		= new RGB(67,    137,  88); // dark green
    final static RGB	CONFLICTLOCAL_VARIABLE = new RGB(204,   0,   0);  
    final static RGB	MATCHING_BRACKETS_HIGHLIGHT = new RGB(130, 130, 130);  
    final static RGB	DEFAULT				= new RGB(0,       0,   2);
    final static RGB    PUBLIC_NON_SYSTEM_SYMBOL = new RGB(100,    100, 100);
    final static RGB    PRIVATE_NON_SYSTEM_SYMBOL= new RGB(0,      100, 192);
}
