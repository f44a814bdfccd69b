package com.fenvetra.eclipse.MEET.parsers;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A named span of source text with its offset, length, line number and position within the line,
 * and the element (e.g. the file) it belongs to.
 */
public class MarkElement
{
	/**
	 * Public mutable fields; the constructor checks none of them, so a null parent or name is
	 * accepted.
	 */
	public IAdaptable parent;

	public String headingName;

	public int offset;

	public int length;

	/**
	 * lineno and linepos are stored as given; nothing here ties them to offset.
	 */
	public int lineno;

	public int linepos;

	public MarkElement(IAdaptable parent, String headingName, int offset, int length, int lineno, int linepos)
	{
		this.parent = parent;
		this.headingName = headingName;
		this.offset = offset;
		this.length = length;
		this.lineno = lineno;
		this.linepos = linepos;
	}

}
