package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Code to support converting GridBox, RowBox etc. to linear syntax, for cases
 * where running a straight "toString" on the MExpr is not good enough.
 */
public class ConvertBoxFramework {
	/**
	 * The hashmap contaning the handlers for each kind of Box...
	 */
	HashMap convertData = null;
	
	/**
	 * The set of grouping tokens looked for in a RowBox to decide whether
	 * extra parentheses are needed around it.
	 */
	HashSet fOperatorData = null;
	
	/**
	 * Set when an expression could not be converted.
	 */
	boolean fError = false;
	
	public ConvertBoxFramework() {
		// Add all of the handlers...
		convertData = new HashMap();
		// Composite handlers have fArgNum 0, so convert always routes them to the delegate and
		// never touches fSeparators, which is null here.
		convertData.put("RowBox", new ConvertBoxBase(new ConvertRowBox()));
		convertData.put("GridBox", new ConvertBoxBase(new ConvertGridBox()));
		convertData.put("BoxData", new ConvertBoxBase(new ConvertBoxData()));
		// FractionBox and SuperscriptBox take two arguments joined by one separator, e.g.
		// FractionBox[a, b] gives a/b.
		convertData.put("FractionBox", new ConvertBoxBase("/"));
		convertData.put("SuperscriptBox", new ConvertBoxBase("^"));
		// Boxes are written as full form calls, e.g. SqrtBox[x] gives Sqrt[x]; any extra arguments
		// are dropped.
		convertData.put("SqrtBox", new ConvertBoxBase(new ConvertBoxFullForm("Sqrt", 1)));
		convertData.put("SubscriptBox", new ConvertBoxBase(new ConvertBoxFullForm("Subscript", 2)));
		
		// Only round parentheses count as grouping; a RowBox holding one is not wrapped in extra
		// parens.
		fOperatorData = new HashSet();
		fOperatorData.add("(");
		fOperatorData.add(")");
	}
	
	/**
	 * Utility to append what we know incorrectly
	 * @param buffer
	 * @param e
	 * @return
	 */
	boolean convertError(StringBuffer buffer, MExpr e) {
		// Just append what we know.
		fError = true;
		// The unconverted expression still goes into the buffer so the output stays complete;
		// callers must check fError to tell.
		buffer.append(e.toString());
		return true;
	}
	
	/**
	 * Request the handler for the given expression.  Return null if we
	 * do not know how to handle it.
	 * @param e
	 * @return
	 */
	public ConvertBox getConvertBox(MExpr e) {
		// Only heads that are plain symbols are looked up; any other head, or an unknown box name,
		// yields null.
		MExpr h = e.head();
		if (h instanceof MSymbol) {
			return (ConvertBox) convertData.get(((MSymbol) h).symbolName());
		} else {
			return null;
		}
	}
	
	/**
	 * Test whether parens should be inserted
	 * @param e - expression to be inserted inside RowBox
	 * @param operL - left operator
	 * @param operR - right operator
	 * @return
	 */
	boolean testParens(MExpr e, String operL, String operR) {
		// Atoms never need parens; a normal expression gets them unless its handler reports a "("
		// token, so unknown boxes are wrapped.
		if (!(e instanceof MNormal)) return false;
		// If convert box has grouping operator, don't add parens...
		ConvertBox convertObj = getConvertBox(e);
		if (convertObj == null) return true;
		String oper = convertObj.getOperator(e);
		if (oper == null) return true;
		if (oper.equals("(")) return false;
		return true;
	}
	
	/**
	 * The generic handler which routes stuff to the correct implementation below...
	 *
	 */
	class ConvertBoxBase implements ConvertBox {
		/**
		 * The expected number of arguments for the expression.
		 */
		int fArgNum;
		
		/**
		 * Reserved for special nesting rules for infix expressions; currently unused.
		 */
		boolean fSpecial;

		/**
		 * The operators (tokens) which may be inserted between the arguments.
		 */
		String[] fSeparators;
		
		/**
		 * A special delegate for when fixed separators not enough.
		 */
		ConvertBox fConvertSpecial;
		
		/**
		 * Handlers for boxes with one argument
		 */
		ConvertBoxBase() {
			this(1, new String[0], null);
		}
		
		ConvertBoxBase(String sep1) {
			this(2, new String[] { sep1 }, null);
		}
		
		ConvertBoxBase(String sep1, String sep2) {
			this(3, new String[] { sep1, sep2 }, null);
		}
		
		ConvertBoxBase(ConvertBox conv) {
			this(0, null, conv);
		}
		
		ConvertBoxBase(int num, String[] separators, ConvertBox conv) {
			fArgNum = num;
			fConvertSpecial = conv;
			fSeparators = separators;
		}
		
