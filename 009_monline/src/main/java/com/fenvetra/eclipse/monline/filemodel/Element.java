package com.fenvetra.eclipse.monline.filemodel;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class provides the basis of the data structure needed to keep track of
 * the files on the server, and the URLs the resources represent. This class
 * provides the basis of the hierarchy. It is an abstract class as you can't
 * have just an Element, it has to be one of the subclasses.
 * 
 * 
 */
public abstract class Element {
	String fPath;
	String fDisplayName;
	
	/**
	 * This member stores a value (any value actually) that allows
	 * the map to list it's elements in a nice order
	 */
	private int fIndex = -1;

	private String fUUID;

	public Element(String path, String displayName) {
		fPath = path;
		fDisplayName = displayName;
	}

	public String getPath() {
		return fPath;
	}
	
	public String getDisplayName() {
		return fDisplayName;
	}

	public String toString() {
		return getPath();
	}

	/**
	 * Returns the last path segment, or null for an empty or root path.
	 */
	public String getName() {
		IPath path = new Path(fPath);
		return path.lastSegment();
	}

	/**
	 * Each subclass decides which visitor callback it triggers.
	 */
	abstract public void accept(ElementVisitor visitor);

	public int getIndex() {
		return fIndex;
	}

	public void setIndex(int i) {
		fIndex = i;
	}

	public void setUUID(String uuid) {
		this.fUUID = uuid;
	}

	public String getUUID() {
		return fUUID;
	}
}
