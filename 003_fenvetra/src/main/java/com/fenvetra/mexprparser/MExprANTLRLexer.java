package com.fenvetra.mexprparser;

import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits Mathematica source into <code>MExprToken</code>s. Blanks are skipped; comments, line
 * breaks and bad input come out as tokens of their own (COMMENT, NEWLINE, TOKEN_ERROR), so the
 * caller decides what to keep. Token offsets count from the position set with
 * <code>setCharPosition</code>, 0 by default. The last token has the type EOF (1).
 */
public class MExprANTLRLexer implements TokenStream {

	/**
	 * This is ANTLR's Token.EOF_TYPE, so code that tests an ANTLR stream for its end sees the same
	 * type.
	 */
	public static final int EOF = Token.EOF_TYPE;
	public static final int NEWLINE = 4;
	public static final int SEMI = 5;
	public static final int SPAN = 6;
	public static final int SET = 7;
	public static final int SETDELAYED = 8;
	public static final int UPSET = 9;
	public static final int UPSETDELAYED = 10;
	public static final int TAGSET = 11;
	public static final int UNSET = 12;
	public static final int POSTFIX = 13;
	public static final int RULE = 14;
	public static final int RULEDELAYED = 15;
	public static final int REPLACEALL = 16;
	public static final int REPLACEREPEATED = 17;
	public static final int ADDTO = 18;
	public static final int SUBTRACTFROM = 19;
	public static final int TIMESBY = 20;
	public static final int DIVIDEBY = 21;
	public static final int FUNCTION = 22;
	public static final int CONDITION = 23;
	public static final int ALTERNATIVES = 24;
	public static final int COLON = 25;
	public static final int REPEATED = 26;
	public static final int REPEATEDNULL = 27;
	public static final int OR = 28;
	public static final int AND = 29;
	public static final int EXCL = 30;
	public static final int EXCL2 = 31;
	public static final int SAMEQ = 32;
	public static final int UNSAMEQ = 33;
	public static final int EQUAL = 34;
	public static final int UNEQUAL = 35;
	public static final int LESS = 36;
	public static final int GREATER = 37;
	public static final int LESSEQUAL = 38;
	public static final int GREATEREQUAL = 39;
	public static final int PLUS = 40;
	public static final int MINUS = 41;
	public static final int TIMES = 42;
	public static final int DIVIDE = 43;
	public static final int DOT = 44;
	public static final int NONCOMMUTATIVEMULTIPLY = 45;
	public static final int POWER = 46;
	public static final int STRINGJOIN = 47;
	public static final int DERIVATIVE = 48;
	public static final int INCREMENT = 49;
	public static final int DECREMENT = 50;
	public static final int MAP = 51;
	public static final int MAPALL = 52;
	public static final int APPLY = 53;
	public static final int APPLY1 = 54;
	public static final int INFIX = 55;
	public static final int STRINGEXPRESSION = 56;
	public static final int PATTERNTEST = 57;
	public static final int PREFIX = 58;
	public static final int MESSAGENAME = 59;
	public static final int GET = 60;
	public static final int PUT = 61;
	public static final int PUTAPPEND = 62;
	public static final int BLANK = 63;
	public static final int BLANKSEQUENCE = 64;
	public static final int BLANKNULLSEQUENCE = 65;
	public static final int BLANKOPTIONAL = 66;
	public static final int OUT = 67;
	public static final int INFORMATION = 68;
	public static final int LASSOC = 69;
	public static final int RASSOC = 70;
	public static final int COMPOSITION = 71;
	public static final int RIGHTCOMPOSITION = 72;
	public static final int TYPESET = 73;
	public static final int LBRACKET = 74;
	public static final int RBRACKET = 75;
	public static final int NAMEDINFIX = 76;
	public static final int COMMA = 77;
	public static final int LBRACE = 78;
	public static final int RBRACE = 79;
	public static final int LPAREN = 82;
	public static final int RPAREN = 83;
	public static final int LPART = 84;
	public static final int RPART = 85;
	public static final int SYMBOL = 86;
	public static final int INTEGER = 97;
	public static final int REAL = 98;
	public static final int STRING = 99;
	public static final int TOKEN_ERROR = 102;
	public static final int SLOT = 104;
	public static final int COMMENT = 140;

