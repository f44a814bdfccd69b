package com.fenvetra.eclipse.MEET.parsers;

import org.eclipse.core.resources.IFile;

/**
 * File parser interface, reponsible for parsing a Mathematica file to a MarkElement[] array
 *
 */
public interface IMathematicaFileParser {
	/**
	 * Performs parsing operation on the passed IFile
	 * @param f the file to parse
	 * @return the elements found in the file
	 */
	public MarkElement[] parse(IFile f);

}
