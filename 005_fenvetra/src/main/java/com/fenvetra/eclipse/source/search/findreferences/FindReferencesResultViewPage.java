/*
 * Sets up the results tree for a find-references search: a content provider for find-references
 * results and an inline label provider. Resources are shown by name with the editor icon. Matches
 * show their text cut to 80 characters, with an icon chosen by the package flag. The label
 * provider owns an image cache rooted at the plugin bundle and disposes it together with itself.
 */
package com.fenvetra.eclipse.source.search.findreferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.source.search.MSearchResultsViewPage;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.graphics.Image;

public class FindReferencesResultViewPage extends MSearchResultsViewPage {

	@Override
    protected void configureTreeViewer(TreeViewer viewer) {
		fTreeProvider = new FindReferencesViewTreeContentProvider(viewer);
		viewer.setContentProvider(fTreeProvider);
		viewer.setLabelProvider(new LabelProvider() {

		    // The cache resolves icon paths relative to the plugin bundle's root entry.
		    ImageCache fImageCache = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry("/"));
			
		    @Override
		    public void dispose() {
		    	if (this.fImageCache != null) {
		    		this.fImageCache.dispose();
		    		// Setting the cache to null makes later getImage calls fall through to the
		    		// default image.
		    		this.fImageCache = null;
		    	}
		    	super.dispose();
		    }
			
		    public String getText(Object obj) {
				if (obj instanceof IResource) {
					IResource res = (IResource) obj;
					return res.getName();
				}
				else if (obj instanceof Match) {
					// Assumes that every Match reaching this provider is a FindReferencesMatch.
					FindReferencesMatch res = (FindReferencesMatch) obj;
					String source = res.toString();
					int cutOffLength = 80;
					// Long labels are cut to the first 80 characters plus "..."; a 100-character
					// source therefore shows as 83 characters, while an 80-character source is
					// left as it is.
					return (source.length() <= cutOffLength) ? source : (source.substring(0,Math.min(cutOffLength,source.length()))+"...");
				}
				else {
					return obj.toString();
				}
			}
			
			public Image getImage(Object obj) {
				if (this.fImageCache != null) {
					if (obj instanceof IResource) {
						return this.fImageCache.get("icons/MathematicaEditorIcon.gif");
					} else if (obj instanceof FindReferencesMatch) {
						FindReferencesMatch match = (FindReferencesMatch) obj;
						// Package-level matches and expression matches get different outline
						// icons.
						if (match.isPackage()) {
							return this.fImageCache.get("icons/outline/package.gif");
						} else {
							return this.fImageCache.get("icons/outline/generalexpr.gif");
						}
					}
				}
				return super.getImage(obj);
			}
			
		});
	}

}
