/*
 * Scans Mathematica source for function definitions of the form name[...] := by moving one shared
 * cursor, currPosition, forward through the text. getNextFunctionDef drives the search:
 * getNextFullForm finds an identifier followed by a bracket group, then findToken checks that only
 * whitespace separates it from :=, with pushState and popState keeping the full-form token across
 * that check. scanComment and scanString skip comments and strings so that brackets inside them
 * are not counted. incrementLineInformation must run before each one-character step to keep
 * lineCount right. After a true result the getters report the last token.
 */
package com.fenvetra.eclipse.MEET.parsers;

import java.util.Stack;

public class MathTokenizer {

    String str;
    int strlen;
    int currPosition;
    int tokenStartPosition;
    int tokenEndPosition;
    int tokenLineCount;
    int lineCount;
    int linePosition;
    int lastLinePosition;
    boolean endOfFileQ;

    /**
     * Holds {start, end, line} snapshots; getNextFunctionDef pushes one and removes it at once, so
     * it never holds more than one.
     */
    Stack state;

    public MathTokenizer(String str) {
        this.init(str);
    }

    /**
     * Resets all positions, counters and the stack, so an instance can be reused on new text;
     * lines count from 1.
     */
    public void init(String str) {
        this.str = str;
        this.strlen = str.length();
        this.currPosition = 0;
        this.lineCount = 1;
        this.tokenLineCount = 1;
        this.lastLinePosition = 0;
        this.tokenStartPosition = 0;
        this.tokenEndPosition = 0;
        this.endOfFileQ = false;
        this.linePosition = 0;

        state = new Stack();
    }

    /**
     * Returns true if no comment starts here, or after skipping a nested comment with the cursor
     * left on the '*' of its closing *), which the caller then steps past. Returns false only when
     * the text ends inside the comment. In "(* a (* b *) c *)" the depth goes 1, 2, 1, 0.
     */
    public boolean scanComment() {
        int commentDepth = 1;

        // On a match the cursor moves only onto the '*', so the loop does not count the opener
        // again as a nested one.
        if (str.regionMatches(currPosition, "(*", 0, 2)) {
            // we're in a comment
            currPosition++;
            while (!endOfFile()) {
                if (str.regionMatches(currPosition, "(*", 0, 2)) {
                    commentDepth++;
                } else if (str.regionMatches(currPosition, "*)", 0, 2)) {
                    commentDepth--;
                    if (commentDepth == 0) {
                        // end of comment
                        return true;
                    }
                }
                incrementLineInformation();
                currPosition++;
            }
            // found EOF inside comment
            return false;
        }
        // no comment at all
        return true;
    }

    /**
     * Same contract as scanComment, but stopping on the closing quote; the character after a
     * backslash is never taken as the end.
     */
    public boolean scanString() {
        // true while the previous character was a backslash escape
        boolean er = false;

        if (str.charAt(currPosition) != '"') {
            // no string here
            return true;
        } else {
            currPosition++;
            while (!endOfFile()) {
                if (er) {
                    er = false;
                } else if (str.charAt(currPosition) == '"') {
                    return true;
                } else if (str.charAt(currPosition) == '\\') {
                    er = true;
                }
                incrementLineInformation();
                currPosition++;
            }

            // found EOF inside string
            return false;
        }
    }

    /**
     * Skips comments, strings and non-letters until a letter, then makes the run of letters and
     * digits the token and leaves the cursor at its end. Returns false once the text is used up.
     */
    public boolean getNextID() {
        while (!endOfFile() && scanComment() && scanString()) {
            if (Character.isLetter(str.charAt(currPosition))) {
                tokenLineCount = lineCount;
                tokenStartPosition = currPosition;
                tokenEndPosition = this.getIDEnd(str, currPosition);
                currPosition = tokenEndPosition;
                return true;
            } else {
                incrementLineInformation();
                currPosition++;
            }
        }
        // reached the end of file, so we die here
        return false;
    }

