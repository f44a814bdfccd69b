/*
 * Reads one word, with backslash escapes, from the scanner for syntax colouring and picks its
 * token by where the name is known. The checks run in order: system symbol, symbol the project
 * model resolves in this source, name in the scanner's own symbol table, literal of a DSE in this
 * file, and otherwise unknown. When no word follows, the flags set by any escape decide between a
 * token and Token.UNDEFINED, which lets other rules try. The two flags are reset on each evaluate
 * call.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * A Mathematica word rule matches system-, user-, private and unknown words.
 */

public class SyntaxWordRule implements IRule
{
	/** Token returned for system symbols */
	private IToken fSystemToken;
    /**
     * Returned for names the project model resolves and for DSE literals of this file.
     */
    private IToken fUserCodeToken;
    
    /**
     * Returned for words that no lookup knows and for escapes that are not long names.
     */
    private IToken fUnknownToken;
	/** Buffer used for pattern detection */
	private StringBuffer fBuffer;
    private MathematicaProjectModel fProjModel;
    private String fFileName; // file used for the DSE symbol lookup
    /**
     * Set by scanBackSlash and reset at the start of each evaluate; used only when no word follows
     * the escape.
     */
    boolean foundLongName;
    boolean foundEscapeChar;
    private final MathematicaSourceModel fSourceModel;
    private final IToken fPrivateSymbolToken;
    /**
     * Supplies the symbol table whose names get the private symbol token.
     */
    private final MathematicaScanner fMathematicaScanner;

                
	public SyntaxWordRule(MathematicaSourceModel sourceModel, MathematicaProjectModel projModel, String fileName,
            IToken systemToken, IToken userCodeToken, IToken unknownToken, IToken privateSymbol, MathematicaScanner mathematicaScanner)
	{
        fSourceModel = sourceModel;
        fFileName = fileName;
		fSystemToken = systemToken;
        fUserCodeToken = userCodeToken;
		fUnknownToken = unknownToken;
		fProjModel = projModel;
        fPrivateSymbolToken = privateSymbol;
        fMathematicaScanner = mathematicaScanner;
		fBuffer = new StringBuffer();
	}

	/**
	 * Appends ch unless it is -1, then reads onward while the characters are hex (or octal)
	 * digits, appending each one, and returns the first character it does not append, or -1 at end
	 * of input.
	 */
	int scanEscape(int ch, int len, ICharacterScanner scanner, boolean hexChar) {
		int num = 0;
		do {
			if (ch != -1)
				fBuffer.append((char)ch);
			ch = scanner.read();
			// Stops after len digits even if more follow: for \:00e9f the fifth character 'f' is
			// returned and becomes the next character of the word.
			if (++num > len)
				return ch;
		} while (ch != -1 && (hexChar ? isHexChar((char)ch) : isOctalChar((char)ch)));
		return ch;
	}
	
	/**
	 * Called just after a backslash has been read. The next character chooses the form: '[' starts
	 * a long name such as \[Alpha], ':' four hex digits, '.' two hex digits, an octal digit three
	 * octal digits. The method returns the first character after the escape.
	 */
	int scanBackSlash(ICharacterScanner scanner) {
		int ch = scanner.read();
		if (ch == '[') {
			foundLongName = true;
			fBuffer.append('\\');
			// LongName
			do {
				fBuffer.append((char)ch);
				ch = scanner.read();
				// The closing bracket ends the name and the character after it is returned; a
				// non-letter before any ']' stops the name without one.
				if (ch == ']') {
					fBuffer.append((char)ch);
					return scanner.read();
				}
			} while (ch != -1 && isLongName((char)ch));
			return ch;
		} else if (ch == ':') {
			foundEscapeChar = true;
			// four hex-digits
			return scanEscape(ch, 4, scanner, true);
		} else if (ch == '.') {
			foundEscapeChar = true;
			// two hex-digits
			return scanEscape(ch, 2, scanner, true);
		} else if (isOctalChar((char)ch)) {
			foundEscapeChar = true;
			// three octal digits
			return scanEscape(-1, 3, scanner, false);
		} else {
			// Gives back the character after the backslash and returns '\\'. Since '\\' is neither
			// a word start nor a word body, the caller ends or skips the word and its own unread
			// also gives back the backslash, leaving the scanner where it started.
			scanner.unread();
			return '\\';
		}
	}
	
	boolean isLongName(char c) {
		if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z')
			return true;
		return false;
	}
	
	boolean isHexChar(char c) {
		if ('a' <= c && c <= 'f' || 'A' <= c && c <= 'F' ||
		    '0' <= c && c <= '9')
		    return true;
		return false;
	}
	
	boolean isOctalChar(char c) {
		if ('0' <= c && c <= '7')
			return true;
		return false;
	}

    /**
     * Character.isLetter accepts any Unicode letter; digits may continue a word but never start
     * one.
     */
    boolean isWordStart(char c) {
    	if (Character.isLetter(c) || c == '$' || c == '`')
    		return true;
    	return false;
    }
    
    boolean isWordBody(char c) {
    	if (Character.isLetterOrDigit(c) || c == '$' || c == '`')
    		return true;
    	return false;
    }
    
	public IToken evaluate(ICharacterScanner scanner)
	{
    	foundLongName = false;
    	foundEscapeChar = false;
		// parse a word, including backslash escapes
		int ch = scanner.read();
		if (ch == '\\') {
			ch = scanBackSlash(scanner);
		}
		if (isWordStart((char)ch)) {
			// The buffer is cleared only here, once a word is known to start.
			fBuffer.setLength(0);
			do {
				fBuffer.append((char)ch);
				ch = scanner.read();
				if (ch == '\\') {
					ch = scanBackSlash(scanner);
				}
			} while (ch != -1 && isWordBody((char)ch));
			// The character that ended the word is not part of it, so it is given back for the
			// next rule.
			scanner.unread();
			
			String test = fBuffer.toString();
            // System symbols are checked first, so a system name keeps the system token even if
            // user code also defines it.
            if (fProjModel != null && fProjModel.isSystemSymbol(test))
				return fSystemToken;
            else if (fProjModel != null && fSourceModel != null) {
                QualifiedSymbolName ref = fProjModel.lookupQualifiedNameForSymbol(fSourceModel, test);
                if (ref != null)
                    return fUserCodeToken;
            }
            Set symbolTable =  fMathematicaScanner.getSymbolTable();
            if(symbolTable.contains(test)) {
                return fPrivateSymbolToken;
            }
            
            // symbols of the DSEs in this file
            if(null != fFileName && ExtraPreferencesPage.isProjectDSETurnedOn()) {
                // Each map value is a collection of literals for one DSE format; the word matches
                // if any collection contains it.
                Map formatsToSymbols = FilenameToSymbols.getSymbolsOfDSEsInFile(fFileName);
                if(null != formatsToSymbols) {
                    Collection dseLiteralSets = formatsToSymbols.values();
                    Iterator iter = dseLiteralSets.iterator();
                    Collection literals = null;
                    while(iter.hasNext() ) {
                        literals = (Collection) iter.next();
                        if(literals.size()>0 && literals.contains(test)) {
                            return fUserCodeToken;
                        }
                    }
                    
                }
            }
            
			return fUnknownToken;
		} else {
			// Gives back the character that cannot start a word. Example: for \[Alpha]+ the escape
			// is consumed, '+' is given back and the system token is returned; with no escape at
			// all, the result is Token.UNDEFINED and other rules are tried.
			scanner.unread();
			return foundLongName ? fSystemToken : (foundEscapeChar ? fUnknownToken : Token.UNDEFINED);
		}
	}
}