	/**
	 * Operator spellings and their token types; longest match wins.
	 */
	static final Map OPERATORS = new HashMap();

	/**
	 * Named characters, as in \[Rule], that are not letters: operator ones map to a token type,
	 * blank ones to 0, line breaks to NEWLINE. Every other well formed name is a letter.
	 */
	static final Map NAMED_CHARACTERS = new HashMap();

	static {
		// ops and types are paired by index, so an entry goes at the same place in both arrays. No
		// spelling may be longer than three characters, since token() tries no longer match. [[
		// and ]] have no entry: they come out as two LBRACKET or RBRACKET tokens, which the parser
		// pairs.
		String[] ops = { ";", ";;", "=", ":=", "^=", "^:=", "/:", "=.", "//", "->", ":>", "/.", "//.",
				"+=", "-=", "*=", "/=", "&", "/;", "|", ":", "..", "...", "||", "&&", "!", "!!",
				"===", "=!=", "==", "!=", "<", ">", "<=", ">=", "+", "-", "*", "/", ".", "**", "^",
				"<>", "'", "++", "--", "/@", "//@", "@@", "@@@", "~", "~~", "?", "@", "::", "<<",
				">>", ">>>", "??", "<|", "|>", "@*", "/*", "[", "]", ",", "{", "}", "(", ")" };
		int[] types = { SEMI, SPAN, SET, SETDELAYED, UPSET, UPSETDELAYED, TAGSET, UNSET, POSTFIX,
				RULE, RULEDELAYED, REPLACEALL, REPLACEREPEATED, ADDTO, SUBTRACTFROM, TIMESBY,
				DIVIDEBY, FUNCTION, CONDITION, ALTERNATIVES, COLON, REPEATED, REPEATEDNULL, OR, AND,
				EXCL, EXCL2, SAMEQ, UNSAMEQ, EQUAL, UNEQUAL, LESS, GREATER, LESSEQUAL, GREATEREQUAL,
				PLUS, MINUS, TIMES, DIVIDE, DOT, NONCOMMUTATIVEMULTIPLY, POWER, STRINGJOIN,
				DERIVATIVE, INCREMENT, DECREMENT, MAP, MAPALL, APPLY, APPLY1, INFIX,
				STRINGEXPRESSION, PATTERNTEST, PREFIX, MESSAGENAME, GET, PUT, PUTAPPEND,
				INFORMATION, LASSOC, RASSOC, COMPOSITION, RIGHTCOMPOSITION, LBRACKET, RBRACKET,
				COMMA, LBRACE, RBRACE, LPAREN, RPAREN };
		for (int i = 0; i < ops.length; i++) {
			OPERATORS.put(ops[i], new Integer(types[i]));
		}

		// names and namedTypes are paired by index. A 0 marks a blank, which nextToken skips.
		// LeftDoubleBracket and RightDoubleBracket give the LPART and RPART that [[ and ]] do not.
		String[] names = { "Rule", "RuleDelayed", "Equal", "LongEqual", "NotEqual", "LessEqual",
				"GreaterEqual", "And", "Or", "Not", "Times", "InvisibleTimes", "Divide",
				"LeftDoubleBracket", "RightDoubleBracket", "InvisibleComma", "InvisibleApplication",
				"IndentingNewLine", "NewLine", "LineSeparator", "ParagraphSeparator",
				"NonBreakingSpace", "InvisibleSpace", "VeryThinSpace", "ThinSpace", "MediumSpace",
				"ThickSpace", "NegativeVeryThinSpace", "NegativeThinSpace", "NegativeMediumSpace",
				"NegativeThickSpace", "AutoSpace", "ZeroWidthSpace" };
		int[] namedTypes = { RULE, RULEDELAYED, EQUAL, EQUAL, UNEQUAL, LESSEQUAL, GREATEREQUAL,
				AND, OR, EXCL, TIMES, TIMES, DIVIDE, LPART, RPART, COMMA, PREFIX, NEWLINE, NEWLINE,
				NEWLINE, NEWLINE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < names.length; i++) {
			NAMED_CHARACTERS.put(names[i], new Integer(namedTypes[i]));
		}
		// infix operators that have no spelling in plain characters; the parser knows their heads
		String[] infix = { "Element", "NotElement", "Cross", "Union", "Intersection", "Implies",
				"Equivalent", "CircleTimes", "CirclePlus", "Distributed", "Subset", "Superset",
				"SubsetEqual", "SupersetEqual", "Xor", "Nand", "Nor", "Function", "TensorProduct",
				"Wedge", "Vee", "Congruent", "TildeTilde" };
		for (int i = 0; i < infix.length; i++) {
			// NAMEDINFIX tokens keep their full \[Name] text. The parser looks the name up in its
			// own NAMED_INFIX, so every name here needs an entry there.
			NAMED_CHARACTERS.put(infix[i], new Integer(NAMEDINFIX));
		}
	}

