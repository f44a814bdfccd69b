package com.fenvetra.mathematica.sourcemodel.matcher;

/**
 * 
 * Template Variable Provider. This provides values for string variables
 * by name.
 *
 */
public interface ITemplateVariableProvider {
	
	/**
	 * Returns the value of the named string variable.
	 */
	public String getValue( String arg);

}
