/*
 * Groups cloud objects under the fixed display name "CloudObjects", ignoring displayName, and is
 * never mappable.
 */
package com.fenvetra.eclipse.monline.filemodel;

public class CloudObjectCollection extends Container {

	public CloudObjectCollection(String path, String displayName,
			Element[] contents) {
		super(path, "CloudObjects", contents, false);

	}
	
	

}
