/*
 * Flattens typeset box expressions into plain text by walking them as a visitor and appending
 * every piece to one buffer. visit(MNormal) handles five box heads itself by visiting their parts
 * and returns false. For any other head, or when parts are missing, it returns true. Numbers,
 * symbols and typeset values are appended through toString, and strings are first cleaned of
 * linear syntax or named characters.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

public class StripBoxFormatVisitor implements MExprVisitor {

	final static MSymbol eRowBox = new MSymbol("RowBox");
	final static MSymbol eSubscriptBox = new MSymbol("SubscriptBox");
	final static MSymbol eSuperscriptBox = new MSymbol("SuperscriptBox");
	final static MSymbol eSubsuperscriptBox = new MSymbol("SubsuperscriptBox");
	final static MSymbol eStyleBox = new MSymbol("StyleBox");
	
	/**
	 * Never cleared, so reusing the visitor appends to earlier output.
	 */
	StringBuffer buffer = new StringBuffer();
	
	CodeUtilities utils_;
	
	public StripBoxFormatVisitor(CodeUtilities utils) {
		utils_ = utils;
	}
	
	public StringBuffer getStringBuffer() {
		return buffer;
	}
	
	public void visit(MInteger e) {
		buffer.append(e.toString());
	}

	public boolean visit(MNormal e) {
		MExpr h = e.head();
		if (h.sameQ(eRowBox)) {
			if (e.length() > 0) {
				MExpr list = e.part(1);
				// A RowBox whose first part is not a list is reported as unhandled.
				if (!list.head().sameQ(MExpr.LISTexpr)) return true;
				MNormal argNorm = (MNormal) list;
				for (int i = 1; i <= argNorm.length(); i++) {
					MExpr ei = argNorm.part(i);
					ei.accept(this);
				}
				return false;
			}
		} else if (h.sameQ(eSubscriptBox)) {
			// Base and index are joined with nothing between them, so SubscriptBox["x","1"] yields
			// "x1".
			if (e.length() < 2) return true;
			e.part(1).accept(this);
			e.part(2).accept(this);
			return false;
		} else if (h.sameQ(eSuperscriptBox)) {
			if (e.length() < 2) return true;
			e.part(1).accept(this);
			
			// Potential formatting issue
			buffer.append("^");
			e.part(2).accept(this);
			return false;
		} else if (h.sameQ(eSubsuperscriptBox)) {
			// Needs base, subscript and superscript, joined as base " _" sub " ^" sup.
			if (e.length() < 3) return true;
			e.part(1).accept(this);
			
			// Potential formatting issue
			buffer.append(" _");
			e.part(2).accept(this);
			buffer.append(" ^");
			e.part(3).accept(this);
			return false;
		} else if (h.sameQ(eStyleBox)) {
			if (e.length() == 0) return true;
			// Only the styled content is printed; any style options after it are dropped.
			e.part(1).accept(this);
			return false;
		}
		return true;
	}

	public void visit(MReal e) {
		buffer.append(e.toString());
	}

	public void visit(MString e) {
		String str = e.toJavaString();
		// A quoted string that begins with the \!\( marker holds embedded linear syntax and is
		// handed to utils_ to strip.
		if (str.startsWith("\"\\!\\(")) {
			str = utils_.stripLinearSyntax(str);
			buffer.append(str);
		} else {
			int len = str.length();
			if (len > 3 && str.charAt(0) == '\\' && str.charAt(1) == '[' && str.charAt(len - 1) == ']') {
				// Unknown names lose their brackets here, because convertName returns the inner
				// name, so "\[Alpha]" becomes "Alpha".
				str = NamedCharacters.convertName(str.substring(2, len - 1));
			}
			buffer.append(str);
		}
	}

	public void visit(MSymbol e) {
		buffer.append(e.toString());
	}

	public void visit(MTypeset e) {
		buffer.append(e.toString());
	}

}