	Reader fInput;
	/**
	 * The whole input, read by the first nextToken; null before that and after setLexer.
	 */
	String fText;
	int fPos;
	/**
	 * Added to fPos in every token offset. setLexer leaves it unchanged.
	 */
	int fBase;

	/**
	 * Set after <<, >> and >>>: the next word is a file name.
	 */
	boolean fFileNameNext;

	public MExprANTLRLexer(Reader input) {
		setLexer(input);
	}

	/**
	 * Starts reading from the given reader, at its current position.
	 */
	public void setLexer(Reader input) {
		fInput = input;
		fText = null;
		fPos = 0;
		fFileNameNext = false;
	}

	/**
	 * Sets the offset of the first character read, so tokens carry offsets in a larger text
	 * whose start the reader has skipped.
	 */
	public void setCharPosition(int position) {
		fBase = position;
	}

	/**
	 * The offset of the next character to read.
	 */
	int getCharPosition() {
		return fBase + fPos;
	}

	public Token nextToken() throws TokenStreamException {
		// Once the text is used up, each call gives another EOF token whose start and end are both
		// the offset after the last character.
		if (fText == null) {
			readInput();
		}
		while (true) {
			skipBlanks();
			if (fPos >= fText.length()) {
				int end = getCharPosition();
				return new MExprToken(EOF, "", end, end);
			}
			// A null from fileName, when a delimiter follows at once, lets the text be read as
			// ordinary tokens.
			if (fFileNameNext) {
				fFileNameNext = false;
				MExprToken tok = fileName();
				if (tok != null) {
					return tok;
				}
			}
			// token() gives null only for a blank named character, which is why this loops.
			MExprToken tok = token();
			if (tok != null) {
				// The parser reads the STRING that follows as the file name, as in << init.m.
				if (tok.getType() == GET || tok.getType() == PUT || tok.getType() == PUTAPPEND) {
					fFileNameNext = true;
				}
				return tok;
			}
			// a blank named character was skipped
		}
	}

	void readInput() throws TokenStreamException {
		StringBuffer buf = new StringBuffer();
		char[] chunk = new char[4096];
		try {
			int n;
			// The reader is read to its end at once, and tokens are then cut from fText. An
			// IOException becomes a TokenStreamException with it as cause.
			while ((n = fInput.read(chunk)) > 0) {
				buf.append(chunk, 0, n);
			}
		} catch (IOException e) {
			throw new TokenStreamException(e.getMessage(), e);
		}
		fText = buf.toString();
	}

	int LA(int i) {
		int p = fPos + i;
		// Past the end this gives -1, which no character test accepts, so lookahead needs no
		// bounds checks.
		return p < fText.length() ? fText.charAt(p) : -1;
	}

	/**
	 * Skips spaces, tabs and line continuations (a backslash at the end of a line).
	 */
	void skipBlanks() {
		while (fPos < fText.length()) {
			int c = LA(0);
			// 0x0B is the vertical tab. A backslash before a line break joins the lines, with \r\n
			// counted as one break.
			if (c == ' ' || c == '\t' || c == '\f' || c == 0x0B) {
				fPos++;
			} else if (c == '\\' && LA(1) == '\n') {
				fPos += 2;
			} else if (c == '\\' && LA(1) == '\r') {
				fPos += (LA(2) == '\n') ? 3 : 2;
			} else {
				return;
			}
		}
	}

