/*
 * Callback interface that receives a user ID string through userIDUpdated.
 */
package com.fenvetra.eclipse.monline.filemodel;

public interface WebUpdateListener
{
	public void userIDUpdated(String userID);
}
