package com.fenvetra.eclipse.monline.filemodel;

/**
 * The Folder class is used to represent a folder on the server.
 * 
 * 
 */
public class Folder extends Container {

	/**
	 * Folders on the server are always mappable.
	 */
	public Folder(String path, String displayName, Element[] elems) {
		super(path, displayName, elems, true);
	}

	/**
	 * Builds a new handle from the path; it is not looked up among this folder's contents.
	 */
	public File getFile(String name) {
		return new File(getPath() + "/" + name, name);
	}
	
	public Folder getFolder(String name) {
		return new Folder(getPath() + "/" + name, name, new Element[0]);
	}

}
