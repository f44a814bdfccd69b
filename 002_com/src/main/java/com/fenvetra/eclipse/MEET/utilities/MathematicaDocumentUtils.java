package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class MathematicaDocumentUtils {
	/**
	 * get offset and length of a Mathematica symbol at an offset in a mathematica document
	 * specifically, look for whitespace or nonidentifier characters on either side
	 * of symbol.
	 * @param doc an IDocument to test
	 * @param offset the offset to test
	 * @return an IRegion (offset and length) pair describing a symbol containing 'offset', null if 
	 * offset lies at or beyond the end of doc.
	 */
	public static IRegion getMathematicaSymbolRegionAtOffset(IDocument doc, int offset) {
		int symbolOffset=offset;
		int symbolLength=0;
		try {
			    //get useful document values
			    int lineNumber=doc.getLineOfOffset(offset);
			    IRegion currLine=doc.getLineInformation(lineNumber);
			    int lineStart=currLine.getOffset();
			    int lineLength=currLine.getLength();
			    // Checked after the line lookup, which accepts an offset equal to the document
			    // length.
			    if(offset>=doc.getLength()) return null;
			    
			    //get character at offset
				char c=doc.getChar(symbolOffset);

				// is it identifier character?
				if (!Character.isUnicodeIdentifierPart(c) || lineLength==0) {
					return new Region(symbolOffset, symbolLength);
				}
				
				// find the start of next unicode identifier toward beginning of line if possible
				for (; symbolOffset > lineStart; symbolOffset--) {
					c=doc.getChar(symbolOffset);
					if (Character.isWhitespace(c) || 
							(!Character.isUnicodeIdentifierPart(c) && c!='`') || 
							(c=='_') ) {
						// we went too far so step forward
						symbolOffset++;
						break;
					}
				}
				// edge case for going to beginning of line
				if(!Character.isUnicodeIdentifierPart(doc.getChar(symbolOffset)))
					symbolOffset++;
				
				//check for "$" at start of symbol!
				if (symbolOffset>lineStart && symbolOffset>0 && doc.getChar(symbolOffset-1)=='$') {
					symbolLength=1;
					--symbolOffset;
				}

				//move forward to get the length assuming we're not too far forward
				for(; symbolOffset+symbolLength < lineStart+lineLength; symbolLength++) {
					c=doc.getChar(symbolOffset+symbolLength);
					if(Character.isWhitespace(c) || 
							(!Character.isUnicodeIdentifierPart(c) && c!='`') || 
							(c=='_') ) {
						break;
					}
				}
		} catch (Exception e) {	}
		
		return new Region(symbolOffset, symbolLength);
	}
	
	/**
	 * Test whether the given text range consists only of symbol characters in the document.
	 * In other words are we looking at a single symbol.
	 * The range must start with an identifier character or '$' and may only contain
	 * identifier characters, '`' and '$'.
	 * If the range is preceded by an identifier character, such as a prefix _, then it fails.
	 * If the range is followed by an identifier character other than '_' then it fails.
	 * @param doc  The document containing the text to be checked.
	 * @param offset 
	 * @param length
	 * @return <code>true</code> if the region represents a single symbol;
	 * <code>false</code> if not. It also returns false for out of bounds errors.
	 */
	public static boolean isSymbolAtRegion(IDocument doc, int offset, int length) {
		try {
			int doclen = doc.getLength();
			if ( offset >= doclen)
				return false;
			char ch;
			if (offset != 0) {
				ch=doc.getChar(offset-1);
				if (Character.isUnicodeIdentifierPart(ch))
					return false;
			}
			
			ch=doc.getChar(offset);
			if (!Character.isUnicodeIdentifierPart(ch) && ch!='$') 
				return false;
			
			int end = offset + length;
			int pos = offset;
			for(;pos < end ; pos++) {
				// A range running past the document end still counts as a symbol.
				if (pos >= doclen)
					return true;
				ch = doc.getChar(pos);
				if (!Character.isUnicodeIdentifierPart(ch) && (ch!='`')&& (ch!='$')) {
					return false;
				}
			}
			if (pos >= doclen)
				return true;
			ch = doc.getChar(pos);
			// A following '_' is allowed, so "x" in "x_" counts as a symbol.
			if (Character.isUnicodeIdentifierPart(ch) && (ch!='_'))
				return false;
			return true;
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return false;
		}
	}
}
