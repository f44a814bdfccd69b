package com.fenvetra.eclipse.monline.filemodel;

/**
 * This visitor allows for walking the element graph. This top level visitor
 * class minimally allows access to the three main required known types, namely
 * Container objects, Root Objects and Folders. The last two are subclasses of
 * container so can be tested as well.
 * 
 * 
 */
public abstract class ElementVisitor {

	/**
	 * Dispatches Root before Folder so that a Root is never also passed to visitFolder; plain
	 * containers return true and have their children walked.
	 */
	public boolean visitContainer(Container cont) {
		if (cont instanceof Root) {
			return visitRoot((Root) cont);
		}
		
		if (cont instanceof Folder) {
			return visitFolder((Folder) cont);
		}

		return true;
	}

	abstract public boolean visitRoot(Root root);

	abstract public boolean visitFolder(Folder group);

	/**
	 * Default is a no-op so visitors interested only in folders need not override it.
	 */
	public void visitFile(File cell) {
		// There isn't a good reason for making this mandatory
	}
}
