package com.fenvetra.eclipse.MEET.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Images of a plug-in, looked up by their path relative to a base URL (the bundle root, e.g.
 * "icons/outline/package.gif"). Each image is created once and kept until dispose.
 */
public class ImageCache {

	private URL fBase;

	/**
	 * Maps the path string as given to the Image created for it.
	 */
	private Map fImages = new HashMap();

	public ImageCache(URL base) {
		fBase = base;
	}

	/**
	 * @throws MalformedURLException if the path cannot be turned into a URL
	 */
	public ImageDescriptor getDescriptor(String path) throws MalformedURLException {
		// The path is resolved against fBase as a relative URL, so fBase needs a trailing slash or
		// its last segment is replaced.
		return ImageDescriptor.createFromURL(new URL(fBase, path));
	}

	/**
	 * Returns the image for the path, creating it on the first request; a path that cannot be
	 * turned into a URL, or a file that cannot be read, gives the missing image. The cache owns the
	 * image; callers must not dispose it.
	 */
	public Image get(String path) {
		Image image = (Image) fImages.get(path);
		if (image == null) {
			ImageDescriptor descriptor;
			try {
				descriptor = getDescriptor(path);
			} catch (MalformedURLException e) {
				descriptor = ImageDescriptor.getMissingImageDescriptor();
			}
			image = descriptor.createImage();
			// The missing image is stored under the failed path too, so it is created only once
			// and disposed with the rest.
			fImages.put(path, image);
		}
		return image;
	}

	/**
	 * Disposes every image handed out so far and empties the cache.
	 */
	public void dispose() {
		for (Iterator iter = fImages.values().iterator(); iter.hasNext();) {
			((Image) iter.next()).dispose();
		}
		// A later get after dispose creates new images, since the old entries are gone.
		fImages.clear();
	}
}
