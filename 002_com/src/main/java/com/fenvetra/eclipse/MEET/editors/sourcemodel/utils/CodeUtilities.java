package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MExprFactory;
import com.fenvetra.mexprparser.MExprParser;

/**
 * Utility routines for text
 * 
 */
public class CodeUtilities {

    /**
     * Format the code so some long lines are broken. This routines is used to
     * display a complicated or long symbol in a small label. SeeAlso
     * SymbolDisplayLabel
     * 
     * @param text
     *            the code to break apart
     * @param len
     *            approximate maximum length of a line; i.e., the length is not
     *            exact
     * @return string with added newlines
     */
    public String format(String text, int len) {
        // Created on first use and reused by later calls.
        if (factory == null)
            factory = new MExprFactory();
        text = factory.fixStringChars(text); // fixes \\* problem
        // Box frames are stripped only when the escaped opening \!\( marker is present.
        if (text.indexOf("\\!\\(") >= 0)
            text = stripLinearSyntax(text);
        int strlen = text.length();
        StringBuffer res = new StringBuffer();
        int currlen = 0;
        for (int i = 0; i < strlen; i++) { // we'll just accept the break if we
            // hit a white space char
            char ch = text.charAt(i);
            // currlen counts characters since the last break. A break replaces the first
            // whitespace after the limit is passed, so a line can run past len until whitespace
            // appears. With len 5, "abcdef gh" becomes "abcdef", newline, "gh".
            if (++currlen > len && Character.isWhitespace(ch)) {
                res.append("\n");
                currlen = 0;
            } else {
                // An existing newline also restarts the count.
                if (ch == '\n')
                    currlen = 0;
                res.append(ch);
            }
        }
        return res.toString();
    }

    // State values: when scanning for linear syntax characters
    static final int NORMAL = 0; // outputting text; not scanning for a
    // linear-syntax character
    static final int BACKSLASH = 1; // we've seen a \, so exclamation mark can
    // start linear syntax
    static final int EXCLAM = 2; // we've seen a \! and are looking for left
    // paren
    static final int BACKSLASH_EXCLAM = 3; // basis of second backslash seen so
    // if linear will be \\!\(
    static final int BACKSLASH_PAREN = 4; // linear syntax start: \! \( and
    // second left paren has been seen

    // used to parse Full Form when scanning a string for Linear Syntax
    MExprParser parser_ = null;
    MExprFactory factory = null;

    /**
     * Remove boxframes and replace with text of box expressions.
     * 
     * @param text
     *            input containing boxframe expressions
     * @return string with boxframes replaced with display string
     */
    public String stripLinearSyntax(String text) {
        // State machine: backslash, '!', backslash, '(' opens a box frame that is handed to
        // scanLinear, and backslash, '[' opens a long name. A doubled backslash is written out as
        // two backslashes.
        char[] array = text.toCharArray();
        StringBuffer buff = new StringBuffer();
        int mode = NORMAL;
        for (int i = 0; i < array.length; i++) {
            switch (array[i]) {
            case '\\':
                if (mode == BACKSLASH) {
                    buff.append('\\');
                    buff.append('\\');
                    mode = NORMAL;
                } else if (mode == EXCLAM) {
                    mode = BACKSLASH_EXCLAM;
                } else
                    mode = BACKSLASH;
                break;
            case '!':
                if (mode == BACKSLASH)
                    mode = EXCLAM;
                else {
                    mode = NORMAL;
                    buff.append(array[i]);
                }
                break;
            case '(':
                if (mode == BACKSLASH_EXCLAM) {
                    // scanLinear returns the index of the closing paren, so the loop increment
                    // resumes just after it.
                    i = scanLinear(array, i + 1, buff);
                } else {
                    buff.append(array[i]);
                }
                mode = NORMAL;
                break;
            case '[': // test for longname
                if (mode == BACKSLASH) {
                    i = scanLongName(array, i + 1, buff);
                } else if (mode == NORMAL)
                    buff.append(array[i]);
                mode = NORMAL;
                break;
            default:
                mode = NORMAL;
                buff.append(array[i]);
                break;
            }
        }
        return buff.toString();
    }

