/*
 * Holds a server object's content type and an API-function flag. Its display name is its UUID, not
 * the name passed in, and accept does nothing, so visitors never reach it.
 */
package com.fenvetra.eclipse.monline.filemodel;

public class CloudObject extends Element {

	private boolean fIsAPIFunction = false;
	private String fType;

	public CloudObject(String path, String displayName) {
		super(path, displayName);
		
	}
	
	public void setContentType(String type) {
		fType = type;
	}
	
	public String getContentType(){
		return fType;
	}

	public void accept(ElementVisitor visitor) {
	}

	@Override
	public String getDisplayName() {
		return this.getUUID();
	}

	public void setAPIFunction(boolean b) {
		this.fIsAPIFunction  = b;
	}

	public boolean isAPIFunction() {
		return fIsAPIFunction;
	}

}
