package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * A text double-click strategy.
 */
public class MathematicaDoubleClickStrategy implements ITextDoubleClickStrategy {
    /**
     * The document being worked on.
     */
    protected ITextViewer fText;

    /**
     * Tells this strategy to select based on the given attributes.
     * 
     * @param part
     *            the text viewer for the document region to be selected
     */
    public void doubleClicked(ITextViewer part) {
        int pos = part.getSelectedRange().x;

        // A negative offset means there is no caret position to work from.
        if (pos < 0)
            return;

        fText = part;

        if (!selectMatch(pos))
            selectWord(pos);
    }

    /**
     * Try to select everything between the nearest match of {'s or ['s.
     */
    protected boolean selectMatch(int caretPos) {
        IDocument doc = fText.getDocument();

        try {
            int pos = caretPos;
            boolean goLeft = false; // Initially assume we'll be scanning right.
            char cR = doc.getChar(pos);
            char cL;

            if (pos > 0)
                cL = doc.getChar(pos - 1);
            else
                cL = 0; // No character to the left; matches no bracket.

            // Determine the basic scan parameters
            char firstChar;
            char matchChar;

            // Closing brackets are tried before opening ones, and the character right of the caret
            // before the one left of it; a closer sends the scan leftward.
            if (cR == ']') {
                // Switch the scan direction to leftwards.
                firstChar = cR;
                matchChar = '[';
                goLeft = true;
            } else if (cR == '}') {
                firstChar = cR;
                matchChar = '{';
                goLeft = true;
            } else if (cL == ']') {
                // Switch the scan direction to leftwards.
                firstChar = cL;
                matchChar = '[';
                pos--;
                goLeft = true;
            } else if (cL == '}') {
                firstChar = cL;
                matchChar = '{';
                pos--;
                goLeft = true;
            } else if (cR == '[') {
                firstChar = cR;
                matchChar = ']';
            } else if (cR == '{') {
                firstChar = cR;
                matchChar = '}';
            } else if (cL == '[') {
                firstChar = cL;
                matchChar = ']';
                pos--;
            } else if (cL == '{') {
                firstChar = cL;
                matchChar = '}';
                pos--;
            } else {
                return false;
            }

            int heldPos = pos; // so we can select from this position later
            int depth = 1; // counts nesting depth

            // Now scan looking for a balancing brace.
            if (goLeft)
                pos--;
            else
                pos++;

            for (;;) { // Keep scanning until match or failure to match.
                // Comments and strings are skipped so brackets inside them do not change the
                // depth.
                pos = scanComment(doc, pos, goLeft);
                pos = scanString(doc, pos, goLeft);

                char cTest = doc.getChar(pos);

                if (cTest == firstChar)
                    depth++;
                else if (cTest == matchChar) {
                    depth--;

                    if (depth == 0) { // If the level has gone to 0
                        int start, len;

                        if (goLeft) {
                            start = pos;
                            len = heldPos - pos + 1;
                        } else {
                            start = heldPos;
                            len = pos - heldPos + 1;
                        }

                        // For [ ] pairs the selection grows leftward to take in the head name, so
                        // f[x] is selected whole.
                        if (matchChar == '[' || matchChar == ']') {
                            // Extend the selection left over the head identifier.
                            int start1 = shiftLeftForID(doc, start);
                            len += start - start1;
                            start = start1;
                        }

                        // Select the range found.
                        fText.setSelectedRange(start, len);

                        return true; // Exit point.
                    }
                }

                if (goLeft)
                    pos--;
                else
                    pos++;
            }
        } catch (BadLocationException x) {
        }

        return false;
    }

