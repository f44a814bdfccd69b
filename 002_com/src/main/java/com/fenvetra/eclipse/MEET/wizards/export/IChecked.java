/*
 * Exposes one checked flag; ProjectContents skips Documentation folders while it is false.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

public interface IChecked {
	boolean isChecked();
}
