/*
 * Turns named-character names into plain text by looking them up in a fixed table held by one
 * instance, which is created on the first call to either static method. convertName looks up a
 * bare name, while convertEscapedLongName takes the full backslash-bracket form and looks up only
 * the inner name. Both return their input unchanged when the table has no entry.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

import java.util.HashMap;

/**
 * Very simple mechanism to handle conversion of names
 */
public class NamedCharacters {
	/**
	 * Shared by both static entry points, so the table is filled only once.
	 */
	private static NamedCharacters singleton = null;
	
	HashMap mapping = new HashMap();
	
	private NamedCharacters() {
		mapping.put("Ellipsis", "...");
		mapping.put("NonBreakingSpace", " ");
		mapping.put("IndentingNewLine", "\n");
		mapping.put("Integral", "Integral ");
		mapping.put("Rule", "->");
		mapping.put("RuleDelayed", ":> ");
		mapping.put("LeftDoubleBracket", "[[ ");
		mapping.put("RightDoubleBracket", "]] ");
		mapping.put("Equal", "== ");
		mapping.put("NotEqual", "!= ");
		mapping.put("LessEqual", "<= ");
		mapping.put("GreaterEqual", ">= ");
		mapping.put("InvisibleSpace", " ");
		mapping.put("Infinity", "Infinity");
		mapping.put("Hyphen", "-");
		mapping.put("Element", " \\[Element] ");
		mapping.put("Congruent", " \\[Congruent] ");
		mapping.put("Conjugate", " \\[Conjugate] ");
		mapping.put("Null", "");
	}
	
	private String convertNameImpl(String name) {
		String map = (String) mapping.get(name);
		// Unknown names pass through as given, so "Alpha" comes back as "Alpha".
		if (map == null) return name;
		return map;
	}
	
	/**
	 * Given a long name like \[Rule] this will map the inner name to its text form;
	 * unknown names are returned unchanged.
	 * @param str
	 * @return
	 */
	private String convertEscapedLongNameImpl(String str) {
		int len = str.length();
		// len > 3 needs at least one character between the opening backslash-bracket and the
		// closing bracket. For example "\[Rule]" has length 7, its inner text substring(2, 6) is
		// "Rule", and the result is "->".
		if (len > 3 && str.charAt(0) == '\\' && str.charAt(1) == '[' && str.charAt(len - 1) == ']') {
			String strTest = (String) mapping.get(str.substring(2, len - 1));
			if (strTest != null) return strTest;
		}
		// Both unwrapped and unknown wrapped names come back whole, with their brackets kept.
		return str;
	}
	
	public static String convertName(String name) {
		if (singleton == null) {
			singleton = new NamedCharacters();
		}
		return singleton.convertNameImpl(name);
	}
	
	public static String convertEscapedLongName(String name) {
		if (singleton == null) {
			singleton = new NamedCharacters();
		}
		return singleton.convertEscapedLongNameImpl(name);
	}
}
