package com.fenvetra.eclipse.paclet.develop.documentation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;

/**
 * A kind of documentation page and the folder below the language folder that holds the pages of
 * that kind, e.g. the symbol pages in ReferencePages/Symbols.
 */
public class DocumentationGroup extends DocumentationElement {

	/**
	 * For example, {"ReferencePages", "Symbols"} for the symbol pages.
	 */
	String[] fPath;
	IFolder fFolder;
	int fType;
	/**
	 * Filled by DocumentationModel.listGroups: existing pages in name order first, then missing
	 * symbols.
	 */
	List fItems = new ArrayList();

	DocumentationGroup(String name, String[] path, IFolder folder, int type) {
		super(name);
		fPath = path;
		fFolder = folder;
		fType = type;
	}

	public DocumentationItem[] getItems() {
		// Returns a new array, so changing it does not change the group.
		return (DocumentationItem[]) fItems.toArray(new DocumentationItem[fItems.size()]);
	}

	public boolean hasItems() {
		return fItems.size() > 0;
	}

	/**
	 * The folder of the group's pages; it need not exist yet.
	 */
	public IFolder getFolder() {
		return fFolder;
	}

	String[] getPath() {
		return fPath;
	}

	int getType() {
		return fType;
	}
}
