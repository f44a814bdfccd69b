/*
 * Search match on a resource with an offset and length, carrying the text the result tree shows
 * for it.
 */
package com.fenvetra.eclipse.source.search.patternsearch;

import org.eclipse.core.resources.IResource;
import org.eclipse.search.ui.text.Match;

 public class PatternSearchMatch extends Match {
     private String fText;
     
     public PatternSearchMatch (String text, IResource currResource, int offset, int length) {
     	super(currResource, 2, offset, length);
	 	fText = text;
     }
     public String getText() {
	 	return fText;
     }

 }