    /**
     * Returns true with the full-form token, not the := token, and with the cursor after :=, so
     * the next call searches the right-hand side; e.g. "f[x_] := x" gives a token from 0 to 5.
     */
    public boolean getNextFunctionDef() {
        do {
            if (this.getNextFullForm()) {
                currPosition = tokenEndPosition;
                // findToken overwrites the token fields when it matches, so the full-form token is
                // saved first.
                pushState();
                if (this.findToken(":=")) {
                    popState();
                    return true;
                } else {
                    discardState();
                }
            } else {
                currPosition = tokenEndPosition;
            }
        } while (!endOfFileQ);
        return false;
    }

    /**
     * Succeeds only if token begins at the first non-whitespace character; on failure the cursor
     * stays on that character.
     */
    boolean findToken(String token) {
        int toklen = token.length();
        // should put in comment and string scanning
        // perhaps it is possible to call scanComment and scanString safely here
        while (!endOfFile()) {
            if (str.regionMatches(currPosition, token, 0, toklen)) {
                // found
                tokenLineCount = lineCount;
                tokenStartPosition = currPosition;
                tokenEndPosition = currPosition + toklen;
                currPosition = tokenEndPosition;
                return true;
            } else if (Character.isWhitespace(str.charAt(currPosition))) {
                // fine, keep looking
                incrementLineInformation();
                currPosition++;
            } else {
                // not found, hit non-whitespace instead
                return false;
            }
        }
        // not found, since hit end of file
        return false;
    }

    public boolean getNextFullForm() {
        while (!this.getNextFullForm0()) {
            if (endOfFileQ) {
                return false;
            }
            currPosition = tokenEndPosition;
        }
        return true;
    }

    /**
     * Counts brackets after the name and '[' until a ']' brings the count to zero with no '['
     * following it, so chained groups form one token: "g[a][b]" counts 1, 0, 1, 0 and spans 7
     * characters. The token start stays at the identifier.
     */
    boolean getNextFullForm0() {
        int braceCount = 1;
        if (!getNextID()) {
            return false;
        }
        if (endOfFile()) {
            return false;
        }
        int len = peekToken('[', currPosition);
        if (len == -1) {
            return false;
        } else {
            currPosition = currPosition + len + 1;
        }
        while (!endOfFile() && scanComment() && scanString()) {
            if (str.charAt(currPosition) == '[') {
                braceCount++;
            } else if (str.charAt(currPosition) == ']') {
                braceCount--;
                if (braceCount == 0) {
                    if (peekToken('[', currPosition + 1) == -1) {
                        tokenEndPosition = currPosition + 1;
                        currPosition = tokenEndPosition;
                        return true;
                    }
                }
            }
            incrementLineInformation();
            currPosition++;
        }
        // error, found EOF inside full form
        return false;
    }

    /**
     * Returns the distance from pos to tok when only whitespace lies between, e.g. 2 for "f  ["
     * from just after f, otherwise -1.
     */
    private int peekToken(char tok, int pos) {
        int initPos = pos;

        while (pos < strlen) {
            if (str.charAt(pos) == tok) {
                return pos - initPos;
            }
            if (!Character.isWhitespace(str.charAt(pos))) {
                return -1;
            }
            pos++;
        }
        return -1;
    }

    private int getIDEnd(String buffer, int pos) {
        int idPos = pos;
        int len = buffer.length();
        while (idPos < len && Character.isLetterOrDigit(buffer.charAt(idPos))) {
            idPos++;
        }
        return idPos;
    }

    boolean endOfFile() {
        if (currPosition < strlen) {
            return false;
        }
        endOfFileQ = true;
        return true;
    }

    /**
     * Counts a newline under the cursor, so it must run before the step past that character.
     */
    void incrementLineInformation() {
        if (str.charAt(currPosition) == '\n') {
            lineCount++;
            lastLinePosition = currPosition;
        }
    }

    void pushState() {
        int[] array = {tokenStartPosition, tokenEndPosition, tokenLineCount};
        state.push(array);
    }

    void discardState() {
        state.pop();
    }

    void popState() {
        int[] array = (int[]) state.pop();
        tokenStartPosition = array[0];
        tokenEndPosition = array[1];
        tokenLineCount = array[2];
    }

    // ACCESSORS
    public int getTokenStart() {
        return tokenStartPosition;
    }

    public int getTokenEnd() {
        return tokenEndPosition;
    }

    public int getTokenLineCount() {
        return tokenLineCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getLinePosition() {
        // returns the token start offset, not a column
        return tokenStartPosition;
    }

}
