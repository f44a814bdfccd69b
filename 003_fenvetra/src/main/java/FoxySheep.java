import antlr.TokenStreamException;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.SyntaxError;
import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexprparser.ErrorListener;
import com.fenvetra.mexprparser.MExprANTLRLexer;
import com.fenvetra.mexprparser.MExprANTLRParser;
import com.fenvetra.mexprparser.MExprToken;
import com.fenvetra.mexprparser.MExprTokenStream;
import com.fenvetra.mexprparser.TokenStreamToListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FoxySheep {

  static int line_;
  static int col_;

  /**
   * Converts a character offset into a 1-based line and column, stored in line_ and col_. The loop
   * reads the characters before rangeStart; an offset at or past the end counts the whole text.
   */
  private static void lineNumbers(String nbSrc, int rangeStart) {
    int curCol = 1, curLine = 1;
    // Each newline read moves to the next line and resets the column to 1. Any other character
    // advances the column by one. For "a\nbc" with rangeStart 3, index 1 is '\n' and index 2 is
    // 'b', giving line 2, column 2 for the 'c' at index 3.
    for (int count = 0; count < rangeStart && count < nbSrc.length(); count++) {
      if (nbSrc.charAt(count) == '\n') {
        curLine++;
        curCol = 1;
      } else
        curCol++;
    }

    line_ = curLine;
    col_ = curCol;

  }

  /**
   * Drops CR and LF entirely and turns each tab into a single space. The result can be shorter
   * than the input, so offsets into it do not line up with offsets into the original text.
   */
  static String filterChars(String in) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (c == '\n' || c == '\r') {
        continue;
      }
      if (c == '\t') {
        sb.append(' ');
        continue;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Returns the index just past a run of letters and digits starting at curPos. If curPos already
   * sits on any other character or past the end, curPos itself is returned.
   */
  private static int getIDEnd(String src, int curPos) {
    int endPos = curPos;
    int strLen = src.length();
    while (endPos < strLen && Character.isLetterOrDigit(src.charAt(endPos))) {
      endPos++;
    }
    return endPos;
  }

  /**
   * Reads the file named by argv[0] twice. One reader feeds the lexer, and a raw byte copy becomes
   * buf, which is used afterwards to map error offsets to lines and columns.
   */
  public static void main(String argv[]) throws Exception {

    String fileName = argv[0];

    List list = new ArrayList();

    List errors_ = new ArrayList();

    FileReader lr = new FileReader(fileName);

    InputStream inputStream = new FileInputStream(fileName);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] byteBuf = new byte[1024];
    int i = inputStream.read(byteBuf);
    // A read of -1 marks end of stream and ends the loop.
    while (i > 0) {
      baos.write(byteBuf, 0, i);
      i = inputStream.read(byteBuf);
    }

    // Decodes with the platform default charset.
    String buf = baos.toString();

    MExprANTLRLexer lexer = new MExprANTLRLexer(lr);

    lexer.setLexer(lr);

    MExprTokenStream ts = new MExprTokenStream(lexer, true);
    ts.setTokenWarnings(true);

    int type = 0;
    MExprToken tok = null;

    try {
      // Pulls the whole token stream into a list before parsing, so the parser runs over the
      // adapter built from it. A TokenStreamException stops collection and leaves whatever tokens
      // were gathered so far.
      do {
        tok = (MExprToken) ts.nextToken();

        type = tok.getType();

        list.add(tok);

        // token type 1 marks the end of input
      } while (type != 1);
    } catch (TokenStreamException tse) {
      tse.printStackTrace();
    }

    TokenStreamToListAdapter tsa = new TokenStreamToListAdapter(list);
    MExprANTLRParser parser = new MExprANTLRParser(tsa);
    parser.setParser(tsa);

    try {
      final ErrorListener errorListener = new ErrorListener() {

        // Records each error as a character range. With no toToken, the range is a single point at
        // the start. With no fromToken, the start is 0.
        public void errorHappened(String msg, String type, int style,
            IMExprToken fromToken, IMExprToken toToken) {
          int counta = 0;
          int countb = 0;

          if (fromToken != null) {
            counta = fromToken.getCharStart();
          }
          if (toToken != null) {
            countb = toToken.getCharEnd();
          } else {
            countb = counta;
          }

          errors_.add(new SyntaxError(msg, type, style, counta, countb));

        }

        public void seriousParseError(String msg) {
        }

      };

      parser.setErrorListener(errorListener);

      tsa.setErrorListener(errorListener);

      // Any exception thrown while parsing is dropped. Errors already reported to the listener are
      // still printed below.
      parser.topexpr();

    } catch (Exception e) {
    }

    for (int i1 = 0; i1 < errors_.size(); i1++) {
      // getCharStart is treated as an offset into buf, the raw file contents.
      lineNumbers(buf, ((SyntaxError) errors_.get(i1)).getCharStart());
      System.out.println("W "
          + ((SyntaxError) errors_.get(i1)).isWarning()
          + " L "
          + line_
          + " (C "
          + col_
          + "): "
          + ((SyntaxError) errors_.get(i1)).getLongText());
    }

  }

  /**
   * Lists every declared field of this class and its value, one per line. This includes the static
   * fields line_ and col_.
   */
  public String toString() {
    StringBuilder retValue = new StringBuilder();
    String delimiter = System.getProperty("line.separator");

    retValue.append(this.getClass().getName() + " Object {"
        + delimiter);

    for (Field field : this.getClass().getDeclaredFields()) {
      retValue.append("  ");
      try {
        retValue.append(field.getName());
        retValue.append(": ");
        // requires access to private field:
        retValue.append(field.get(this));
      } catch (IllegalAccessException ex) {
        System.out.println(ex);
      }
      retValue.append(delimiter);
    }
    retValue.append("}");

    return retValue.toString();
  }

}