	MExprToken make(int type, int start) {
		// The end offset is inclusive: "ab" read from 10 gets 10 and 11. The parser's adjacent()
		// relies on this by testing end + 1 == next start.
		return new MExprToken(type, fText.substring(start, fPos), fBase + start, fBase + fPos - 1);
	}

	MExprToken token() {
		int start = fPos;
		int c = LA(0);
		if (c == '\n') {
			fPos++;
			return make(NEWLINE, start);
		}
		if (c == '\r') {
			// \r\n is a single NEWLINE.
			fPos += (LA(1) == '\n') ? 2 : 1;
			return make(NEWLINE, start);
		}
		if (c == '"') {
			return string();
		}
		if (c == '(' && LA(1) == '*') {
			return comment();
		}
		// .5 starts a number, but .. or .x does not.
		if (isDigit(c) || (c == '.' && isDigit(LA(1)))) {
			return number();
		}
		// A context mark starts a symbol only before a letter, as in `a.
		if (isLetter(c) || (c == '`' && isLetter(LA(1))) || isLetterEscape(0)) {
			return symbol();
		}
		if (c == '\\') {
			return backslash();
		}
		// #, ##, #3 and ##3 are read here. A name, as in #x, is read only after a single #, so ##x
		// gives ## and then the symbol x.
		if (c == '#') {
			fPos++;
			if (LA(0) == '#') {
				fPos++;
			}
			if (isDigit(LA(0))) {
				while (isDigit(LA(0))) {
					fPos++;
				}
			} else if (fPos - start == 1 && isLetter(LA(0))) {
				while (isLetter(LA(0)) || isDigit(LA(0))) {
					fPos++;
				}
			}
			return make(SLOT, start);
		}
		// This is %n or a run of %. %%% is one OUT token, which the parser makes Out[-3].
		if (c == '%') {
			fPos++;
			if (isDigit(LA(0))) {
				while (isDigit(LA(0))) {
					fPos++;
				}
			} else {
				while (LA(0) == '%') {
					fPos++;
				}
			}
			return make(OUT, start);
		}
		if (c == '_') {
			fPos++;
			int type = BLANK;
			if (LA(0) == '_') {
				fPos++;
				type = BLANKSEQUENCE;
				if (LA(0) == '_') {
					fPos++;
					type = BLANKNULLSEQUENCE;
				}
			} else if (LA(0) == '.' && LA(1) != '.' && !isDigit(LA(1))) {
				fPos++;
				type = BLANKOPTIONAL;
			}
			return make(type, start);
		}
		// Longest match comes first: for //. three characters are tried before // and /.
		for (int len = 3; len > 0; len--) {
			if (start + len > fText.length()) {
				continue;
			}
			String op = fText.substring(start, start + len);
			Integer type = (Integer) OPERATORS.get(op);
			if (type == null) {
				continue;
			}
			// =. /. //. followed by a digit are = / // before a number, as in x/.5
			if (op.endsWith(".") && len > 1 && !op.equals("..") && !op.equals("...")
					&& isDigit(LA(len))) {
				continue;
			}
			fPos += len;
			return make(type.intValue(), start);
		}
		// Any other character is a one-character TOKEN_ERROR, so the lexer always moves on.
		fPos++;
		return make(TOKEN_ERROR, start);
	}

	MExprToken string() {
		int start = fPos;
		fPos++;
		while (fPos < fText.length()) {
			int c = LA(0);
			if (c == '\\') {
				// A backslash takes the next character with it, so \" does not end the string.
				fPos += 2;
			} else if (c == '"') {
				fPos++;
				return make(STRING, start);
			} else {
				fPos++;
			}
		}
		// fPos may be one past the end after a final backslash, so it is pulled back before make
		// cuts the text. An unterminated string runs to the end as a TOKEN_ERROR.
		fPos = fText.length();
		return make(TOKEN_ERROR, start);
	}

