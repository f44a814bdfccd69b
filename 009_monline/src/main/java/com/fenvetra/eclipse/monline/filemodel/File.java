package com.fenvetra.eclipse.monline.filemodel;

/**
 * The File class can represent either a file, or a class of files...
 * 
 * 
 */
public class File extends Element {

	public File(String path, String displayName) {
		super(path, displayName);
	}

	/**
	 * Files are leaves; the visitor is called once and nothing is walked below.
	 */
	public void accept(ElementVisitor visitor) {
		visitor.visitFile(this);
	}

}
