/*
 * Converts a notebook file into plain source text: doImport parses the file into an expression
 * tree, walks it with the inner visitor, and writes the collected text into the output workspace
 * file. The visitor keeps one string buffer. doImport first adds a comment header and an optional
 * package header, then the walk appends each selected input cell as converted source followed by a
 * blank line, and finally the package footer is added. The order of the add and accept calls is
 * therefore the order of the output. Cell conversion goes through a single BoxesToMExpr, whose
 * error flag is read only after the text is written.
 */
package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.BoxesToMExpr;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class NotebookImport {
	/**
	 * Modes for doImport: INPUTONLY copies every cell styled "Input", INITONLY copies only those
	 * that also carry InitializationCell->True, and TESTMAKE matches no case in the visitor's
	 * switch, so it copies no cells.
	 */
	public final static int INPUTONLY = 0;
	public final static int INITONLY = 1;
	public final static int TESTMAKE = 2;
	
	/**
	 * Imports the input cells of a notebook file into the output file.
	 * @param inputFile path of the notebook to import
	 * @param output file that receives the imported source
	 * @param mode INPUTONLY, INITONLY or TESTMAKE
	 * @param linearSyntax
	 * @param packageCreate wrap the result in a package header and footer
	 * @return true if the import completed
	 */
	public boolean doImport(String inputFile,  IFile output, int mode, boolean linearSyntax, boolean packageCreate) {
		MExprParser parser = new MExprParser();
		try {
			// A null tree is treated as a parse failure; a missing file surfaces instead as
			// FileNotFoundException from the FileReader constructor.
			MExpr nbResult = parser.generate(new FileReader(inputFile));
			if(nbResult == null) {
				MEETDialogs.errorDialogUI("Error parsing the import notebook "	+ inputFile);
				return false;
			}
			NotebookImportVisitor visitor = new NotebookImportVisitor(mode, linearSyntax);
			
			visitor.add(this.makeHeader(inputFile));
			if(packageCreate)
				visitor.add(this.makePackageHeader());			
			nbResult.accept(visitor);
			if(packageCreate)
				visitor.add(this.makePackageFooter());			
			
			// getBytes uses the platform default charset; setContents runs with force true and
			// keepHistory false, so it replaces the file's contents even when it is out of sync
			// with the file system.
			byte[] bytes = visitor.getString().getBytes();
			InputStream stm = new ByteArrayInputStream(bytes);				
			output.setContents(stm, true, false, null);
			// Conversion errors do not stop the import: the file has already been written, so this
			// only informs the user.
			if(visitor.getError())
				MEETDialogs.errorDialogUI("A syntax error was encountered importing " +
						"the notebook file." +
						"The import has completed, but cells containing syntax errors have been " +
						"converted over as linear syntax." +
						"You might wish to fix the errors in the notebook and repeat the import.");
			return true;
		} catch (FileNotFoundException e) {
			MEETDialogs.errorDialogUI("Error opening the import notebook " + inputFile);
			return false;
		} catch (CoreException e) {
			MEETDialogs.errorDialogUI("Error writing the output " + inputFile);
			return false;
		}
	}
	
	// Make doc string header
	String makeHeader(String file) {
		StringBuffer buff = new StringBuffer();
		buff.append("(*\n");
		buff.append("Created on ");
		Date date = new Date();
		// The pattern gives a four-digit year and a two-digit month and day, separated by slashes;
		// the whole header is wrapped in (* *) so it is a comment in the output source.
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		buff.append(format.format(date));
		buff.append("\n\n");
		buff.append("Imported from\n");
		buff.append(file);
		buff.append("\n*)\n\n");
		return buff.toString();
	}
	
	String makePackageHeader() {
		StringBuffer buff = new StringBuffer();
		buff.append("(* Wolfram Language Package *)\n");
		buff.append("BeginPackage[\"\"]\n");
		buff.append("(* Exported symbols added here with SymbolName::usage *)  \n\n");
		buff.append("Begin[\"`Private`\"] \n(* Begin Private Context *)\n\n");
		return buff.toString();
	}
	
	String makePackageFooter() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nEnd[] \n(* End Private Context *)");
		buff.append("\n\nEndPackage[]\n");
		return buff.toString();
	}
	
	
	class NotebookImportVisitor implements MExprVisitor {
		int fMode;
		boolean fLinearSyntax;
		/**
		 * Fixed patterns compared with sameQ against parts of the walked tree; inputExpr is a
		 * string because a cell's style is a string argument, as in Cell[BoxData[...], "Input"].
		 */
		MExpr cellExpr = new MSymbol("Cell");
		MExpr cellGroupDataExpr = new MSymbol("CellGroupData");
		MExpr inputExpr = new MString("Input");
		MExpr eTrue = new MSymbol("True");
		MExpr eInitialization = new MSymbol("InitializationCell");
		StringBuffer fResult;
		BoxesToMExpr converter;
		
		NotebookImportVisitor(int mode, boolean linearSyntax) {
			fMode = mode;
			fLinearSyntax = linearSyntax;
			fResult = new StringBuffer();
			converter = new BoxesToMExpr(linearSyntax);
		}
		
		boolean getError() {
			return converter.getError();
		}
			
		public void visit(MInteger expr) {
			// Do Nothing 
		}

		public void visit(MReal expr) {
			// Do Nothing 
		}

		public void visit(MString expr) {
			// Do Nothing 
		}

		public void visit(MSymbol expr) {
			// Do Nothing 
		}

		public void visit(MTypeset expr) {
			// Do Nothing 
		}
		
		void add(String add) {
			fResult.append(add);
		}
		
		String getString() {
			return fResult.toString();
		}
		
		/**
		 * Returns the cell's first argument, its content, e.g. BoxData[...] from
		 * Cell[BoxData[...], "Input"], so that only the content is converted.
		 */
		MExpr stripCell(MExpr cell) {
			MExpr ef = cell.part(1);
			return ef;
		}
		
		String makeString(MExpr e) {
			return converter.convertBoxes(e);
		}
		
		/**
		 * Scans option arguments from the third part onward, since part 1 is content and part 2
		 * the style. A Rule or RuleDelayed with exactly two parts counts only when it is
		 * InitializationCell -> True. For Cell[c, "Input", InitializationCell->True] the loop
		 * checks i = 3 and returns true; with InitializationCell->False or no options it returns
		 * false.
		 */
		boolean hasInitializationOption(MExpr e) {
			// This should check that the expression is one like 
			// InitializationCell->True
			for(int i = 3; i <= e.length(); i++) {
				MExpr ei = e.part(i);
				if(ei.head().sameQ(MExpr.RULEexpr) || ei.head().sameQ(MExpr.RULEDELAYEDexpr)) {
					if(ei.length() != 2)
						continue;
					if(ei.part(1).sameQ(eInitialization) && ei.part(2).sameQ(eTrue))
						return true;
				}
			}
			return false;
		}

		/**
		 * The return value controls descent: true visits sub-expressions, false skips them.
		 * Non-Cell expressions such as the Notebook wrapper or lists return true so nested cells
		 * are reached; a copied input cell returns false so its boxes are not walked.
		 */
		public boolean visit(MNormal expr) {
			// Only care about Cell[...] expressions.
			if(!expr.head().sameQ(cellExpr)) 
				return true; // Still need to visit sub-expressions
			switch(fMode) {
			case INPUTONLY:
			case INITONLY:
				// A Cell with fewer than two parts has no style argument, so part(2) is not read;
				// it falls through to the group check below.
				if(expr.length() <= 1) // This case just in case...
					break;
				if(inputExpr.sameQ(expr.part(2))) {
					// In INITONLY, an input cell without the option is not copied, but returning
					// true still lets the walk descend into it.
					if(fMode == INITONLY && !hasInitializationOption(expr))
						return true; // Did not have the option...not a problem
					MExpr fixExpr = stripCell(expr);
					String res = makeString(fixExpr);
					fResult.append(res);
					fResult.append("\n\n");
					return false;
				}
			default:
				break;
			}
			// Still need to visit into CellGroupData expressions, otherwise
			// don't need to.
			if(expr.length() > 0 && expr.part(1).head().sameQ(cellGroupDataExpr))
				return true;
			else
				return false;
		}
	}
}
