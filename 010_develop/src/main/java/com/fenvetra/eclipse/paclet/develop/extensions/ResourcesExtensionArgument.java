package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

import java.util.ArrayList;
import java.util.List;

/**
 * The Resources argument of the Documentation extension: a list of the documentation pages,
 * each a path such as "Guides/MyGuide"; an entry may also be a list whose first element is that
 * path. Entries are numbered from 1.
 */
public class ResourcesExtensionArgument extends ExtensionArgument {

	static final String fGuidePrefix = "Guides/";

	/**
	 * Index 0 holds entry 1. Entries are kept as given and not checked here; isValid checks them.
	 */
	List fEntries = new ArrayList();

	public ResourcesExtensionArgument(PacletExtension ext) {
		super(ext, "Resources");
	}

	boolean setValue(MExpr value) {
		// Anything but a list is refused, and the old entries stay.
		if (!value.listQ()) {
			return false;
		}
		// A new list, so no entry from an earlier value remains.
		fEntries = new ArrayList();
		for (int i = 1; i <= value.length(); i++) {
			fEntries.add(value.part(i));
		}
		fIsSet = true;
		return true;
	}

	MExpr getValueExpression() {
		MNormal list = new MNormal(MExpr.LISTexpr);
		for (int i = 0; i < fEntries.size(); i++) {
			list.append((MExpr) fEntries.get(i));
		}
		return list;
	}

	public String getStringValue() {
		return getValueExpression().toString();
	}

	public int getLength() {
		return fEntries.size();
	}

	/**
	 * The page name of entry i if it is a guide page, e.g. "MyGuide" for "Guides/MyGuide";
	 * otherwise null.
	 */
	public String getGuideName(int i) {
		// i counts from 1. With 0 or with more than getLength, ArrayList throws
		// IndexOutOfBoundsException.
		MExpr entry = (MExpr) fEntries.get(i - 1);
		// An empty list stays a list and so gives null below.
		if (entry.listQ() && entry.length() > 0) {
			entry = entry.part(1);
		}
		if (!(entry instanceof MString)) {
			return null;
		}
		String path = ((MString) entry).toJavaString();
		// The prefix check is case-sensitive: "guides/X" is not a guide page.
		if (!path.startsWith(fGuidePrefix)) {
			return null;
		}
		return path.substring(fGuidePrefix.length());
	}

	public void dropEntry(int i) {
		fEntries.remove(i - 1);
	}

	/**
	 * Inserts the guide page so that it becomes entry pos.
	 */
	public void insertGuideEntry(String page, int pos) {
		// pos runs from 1 to getLength() + 1. With getLength() + 1 the page is appended.
		fEntries.add(pos - 1, new MString(fGuidePrefix + page));
		fIsSet = true;
	}

	/**
	 * Every entry must be a path string, or a list that starts with one.
	 */
	public boolean isValid() {
		for (int i = 0; i < fEntries.size(); i++) {
			MExpr entry = (MExpr) fEntries.get(i);
			// An empty list is kept whole, so it must itself pass the MString test.
			if (entry.listQ() && entry.length() > 0) {
				entry = entry.part(1);
			}
			if (!(entry instanceof MString)) {
				return false;
			}
		}
		return true;
	}
}
