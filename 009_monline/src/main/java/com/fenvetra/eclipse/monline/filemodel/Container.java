/*
 * Holds an element's children and walks them. findElement resolves a slash-separated path one
 * segment per nesting level, and accept passes a visitor down the tree unless visitContainer
 * declines.
 */
package com.fenvetra.eclipse.monline.filemodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class Container extends Element {
	Element[] fContents;
	boolean fMappable = true;

	public Container(String path, String displayName, Element[] contents, boolean mappable) {
		super(path, displayName);
		fContents = contents;
		fMappable = mappable;
	}
	
	public boolean isMappable() {
		return fMappable;
	}

	public Element[] getElements() {
		return fContents;
	}

	/**
	 * Returns only the children that are themselves containers, in their stored order; leaf
	 * elements are left out.
	 */
	public Element[] getContainers() {
		Element[] t = new Element[0];
		List<Element> contList = new ArrayList<Element>();
		for (int i = 0; i < fContents.length; i++) {
			if (fContents[i] instanceof Container) {
				contList.add(fContents[i]);
			}
		}
		
		return contList.toArray(t);
	}

	public Element findElement(String name) {
		IPath path = new Path(name);
		String[] segments = path.segments();
		return findElement(0, segments);
	}

	/**
	 * Matches segments[index] against child names. With "a/b", a child named a that is a container
	 * is then searched for b. A matching child that is not a container while segments remain is
	 * passed over, and null means nothing matched.
	 */
	public Element findElement(int index, String[] segments) {
		// See if the named element does exist in this container. If it does,
		// return it

		for (int i = 0; i < fContents.length; i++) {
			Element elem = fContents[i];
			String name = elem.getName();
			if (name.equals(segments[index])) {
				if ((index + 1) >= segments.length) {
					return elem;
				} else {
					if (elem instanceof Container) {
						Container container = (Container) elem;
						return container.findElement(index + 1, segments);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares by path, resolved below this container rather than by identity, so a different
	 * object with a matching path also counts.
	 */
	public boolean contains(Element elem) {
		String name = elem.getPath();
		if (findElement(name) != null) {
			return true;
		}
		return false;
	}

	public void accept(ElementVisitor visitor) {
		// A false answer prunes this container's whole subtree.
		if (!visitor.visitContainer(this)) {
			return;
		}

		// If we got this far, then visit everything in this container
		for (int i = 0; i < fContents.length; i++) {
			fContents[i].accept(visitor);
		}
	}

}
