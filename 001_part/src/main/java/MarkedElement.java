/**
 * A named span of source text with its offset, length, line number and position within the line.
 */
public class MarkedElement
{
	public String headingName;

	public int offset;

	public int length;

	public int lineno;

	public int linepos;

	public MarkedElement(String headingName, int offset, int length, int lineno, int linepos)
	{
		this.headingName = headingName;
		this.offset = offset;
		this.length = length;
		this.lineno = lineno;
		this.linepos = linepos;
	}

}