		/**
		 * Default conversion
		 */
		public boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e) {
			if (fConvertSpecial != null) {
				return fConvertSpecial.convert(visitor, buffer, e);
			}
			
			// Guards against a separator array too short for the argument count, which would index
			// past its end below.
			if (fArgNum > fSeparators.length + 1) {
				return convertError(buffer, e);
			}
			// Extra arguments beyond fArgNum are ignored; too few is an error.
			if (e.length() < fArgNum) return convertError(buffer, e);
			for (int i = 1; i <= fArgNum; i++) {
				// Argument i sits between separators i-2 and i-1; the first has no left operator
				// and the last no right one.
				String operL = (i == 1) ? null : fSeparators[i - 2];
				String operR = (i == fArgNum) ? null : fSeparators[i - 1];
					
				MExpr ei = e.part(i);
				boolean addParens = testParens(ei, operL, operR);
				if (addParens) buffer.append("(");
				ei.accept(visitor);
				if (addParens) buffer.append(")");
				
				if (operR != null) buffer.append(operR);
			}
			// Returning false tells the caller the children were already visited; convertError
			// returns true instead.
			return false;
		}

		public String getOperator(MExpr e) {
			if (fConvertSpecial != null) return fConvertSpecial.getOperator(e);
			return null;
		}
	}

	/**
	 * Interface which needs to be implemented by all the handlers.
	 */
	public interface ConvertBox {
		/**
		 * Convert the box into string form.
		 * @param visitor
		 * @param buffer
		 * @param e
		 * @return
		 */
		boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e);
		
		/**
		 * Return the leading operator or null if none...
		 * @param e
		 * @return
		 */
		String getOperator(MExpr e);
	}
	
	/**
	 * Base for RowBox...
	 */
	class ConvertRowBox implements ConvertBox {
		public boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e) {
			// A RowBox must wrap a List; its elements are emitted back to back with no separators
			// added.
			if (e.length() >= 1 && e.part(1).head().sameQ(MExpr.LISTexpr)) {
				MNormal earg = (MNormal) e.part(1);
				for (int i = 1; i <= earg.length(); i++) {
					earg.part(i).accept(visitor);
				}
				return false;
			} else {
				return convertError(buffer, e);
			}
		}
		
		public String getOperator(MExpr e) {
			if (e.length() >= 1 && e.part(1).head().sameQ(MExpr.LISTexpr)) {
				MExpr arg = e.part(1);
				// The first grouping token in the row wins, so the RowBox only counts as grouped
				// if "(" comes before any ")".
				for (int i = 1; i <= arg.length(); i++) {
					MExpr ei = arg.part(i);
					if (ei instanceof MString) {
						String tst = ((MString) ei).toJavaString();
						if (fOperatorData.contains(tst)) return tst;
					}
				}
				return null;
			} else {
				return null;
			}	
		}
		
	}
	
	/**
	 * GridBox...
	 */
	class ConvertGridBox implements ConvertBox {
		public boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e) {
			if (e.length() < 1) return convertError(buffer, e);
			MExpr e1 = e.part(1);
			// A GridBox whose argument is not a List is passed through as is, without braces.
			if (!e1.head().sameQ(MExpr.LISTexpr)) {
				e1.accept(visitor);
				return false;
			}
			buffer.append("{");
			for (int i = 1; i <= e1.length(); i++) {
				MExpr ei = e1.part(i);
				// Rows that are Lists become nested braces with ", " between cells; other rows are
				// emitted bare and get no comma before them.
				if (ei.head().sameQ(MExpr.LISTexpr)) {
					if (i != 1) buffer.append(", ");
					buffer.append("{");
					for (int j = 1; j <= ei.length(); j++) {
						if (j != 1) buffer.append(", ");
						ei.part(j).accept(visitor);
					}
					buffer.append("}");
				} else {
					ei.accept(visitor);
				}
			}
			buffer.append("}");
			return false;
		}
		
		public String getOperator(MExpr e) {
			return null;
		}
	}
	
	/**
	 * BoxData...
	 */
	class ConvertBoxData implements ConvertBox {
		public boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e) {
			if (e.length() < 1) return convertError(buffer, e);
			MExpr arg = e.part(1);
			// A single non-List argument is wrapped in a one element List so both shapes go
			// through the same loop.
			if (!arg.head().sameQ(MExpr.LISTexpr)) {
				arg = new MNormal(MExpr.LISTexpr,  arg);
			}
			for (int i = 1; i <= arg.length(); i++) {
				arg.part(i).accept(visitor);
				arg.length();
			}
			return false;
		}
		
		public String getOperator(MExpr e) {
			return null;
		}
	}
	
	/**
	 * Handle boxes which simply turn into a simple full form operation
	 *
	 */
	class ConvertBoxFullForm implements ConvertBox {
		String fOperator;
		int fNumArgs;
		
		ConvertBoxFullForm(String oper, int num) {
			fOperator = oper;
			fNumArgs = num;
		}
		
		public boolean convert(MExprVisitor visitor, StringBuffer buffer, MExpr e) {
			if (e.length() < fNumArgs) return convertError(buffer, e);
			buffer.append(fOperator + "[");
			for (int i = 1; i <= fNumArgs; i++) {
				if (i != 1) buffer.append(", ");
				MExpr arg = e.part(i);
				
				arg.accept(visitor);

			}
			buffer.append("]");
			return false;
		}
		
		public String getOperator(MExpr e) {
			return null;
		}
	}
}