    /**
     * Decode a longname.
     * 
     * @param array
     *            array containing input to be decoded
     * @param i
     *            starting index of longname
     * @param buff
     *            string being accumulated with previous and subsequent text,
     *            with longname converted to display character
     * @return index of end of the string
     */
    int scanLongName(char[] array, int i, StringBuffer buff) {
        // Collects characters up to ']' and appends the converted character. It returns the index
        // of ']' so the caller's increment skips it. If there is no ']', the text is written back
        // with its backslash and '[' prefix, and array.length is returned.
        StringBuffer name = new StringBuffer();
        for (; i < array.length; i++) {
            if (array[i] == ']') {
                buff.append(NamedCharacters.convertName(name.toString()));
                return i;
            }
            name.append(array[i]);
        }
        buff.append('\\');
        buff.append('[');
        buff.append(name.toString());
        return i;
    }

    /**
     * Scan for a boxframe. Takes a string that starts with \!\( within a
     * string.
     * 
     * @param array
     *            string
     * @param i
     *            index just after the opening paren
     * @param buff
     *            string up to this point
     * @return index of the matching ")" in the input string
     */
    int scanLinear(char[] array, int i, StringBuffer buff) {
        // level counts only escaped \( and \); unescaped parens are ignored. Plain characters
        // inside the frame are not copied to buff; only FullForm parts and doubled backslashes
        // produce output.
        int mode = NORMAL;
        int level = 1; // we've already got the first left paren
        for (; i < array.length; i++) {
            switch (array[i]) {
            case '\\':
                // need to test for \! \( \* \)
                if (mode == BACKSLASH) {
                    buff.append('\\');
                    buff.append('\\');
                    mode = NORMAL;
                } else {
                    mode = BACKSLASH;
                }
                break;
            case '(':
                if (mode == NORMAL)
                    break;
                if (mode == BACKSLASH)
                    level++;
                mode = NORMAL;
                break;
            case ')':
                if (mode == NORMAL)
                    break;
                if (mode == BACKSLASH) {
                    if (--level == 0)
                        return i;
                }
                mode = NORMAL;
                break;
            case '*':
                if (mode == BACKSLASH) {
                    // Backslash-star introduces a FullForm box expression; scanFullForm returns
                    // the position after it, so scanning resumes there.
                    i = scanFullForm(array, i, buff);
                }
                mode = NORMAL;
                break;
            default:
                break;
            }
        }
        return i - 1;
    }

    /**
     * Take a MExpr string representation of a box and convert it to text fit
     * for toolshops, etc.
     * 
     * @param array
     *            give array being parsed
     * @param i
     *            start of fullform expression
     * @param buff
     *            destination buffer
     */
    int scanFullForm(char[] array, int i, StringBuffer buff) {
        // Parses everything after the '*' to the end of the array, and only the first expression
        // is used.
        String input = new String(array, i + 1, array.length - i - 1);
        if (parser_ == null)
            parser_ = new MExprParser();
        MExpr e = parser_.generateSingle(input);
        // On a parse failure only the '*' and the character after it are skipped.
        if (e == null)
            return i + 1;
        StripBoxFormatVisitor visitor = new StripBoxFormatVisitor(this);
        e.accept(visitor);
        String fixed = visitor.getStringBuffer().toString();
        // The converted text may itself contain box frames, so it is scanned again.
        if (fixed.indexOf("\\!\\(") >= 0)
            fixed = stripLinearSyntax(fixed);
        buff.append(fixed);
        // getCharEnd is relative to input, which starts at i + 1; for example, with i = 10 and a
        // char end of 5, scanning resumes at 16.
        int pos = e.getCharEnd() + i + 1;
        return pos;
    }
}
