package com.fenvetra.eclipse.paclet.develop.documentation;

import org.eclipse.core.resources.IFile;

/**
 * A documentation page: a notebook in the language folder of the documentation, named without
 * its .nb extension. A missing item is a symbol of the paclet that has no page yet; its file is
 * where the page would go.
 */
public class DocumentationItem extends DocumentationElement {

	/**
	 * These values are also used as group types in DocumentationModel.
	 */
	public static final int GUIDE = 1;
	public static final int SYMBOL = 2;
	public static final int TUTORIAL = 3;

	String[] fPath;
	IFile fFile;
	boolean fMissing;
	int fType;

	DocumentationItem(String name, String[] path, IFile file, boolean missing, int type) {
		super(name);
		fPath = path;
		fFile = file;
		fMissing = missing;
		fType = type;
	}

	/**
	 * The path below the language folder, e.g. {"Guides", "Main.nb"}.
	 */
	public String[] getPath() {
		return fPath;
	}

	public IFile getFile() {
		return fFile;
	}

	public boolean getMissing() {
		return fMissing;
	}

	/**
	 * For example, "Guides/Main.nb". A missing item and a page of the same name would share a key,
	 * but listGroups never makes both.
	 */
	String getKey() {
		return String.join("/", fPath);
	}

	/**
	 * GUIDE, SYMBOL or TUTORIAL.
	 */
	public int getType() {
		return fType;
	}
}