    // Starting at initPos and working leftwards, move left past any
    // identifier present. If there is no identifier immediately
    // to the left, do nothing. Returns new position.
    int shiftLeftForID(IDocument doc, int initPos) {
        // Digits count only when letters come before them. For "a1[" the selection starts at a;
        // for " 12[" it starts at the '['.
        int pos = initPos - 1;

        try {
            boolean digitQ = false;
            int lastPos = pos; // position just after the current run of digits

            // Stops before offset 0, so a name starting the document is not taken in and initPos
            // is returned.
            for(;pos>0;pos--) {
            	char cTest = doc.getChar(pos);

                if (Character.isLetter(cTest)) {
                	digitQ = false;
                }
                else if (Character.isDigit(cTest)) {
                	if (!digitQ) lastPos = pos+1;
                	digitQ = true;
                }
                else {
                	if (digitQ) {
                        return lastPos; // still ends with digits
                    }

                    // We're safe to stop shifting.
                    return pos + 1;
                }
            }

            return initPos;
        } catch (BadLocationException x) {
        }

        return initPos;
    }

    // Starting at initPos, move past a comment if one starts there
    // (nested comments are counted). Returns the new position.
    int scanComment(IDocument doc, int initPos, boolean goLeft) {
        String openChar, closeChar;
        int pos;

        if (goLeft) {
            openChar = "*)";
            closeChar = "(*";
            pos = initPos - 1; // the two-character delimiter ends at initPos
        } else {
            openChar = "(*";
            closeChar = "*)";
            pos = initPos;
        }

        int depth = 0; // Number of open comments we are currently inside.

        try {
            for(;;) {
                if (doc.get(pos,2).equals(openChar)) {
                	depth++;
                }
                else if (doc.get(pos,2).equals(closeChar)) {
                	depth--;
                }

                // Depth 0 at the first check means no comment starts here, so pos comes back
                // unchanged.
                if (depth < 1) {
                	break;
                }

                if (goLeft) {
                	pos--;
                }
                else {
                	pos++;
                }
            }
        } catch (BadLocationException x) {
        	// A comment that never closes leaves the position as it was.
        	return initPos;
        }

        if (goLeft) {
        	return pos+1;
        }
        return pos;
    }

    // Starting at initPos, move the cursor past a string
    // if there is one. Assumes that the current position
    // is in code (not a comment).
    int scanString(IDocument doc, int initPos, boolean goLeft) {
        int pos = initPos;
        boolean escape = false;

        try {
            if (doc.getChar(pos) != '\"') {
            	return pos;
            }

            for(;;) {
                if (goLeft) {
                	pos--;
                }
                else
                {
                	pos++;
                }

                // The character after a backslash is skipped, so \" does not end the string.
                if (escape) {
                	escape = false;
                    continue;
                }

                if (doc.getChar(pos) == '\"') {
                	return pos;
                }

                if (doc.getChar(pos) == '\\') {
                	escape = true;
                }
            }
        } catch (BadLocationException x) {
        	return initPos;
        }
    }

    /**
     * Tries to select the identifier containing the character at position caretPos.
     */
    protected boolean selectWord(int caretPos) {
        IDocument doc = fText.getDocument();
        try {
            int pos = caretPos;
            char c = ' ';

            // Both scans use Java identifier characters, so '$' and '_' count as word characters.
            while (pos >= 0) {
                c = doc.getChar(pos);
                if (!Character.isJavaIdentifierPart(c))
                    break;
                --pos;
            }
            int startPos = pos;

            pos = caretPos;
            int length = doc.getLength();
            while (pos < length) {
                c = doc.getChar(pos);
                if (!Character.isJavaIdentifierPart(c))
                    break;
                ++pos;
            }
            int endPos = pos;
            selectRange(startPos, endPos);
            return true;
        } catch (BadLocationException x) {
        }
        return false;
    }

    /**
     * Sets selected range to include only those characters between startPos and stopPos.
     */
    private void selectRange(int startPos, int stopPos) {
        // startPos and endPos are the first non-word characters on each side; for word 3..5,
        // startPos 2 and endPos 6 select offset 3, length 3.
        int offset = startPos + 1;
        int length = stopPos - offset;
        fText.setSelectedRange(offset, length);
    }
}
