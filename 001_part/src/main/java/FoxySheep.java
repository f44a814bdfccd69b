/*
 * Reads the source file named by the first argument, lexes it into a token list, parses that list
 * from topexpr, and prints each syntax error or warning the parser reports with a line and column.
 * The file is opened twice: once as the lexer's reader, and once read into a string that the
 * reported character offsets are mapped onto. Errors pass from the listener into a list, and each
 * one is converted through lineNumbers, which leaves its result in shared static fields.
 */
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

public class FoxySheep
{

	/**
	 * These are written by lineNumbers and read right after each call, so they only hold the
	 * position for the latest offset.
	 */
	static int line_, col_;

	private static void lineNumbers(String source, int offset)
	{
		int line = 1, col = 1;
		// Examines the characters before offset, from index 0; offset may equal
		// source.length().
		for (int i = 0; i < offset; i++)
		{
			char c = source.charAt(i);
			if (c == '\n')
			{
				line++;
				col = 1;
			}
			else
			{
				col++;
			}
		}
		line_ = line;
		col_ = col;
	}

	/**
	 * Drops every carriage return and line feed and turns each tab into one space, so "a\tb\r\n"
	 * becomes "a b".
	 */
	static String filterChars(String sb)
	{
		StringBuffer sb1 = new StringBuffer();
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (c == '\n' || c == '\r')
				continue;
			// replace tabs with blanks
			else if (c == '\t')
				sb1.append(' ');
			else
				sb1.append(c);
		}
		return sb1.toString();
	}

	/**
	 * Returns the first index at or after idstart that is not a letter or digit, so "ab1+" from 0
	 * gives 3. If that first character already fails, the result is idstart; if the run reaches
	 * the end, it is the string length.
	 */
	private static int getIDEnd(String toks, int idstart)
	{
		int idend = idstart;
		int slen = toks.length();
		while (idend < slen && Character.isLetterOrDigit(toks.charAt(idend)))
		{
			idend++;
		}
		return idend;
	}

	public static void main(String[] args) throws Exception
	{
		String filename = args[0];
		List tokens = new ArrayList();
		List errors_ = (List) new ArrayList();

		FileReader fr = new FileReader(filename);
		InputStream fis = new FileInputStream(filename);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final int BUF_SIZE = 1024;
		byte[] buf = new byte[BUF_SIZE];

		int length = fis.read(buf);
		while (length > 0)
		{
			baos.write(buf, 0, length);
			length = fis.read(buf);
		}

		String contents = baos.toString();

		MExprANTLRLexer mial = new MExprANTLRLexer(fr);
		mial.setLexer(fr);

		MExprTokenStream mlmts = new MExprTokenStream(mial, true);
		mlmts.setTokenWarnings(true);

		MExprToken mlt = null;
		int type = 0;
		try
		{
			// read tokens up to and including the end-of-file token
			do
			{
				mlt = (MExprToken) mlmts.nextToken();
				type = mlt.getType();
				tokens.add(mlt);
			}
			while (type != 1);
		}
		catch (TokenStreamException e)
		{
			e.printStackTrace();
		}

		final TokenStreamToListAdapter tsl = new TokenStreamToListAdapter(tokens);
		MExprANTLRParser mep = new MExprANTLRParser(tsl);
		mep.setParser(tsl);
		try
		{
			ErrorListener el = new ErrorListener()
			{

				public void errorHappened(String msg, String string, int severity, IMExprToken imtl1,
						IMExprToken imtl2)
				{
					// A missing start token leaves the span at offset 0, and a missing end token
					// collapses the span to its start.
					int charStart = 0, charEnd = 0;
					if (imtl1 != null)
					{
						charStart = imtl1.getCharStart();
					}
					if (imtl2 != null)
					{
						charEnd = imtl2.getCharEnd();
					}
					else
						charEnd = charStart;

					errors_.add(new SyntaxError(msg, string, severity, charStart, charEnd));
				}

				public void seriousParseError(String msg)
				{
				}
			};

			mep.setErrorListener(el);
			tsl.setErrorListener(el);
			mep.topexpr();

		}
		catch (Exception e)
		{
			// errors collected so far are still printed below
		}

		for (int i = 0; i < errors_.size(); i++)
		{
			lineNumbers(contents, ((SyntaxError) errors_.get(i)).getCharStart());
			System.out.println("W "+((SyntaxError)errors_.get(i)).isWarning()+" L " + line_ + " (C " + col_ + "): "
					+ ((SyntaxError) errors_.get(i)).getLongText());
		}

	}

	@Override
	public String toString()
	{

		StringBuilder retValue = new StringBuilder();

		String newLine = System.getProperty("line.separator");

		retValue.append(this.getClass().getName()).append(" Object {").append(newLine);

		// The only declared fields are the static line_ and col_, so the output shows the last
		// computed position.
		Field[] fields = this.getClass().getDeclaredFields();

		for (Field field : fields)
		{
			retValue.append("  ");
			try
			{
				retValue.append(field.getName()).append(": ").append(field.get(this));
			}
			catch (IllegalAccessException ex)
			{
				System.out.println(ex);
			}
			retValue.append(newLine);
		}
		retValue.append("}");

		return retValue.toString();
	}
}
