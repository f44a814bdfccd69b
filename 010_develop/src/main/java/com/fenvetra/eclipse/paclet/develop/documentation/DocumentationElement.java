package com.fenvetra.eclipse.paclet.develop.documentation;

/**
 * A node of the documentation tree: a group of pages or a page.
 */
public abstract class DocumentationElement {

	String fName;

	DocumentationElement(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	/**
	 * Elements of the same kind and key are the same node of the tree from one listing to the
	 * next, so the tree keeps what is expanded and selected.
	 */
	public boolean equals(Object o) {
		// Because of the class test, a group and a page that share a key are never equal.
		return o != null && o.getClass() == getClass() && ((DocumentationElement) o).getKey().equals(getKey());
	}

	/**
	 * The hash comes from the same key as equals, so equal elements hash alike.
	 */
	public int hashCode() {
		return getKey().hashCode();
	}

	/**
	 * Groups are keyed by name; pages override this with their path.
	 */
	String getKey() {
		return fName;
	}
}
