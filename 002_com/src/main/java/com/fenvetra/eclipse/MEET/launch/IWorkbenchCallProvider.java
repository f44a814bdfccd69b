/*
 * Contract exposing a name paired with an object.
 */
package com.fenvetra.eclipse.MEET.launch;

public interface IWorkbenchCallProvider {

	public String getName();
	public Object getObject(); 
	
}
