/*
 * Result view page for pattern search. configureTreeViewer installs the pattern search content
 * provider, stores it in the inherited fTreeProvider field and sets a label provider. That
 * provider names resources by file name and matches by their stored text. It owns an image cache
 * rooted at the plugin bundle, and after dispose it falls back to the default label provider
 * images.
 */
package com.fenvetra.eclipse.source.search.patternsearch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.source.search.MSearchResultsViewPage;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public class PatternSearchResultViewPage extends MSearchResultsViewPage {
    @Override
    protected void configureTreeViewer (final TreeViewer viewer) {
        fTreeProvider = new PatternSearchViewTreeContentProvider(viewer);
        viewer.setContentProvider(fTreeProvider);
        viewer.setLabelProvider(new LabelProvider() {
                                    // Each label provider gets its own cache, released in dispose.
                                    ImageCache fImageCache =
                                    new ImageCache(MEETPlugin.
                                                   getDefault().getBundle().
                                                   getEntry("/"));

                                    @Override
                                    public void dispose () {
                                        if (fImageCache != null) {
                                            fImageCache.dispose();
                                            fImageCache = null;
                                        }

                                        super.dispose();
                                    }

                                    @Override
                                    public String getText (Object obj) {
                                        if (obj instanceof IResource) {
                                            IResource res = (IResource) obj;
                                            return res.getName();
                                        } else if (obj instanceof PatternSearchMatch) {
                                            PatternSearchMatch res = (PatternSearchMatch) obj;
                                            String source = res.getText();
                                            // Match text is cut to at most 50 characters and
                                            // always followed by an ellipsis, so "f[x]" shows as
                                            // "f[x]...".
                                            return source.substring(0, Math.min(50, source.length())) + "...";
                                        }

                                        // Any other element falls back to its toString.
                                        return obj.toString();
                                    }

                                    @Override
                                    public Image getImage (Object obj) {
                                        if (fImageCache != null) {
                                            if (obj instanceof IResource) {
                                                // While the cache exists, resources get the editor
                                                // icon and every other element gets the general
                                                // expression icon.
                                                return fImageCache.
                                                       get("icons/MathematicaEditorIcon.gif");
                                            }

                                            return fImageCache.
                                                   get("icons/outline/generalexpr.gif");
                                        } else {
                                            return super.getImage(obj);
                                        }
                                    }
                                });
    }

}