	MExprToken comment() {
		int start = fPos;
		// Comments nest: (* a (* b *) c *) is one COMMENT. Without a matching close, the rest of
		// the text is a TOKEN_ERROR.
		int depth = 0;
		while (fPos < fText.length()) {
			if (LA(0) == '(' && LA(1) == '*') {
				depth++;
				fPos += 2;
			} else if (LA(0) == '*' && LA(1) == ')') {
				depth--;
				fPos += 2;
				if (depth == 0) {
					return make(COMMENT, start);
				}
			} else {
				fPos++;
			}
		}
		return make(TOKEN_ERROR, start);
	}

	/**
	 * Digits, base^^digits, a fraction, a precision or accuracy mark (`, ``) and an exponent (*^).
	 * A number with a point or a mark is a REAL.
	 */
	MExprToken number() {
		int start = fPos;
		boolean real = false;
		while (isDigit(LA(0))) {
			fPos++;
		}
		boolean based = false;
		// base^^digits, as in 16^^ff, is taken only if a base digit follows ^^. A point after it
		// then takes base digits too.
		if (LA(0) == '^' && LA(1) == '^' && isBaseDigit(LA(2))) {
			fPos += 2;
			based = true;
			while (isBaseDigit(LA(0))) {
				fPos++;
			}
		}
		// 1..2 keeps 1 an INTEGER and leaves .. for Repeated.
		if (LA(0) == '.' && LA(1) != '.') {
			fPos++;
			real = true;
			while (based ? isBaseDigit(LA(0)) : isDigit(LA(0))) {
				fPos++;
			}
		}
		// A ` or `` mark may be followed by a signed number, as in 1.5`20 or 2``-3. A mark alone,
		// as in 2`, is taken too and still makes the number REAL.
		if (LA(0) == '`') {
			real = true;
			fPos++;
			if (LA(0) == '`') {
				fPos++;
			}
			int p = (LA(0) == '-' || LA(0) == '+') ? 1 : 0;
			if (isDigit(LA(p)) || (LA(p) == '.' && isDigit(LA(p + 1)))) {
				fPos += p;
				while (isDigit(LA(0))) {
					fPos++;
				}
				if (LA(0) == '.' && isDigit(LA(1))) {
					fPos++;
					while (isDigit(LA(0))) {
						fPos++;
					}
				}
			}
		}
		// *^ is part of the number only when digits follow. A negative exponent makes it REAL:
		// 2*^-3 is REAL, while 2*^3 stays INTEGER.
		if (LA(0) == '*' && LA(1) == '^') {
			int p = (LA(2) == '-' || LA(2) == '+') ? 3 : 2;
			if (isDigit(LA(p))) {
				if (LA(2) == '-') {
					real = true;
				}
				fPos += p;
				while (isDigit(LA(0))) {
					fPos++;
				}
			}
		}
		return make(real ? REAL : INTEGER, start);
	}

	/**
	 * Letters, digits, $, context marks and letter-like named characters. A name that ends in a
	 * context mark is a TOKEN_ERROR.
	 */
	MExprToken symbol() {
		int start = fPos;
		while (fPos < fText.length()) {
			int c = LA(0);
			if (isLetter(c) || isDigit(c) || c == '`') {
				fPos++;
			} else if (isLetterEscape(0)) {
				fPos += escapeLength(0);
			} else {
				break;
			}
		}
		// At least one character was read, so fPos - 1 lies inside the token. a` is a TOKEN_ERROR.
		if (fText.charAt(fPos - 1) == '`') {
			return make(TOKEN_ERROR, start);
		}
		return make(SYMBOL, start);
	}

