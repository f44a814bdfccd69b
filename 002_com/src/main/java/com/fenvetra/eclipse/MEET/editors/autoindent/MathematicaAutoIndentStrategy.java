/*
 * Adjusts what is typed into a Mathematica editor. On a newline it copies the current line's
 * leading whitespace and may add one indent level. On a typed closing brace or bracket it may
 * re-indent the line to match the line of the matching opener. customizeDocumentCommand is the
 * entry point and picks the newline path or the single-key path; each path builds a new backward
 * scanner over the document to count or match braces and brackets. The preference flags are read
 * once, in the constructor, so an existing instance does not see later preference changes.
 */
package com.fenvetra.eclipse.MEET.editors.autoindent;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

public class MathematicaAutoIndentStrategy extends DefaultIndentLineAutoEditStrategy
{

	boolean fEnableSmartIndent;
	boolean fIndentWithSpaces;
	boolean fIndentCloseBraceToOpen;
	boolean fIndentCloseBracketToOpen;
	boolean fIndentExtraAfterOpenBracket;
	boolean fIndentExtraAfterOpenBrace;
	/**
	 * Number of spaces added per indent level when indenting with spaces; a tab is used otherwise.
	 */
	int fTabWidth;
	
	public MathematicaAutoIndentStrategy(int tabwidth)
	{
		IPreferenceStore store = MEETPlugin.getDefault().getPreferenceStore();
		
		fEnableSmartIndent = store.getBoolean("com.fenvetra.eclipse.smartindenting.enable");
		fIndentWithSpaces = store.getBoolean("com.fenvetra.eclipse.indentwithspaces");
		fIndentCloseBraceToOpen = store.getBoolean("com.fenvetra.eclipse.indent.closebrace.toopen");
		fIndentCloseBracketToOpen = store.getBoolean("com.fenvetra.eclipse.indent.closebracket.toopen");
		fIndentExtraAfterOpenBracket = store.getBoolean("com.fenvetra.eclipse.indent.extra.afteropenbracket");
		fIndentExtraAfterOpenBrace = store.getBoolean("com.fenvetra.eclipse.indent.extra.afteropenbrace");
		
		fTabWidth = tabwidth;
		
	}
	
	
	
	/**
	 * Scans backwards from position to start and keeps net counts of braces and brackets. Example:
	 * "f[x_] := Module[{a}," gives brace count 0 and bracket count 1, so an extra indent is added
	 * only if the after-bracket flag is set.
	 */
	protected boolean shouldIndent(MathematicaHeuristicScanner scanner,int start,int position)throws BadLocationException
	{
		int count1=0;
		int count2=0;
		scanner.setPosition(position);
		while(true) {
			int token = scanner.previousToken();
			position = scanner.getPosition();
			// getPosition is the offset of the token just read, so a token before start stops the
			// loop without being counted.
			if(position < start || token == Symbols.EOF) break;
			switch(token) {
			case Symbols.OPENBRACE:
				count1++;
				break;
			case Symbols.CLOSEBRACE:
				count1--;
				break;
			case Symbols.OPENBRACKET:
				count2++;
				break;
			case Symbols.CLOSEBRACKET:
				count2--;
				break;
			default:
					break;
			}
		}
		
		if( (count1 > 0 && fIndentExtraAfterOpenBrace) ||
			(count2 > 0 && fIndentExtraAfterOpenBracket)
		  )
			return true;
		
		return false;
	}
	
