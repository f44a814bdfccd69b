/*
 * Mutable pair of flags, cancel and error, each false until set, so one object can report both
 * outcomes.
 */
package com.fenvetra.eclipse.monline.filemodel;

public class WebResult
{
	boolean fCancel = false;
	boolean fError = false;
	
	public WebResult()
	{
	}
	
	public boolean getCancel()
	{
		return fCancel;
	}
	
	public boolean getError()
	{
		return fError;
	}
	
	public void setCancel(boolean value)
	{
		fCancel = value;
	}
	
	public void setError(boolean value)
	{
		fError = value;
	}
}
