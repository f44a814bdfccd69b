/*
 * Reads one name[value] pair from the first comment of a source, but only if that comment is
 * wrapped in (*! and !*). Callers can then test for an exact match.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import java.util.List;

public class SourceMetadata {
	String fName = null;
	String fValue = null;
	
	public SourceMetadata(List comments) {
		if(comments == null || comments.size() < 1) return;
		Comment firstComment = (Comment) comments.get(0);
		String value = firstComment.getSource();
		if(!value.startsWith("(*!") || !value.endsWith("!*)")) return;
		// Example: (*! kind [ test ] !*) gives fName "kind" and fValue "test", and any text after
		// ] is ignored. If [ or ] is missing, both fields stay null and hasMetadata returns false.
		value = value.substring(3, value.length() - 3);
		setData(value);
	}
	
	void setData(String s) {
		int ind1 = s.indexOf('[');
		if(ind1 == -1) return;
		int ind2 = s.indexOf(']', ind1);
		if(ind2 == -1) return;
		fName = s.substring(0, ind1).trim();
		fValue = s.substring(ind1 + 1, ind2).trim();
	}
	
	public boolean hasMetadata(String name, String value) {
		if(fName == null) return false;
		if(fName.equals(name) && fValue.equals(value)) return true;
		return false;
	}
}
