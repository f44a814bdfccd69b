package com.fenvetra.eclipse.paclet.develop.documentation;

/**
 * Sent to the listeners of a documentation model each time its pages have been listed again.
 */
public class DocumentationChangeEvent {

	DocumentationModel fModel;

	public DocumentationChangeEvent(DocumentationModel model) {
		fModel = model;
	}

	/**
	 * The groups that were listed again can be read through getDocumentationGroups.
	 */
	public DocumentationModel getModel() {
		return fModel;
	}
}