	/**
	 * Add indentation to StringBuffer
	 * @param buff
	 */
	void addIndent(StringBuffer buff)
	{
		if( fIndentWithSpaces ) {
			for(int i = 0; i < fTabWidth; i++)
				buff.append(' ');
		}else
			buff.append("\t");
	}
	
	
	/**
	 * Auto indent after a new line
	 * 
	 * @param d
	 * @param c
	 */
	private void autoIndentAfterNewLine(IDocument d,DocumentCommand c)
	{
		// With no cursor offset or an empty document there is no line to take indentation from.
		if ( c.offset == -1 ||
			 d.getLength() == 0 
				)
		{
			return;
		}
		
		try {
			// At the end of the document the line is looked up from the last character.
			int p=(c.offset == d.getLength() ? c.offset -1 : c.offset);
			IRegion info=d.getLineInformationOfOffset(p);
			int start=info.getOffset();
			int endWS=findEndOfWhiteSpace(d,start,c.offset);
			
			MathematicaHeuristicScanner scanner=new MathematicaHeuristicScanner(d);
			
			// Only the text between the line's first non-blank character and the cursor is
			// counted; text after the cursor is ignored.
			boolean indent = shouldIndent(scanner,endWS,c.offset - 1);
			
			// Result is the delimiter, then the copied leading whitespace, then at most one extra
			// indent level.
			StringBuffer buf=new StringBuffer(c.text);
			if(endWS > start)
				buf.append(d.get(start,endWS-start));
			if(indent)
				addIndent(buf);
			
			c.text=buf.toString();
		} catch (BadLocationException e) {
		}
		
		
	}
	
	
	private void smartIndentAfterClosingCharacter(IDocument d,DocumentCommand c,int openToken,int closeToken)
	{
		if( c.offset == -1 ||
			 d.getLength() == 0
			)
			return;
		
		try {
			int p=(c.offset == d.getLength() ? c.offset -1 : c.offset);
			int line=d.getLineOfOffset(p);
			int start=d.getLineOffset(line);
			
			int whiteend=findEndOfWhiteSpace(d,start,c.offset);
			
			MathematicaHeuristicScanner scanner=new MathematicaHeuristicScanner(d);
			
			// if we do not have white space from the beginning of the line to the cursor, 
			// dont do the indentation
			if( whiteend != c.offset )
				return;
			
			// Depth starts at 1 because the typed closer is not yet in the document.
			int openOffset=findOffsetOfOpen(scanner,c.offset,openToken,closeToken);
			if( openOffset != -1 ) {
				int indLine=d.getLineOfOffset(openOffset);
				
				// if indent line is not in same line, replace the indentation
				// of this line with the one of the found line
				if( indLine != -1 &&
					indLine != line )
				{
					StringBuffer replaceText=new StringBuffer( getIndentOfLine(d,indLine) );
					replaceText.append( d.get(whiteend,c.offset-whiteend) );
					replaceText.append( c.text );
					// Widens the command back to the line start so that the old indentation is
					// replaced. Example: line at 100 with four spaces, cursor 104, "}" typed,
					// opener line indented by a tab; the command becomes offset 100, length +4,
					// text "\t}".
					c.length += (c.offset - start );
					c.offset = start;
					c.text = replaceText.toString();
				}
				
			}
		} catch (BadLocationException e) {
			MEETPlugin.log(e);
		}
		
	}
	
	
	
	private void autoIndentOnKeypress(IDocument document,DocumentCommand command)
	{
		
		// The caller passes only one-character text here.
		switch(command.text.charAt(0)) {
		case '}':
			if(fIndentCloseBraceToOpen)
				smartIndentAfterClosingCharacter(document,command,Symbols.OPENBRACE,Symbols.CLOSEBRACE);
			break;
		case ']':
			if(fIndentCloseBracketToOpen)
				smartIndentAfterClosingCharacter(document,command,Symbols.OPENBRACKET,Symbols.CLOSEBRACKET);
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IAutoIndentStrategy#customizeDocumentCommand(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.DocumentCommand)
	 */
	public void customizeDocumentCommand(IDocument d, DocumentCommand c)
	{
		// With smart indenting off, the inherited strategy handles every command.
		if(fEnableSmartIndent==false) {
			super.customizeDocumentCommand(d,c);
			return;
		}
		// Length 0 means a pure insertion, so a newline that replaces a selection is not
		// re-indented here.
		if( c.length == 0 && c.text != null && isLineDelimiter(d, c.text)  )
			autoIndentAfterNewLine(d, c);
		else
			if( c.text.length() == 1 )
				autoIndentOnKeypress(d, c);
	

	}
	
	
	/**
	 * Returns the offset of the matching preceding opening token.
	 * 
	 * @param scanner the scanner over the document being parsed
	 * @param offset the offset of the cursor
	 * @param openingToken the token to search for
	 * @param closingToken the matching closing token
	 * @return the offset of the opening token or -1
	 */
	private int findOffsetOfOpen(MathematicaHeuristicScanner scanner,int offset, int openingToken, int closingToken) {
		int depth= 1;
		
		scanner.setPosition(offset - 1);
		while (true) {
			int token= scanner.previousToken();
			if(token == closingToken)
				depth++;
			else if(token == openingToken) {
				// Returns the opener's offset once nested closers have all been matched.
				if(--depth ==0)
					return scanner.getPosition();
			} else if(token == Symbols.EOF) {
				return -1;
			}
		}
	}
	
	
	private String getIndentOfLine(IDocument d,int line) throws BadLocationException
	{
		if( line > -1) {
			int start=d.getLineOffset(line);
			// The whitespace scan stops before the line's final character, which is normally its
			// delimiter.
			int end=start+d.getLineLength(line)-1;
			int whiteEnd=findEndOfWhiteSpace(d,start,end);
			return d.get(start,whiteEnd-start);
		}
		else
			return "";
	}
	
	
	private boolean isLineDelimiter(IDocument document, String text) {
		// TextUtilities.equals gives the index of the matching delimiter, or -1.
		String[] delimiters= document.getLegalLineDelimiters();
		if(delimiters != null)
			if(TextUtilities.equals(delimiters,text) > -1)
				return true;
			else
				return false;
		else
			return false;
	}
	
	
	
	

}
