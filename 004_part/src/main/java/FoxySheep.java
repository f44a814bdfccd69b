/*
 * Reads the file named by the first argument, lexes all of it into a token list, parses that list
 * from topexpr, and prints every syntax error or warning with a line and column. The file is
 * opened twice: as a byte stream whose text is used to map error offsets, and as a reader fed to
 * the lexer. The static line_ and col_ carry each result from lineNumbers to the print loop, so
 * lineNumbers must run just before they are read.
 */
import antlr.Token;
import antlr.TokenStreamException;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.SyntaxError;
import com.fenvetra.mexprparser.MExprANTLRLexer;
import com.fenvetra.mexprparser.MExprANTLRParser;
import com.fenvetra.mexprparser.MExprToken;
import com.fenvetra.mexprparser.MExprTokenStream;
import com.fenvetra.mexprparser.TokenStreamToListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FoxySheep {
	
	/**
	 * Written only by lineNumbers and read right after each call.
	 */
	static int line_;
	static int col_;
	
	// converts a character offset into a line/column pair stored in line_ and col_
	private static void lineNumbers(String data, int charPos){
        int lineCount =1, colCount = 1;
 
        // Counts the characters before charPos, so a charPos equal to data.length() marks the
        // end of file.
        for(int i = 0; i < charPos; i++){
 
                if(data.charAt(i) == '\n'){
                        lineCount++;
                        colCount = 1;
                }else{
                        colCount++;
                }
        }
        line_ =  lineCount ;
        col_ = colCount;
        
	}
	
	static String filterChars(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			// CR and LF are dropped, and each tab becomes one space.
			if (c == '\n' || c == '\r') {
				// remove line endings
			}
			else if (c == '\t') {
				// replace tabs with spaces
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	 private static int getIDEnd(String code, int start)
		    {
		        int retVal = start;
		        int max = code.length();
		        // Stops at the first character that is not a letter or digit, so "ab1+" from 0
		        // returns 3; a start at or past the end returns start unchanged.
		        while (retVal < max && Character.isLetterOrDigit(code.charAt(retVal)))
		            retVal++;
		        return retVal;
		    }
	public static void main(String[] args) throws Exception {
		String filename =args[0];
		List<SyntaxError> errors_ = new ArrayList<SyntaxError>();
		List<MExprToken> listOfTokens = new ArrayList<MExprToken>();
		FileReader input = new FileReader(filename);
		FileInputStream fis = new FileInputStream(filename);
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int read = fis.read(data);
		while (read > 0) {
			bais.write(data, 0, read);
			read = fis.read(data);
		}
		// Decoded with the platform default charset.
		String code_ = bais.toString();
		
		MExprANTLRLexer lexer_ = new MExprANTLRLexer(input);
		lexer_.setLexer(input);
		
		MExprTokenStream tokenStream_ = new MExprTokenStream(lexer_, true);
		tokenStream_.setTokenWarnings(true);
		MExprToken lastToken_ = null;
		try {
			int tokenType;
			// The EOF token is added too, so the list ends with it; if the stream throws, the
			// stack trace is printed and only the tokens read so far are parsed.
			do {
				lastToken_ = (MExprToken) tokenStream_.nextToken(); 
				tokenType = lastToken_.getType();
				listOfTokens.add(lastToken_);
			} while (tokenType != Token.EOF_TYPE);	
		}catch(TokenStreamException se){
		   se.printStackTrace();
		}
		TokenStreamToListAdapter tokenAdapter_ = new TokenStreamToListAdapter(listOfTokens);
		MExprANTLRParser parser_ = new MExprANTLRParser(tokenAdapter_);
		parser_.setParser(tokenAdapter_);
		try{
			class tmpClass extends SyntaxErrorListener{
				List<SyntaxError> errorsList;
				public tmpClass(List<SyntaxError> errorsList){
					this.errorsList = errorsList;
				}
				
				@Override
				public void processError(int line, int charPosition,String text,boolean isWarning){
					SyntaxError err = new SyntaxError(line, charPosition,
							text, isWarning);

					errorsList.add(err);
				}
				
			};
			// One listener is registered on both the parser and the adapter, so both report into
			// errors_ in the order they occur.
			SyntaxErrorListener listener = new tmpClass(errors_);
			parser_.setErrorListener(listener);
			
			tokenAdapter_.setErrorListener(listener);
			
			// Any exception from parsing ends the parse here, but errors already collected are
			// still printed below.
			parser_.topexpr();
			
		}catch(Exception e){
			
		}
		
		for(int i=0; i<errors_.size(); i++){
			lineNumbers(code_, errors_.get(i).getCharStart());
			// Prints lines like "W false L 2 (C 2): message".
			System.out.println("W "+errors_.get(i).isWarning()+" L "+line_+" (C "+col_+"): " + errors_.get(i).getLongText());
		}
		

	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName());
		result.append(" Object {");
		result.append(newLine);

		//determine fields declared in this class only (no fields of superclass)
		Field[] fields = this.getClass().getDeclaredFields();

		//print field names paired with their values
		for (Field field : fields) {
		  result.append("  ");
		  try {
		    result.append(field.getName());
		    result.append(": ");
		    result.append(field.get(this));
		  } catch (IllegalAccessException ex) {
		    System.out.println(ex);
		  }
		  result.append(newLine);
		}
		result.append("}");

		return result.toString();
	  }

}