	/**
	 * A backslash that does not start a letter: a named character that is an operator, a blank or
	 * a line break, or linear syntax \!\( ... \) or \( ... \).
	 */
	MExprToken backslash() {
		int start = fPos;
		if (LA(1) == '[') {
			String name = namedCharacter(0);
			if (name == null) {
				fPos += 2;
				return make(TOKEN_ERROR, start);
			}
			// \[ plus the name plus ] is name.length() + 3 characters.
			fPos += name.length() + 3;
			// The name is always in NAMED_CHARACTERS. An unknown well formed name is a letter
			// escape, which token() sends to symbol() before reaching here.
			int type = ((Integer) NAMED_CHARACTERS.get(name)).intValue();
			if (type == 0) {
				// A blank named character makes no token, and nextToken goes on to the next one.
				return null;
			}
			return make(type, start);
		}
		// In linear syntax \( and \) nest, and every backslash skips the character after it.
		if ((LA(1) == '!' && LA(2) == '\\' && LA(3) == '(') || LA(1) == '(') {
			fPos += (LA(1) == '!') ? 4 : 2;
			int depth = 1;
			while (fPos < fText.length()) {
				if (LA(0) == '\\') {
					if (LA(1) == '(') {
						depth++;
					} else if (LA(1) == ')') {
						depth--;
					}
					fPos += 2;
					if (depth == 0) {
						return make(TYPESET, start);
					}
				} else {
					fPos++;
				}
			}
			fPos = fText.length();
			return make(TOKEN_ERROR, start);
		}
		// Any other backslash is a TOKEN_ERROR of two characters, or of one at the end of the
		// text.
		fPos += (LA(1) == -1) ? 1 : 2;
		return make(TOKEN_ERROR, start);
	}

	/**
	 * After << or >>: a quoted string, or the characters up to a blank or delimiter, as a STRING
	 * token. Returns null when the line ends first.
	 */
	MExprToken fileName() {
		int c = LA(0);
		if (c == '"') {
			return string();
		}
		int start = fPos;
		// The name stops before a blank, a line break or a delimiter, so << a.m; b reads a.m.
		while (fPos < fText.length() && " \t\n\r;,()[]{}\"".indexOf(LA(0)) < 0) {
			fPos++;
		}
		if (fPos == start) {
			return null;
		}
		return make(STRING, start);
	}

	/**
	 * The name of a \[Name] at fPos + i, or null if the text there is not one.
	 */
	String namedCharacter(int i) {
		if (LA(i) != '\\' || LA(i + 1) != '[') {
			return null;
		}
		int p = i + 2;
		while (isAsciiLetterOrDigit(LA(p))) {
			p++;
		}
		// An empty name, as in \[], or one not closed by ] right after its ASCII letters and
		// digits, is not a named character.
		if (p == i + 2 || LA(p) != ']') {
			return null;
		}
		return fText.substring(fPos + i + 2, fPos + p);
	}

	/**
	 * True if the text at fPos + i is a character escape that stands for a letter: a named
	 * character not known as an operator or blank, or a code escape \:xxxx, \.xx or \|xxxxxx.
	 */
	boolean isLetterEscape(int i) {
		if (LA(i) != '\\') {
			return false;
		}
		String name = namedCharacter(i);
		if (name != null) {
			return !NAMED_CHARACTERS.containsKey(name);
		}
		return escapeLength(i) > 0;
	}

	int escapeLength(int i) {
		String name = namedCharacter(i);
		if (name != null) {
			return name.length() + 3;
		}
		int digits = 0;
		switch (LA(i + 1)) {
		case ':':
			digits = 4;
			break;
		case '.':
			digits = 2;
			break;
		case '|':
			digits = 6;
			break;
		default:
			return 0;
		}
		// \:12ab is 6 characters long, \.ab is 4 and \|0012ab is 8. A missing or non-hex digit
		// gives 0.
		for (int k = 0; k < digits; k++) {
			if (Character.digit((char) LA(i + 2 + k), 16) < 0 || LA(i + 2 + k) == -1) {
				return 0;
			}
		}
		return digits + 2;
	}

	static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	static boolean isBaseDigit(int c) {
		return isAsciiLetterOrDigit(c);
	}

	static boolean isAsciiLetterOrDigit(int c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	static boolean isLetter(int c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '$') {
			return true;
		}
		// Non-ASCII characters count as letters when Character.isLetter says so.
		return c > 127 && Character.isLetter((char) c);
	}
}
