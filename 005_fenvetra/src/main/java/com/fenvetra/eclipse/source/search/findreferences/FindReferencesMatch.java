/*
 * Records one search hit: the file, the text shown for it (source text or a package name), and
 * whether it marks a whole-package reference. Equality treats two matches with non-null elements
 * and files as equal when they share a file and an offset, whatever their length or text.
 */
package com.fenvetra.eclipse.source.search.findreferences;

import org.eclipse.core.resources.IFile;
import org.eclipse.search.ui.text.Match;

public class FindReferencesMatch extends Match {

	private IFile fFile;
	private Object fElement;
	private boolean fPackageReference;

	public FindReferencesMatch(IFile file, Object element, int offset, int length,
			boolean packageReference) {
		super(file, offset, length);
		this.fElement  = element;
		this.fFile = file;
		this.fPackageReference = packageReference;
	}

	public IFile getFile() {
		return fFile;
	}
	
	public String toString() {
		// The element's string is the label text the results view shows for this match.
		return fElement.toString();
	}

	public boolean isPackage() {
		return this.fPackageReference;
	}
	
	public int hashCode() {
		if (fElement != null) {
			return fElement.hashCode();
		}
		return super.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof FindReferencesMatch) {
			FindReferencesMatch other = (FindReferencesMatch) obj;
			// If any element or file is null, the comparison falls back to the base Match
			// equality.
			if (fElement != null && other.fElement != null && fFile != null && other.fFile != null) {
				if (fFile.equals(other.fFile) && getOffset() ==  other.getOffset()) {
					return true;
				}
				return false;
			}
		}
		return super.equals(obj);
	}
	

}
