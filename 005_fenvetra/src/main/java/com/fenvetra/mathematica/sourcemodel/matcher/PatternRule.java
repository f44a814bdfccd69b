/*
 * Holds one pattern string and the template that replaces its matches; toString prints them as
 * pattern -> template.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

public class PatternRule
{
	String fPattern;
	String fTemplate;
	
	public PatternRule(String pattern, String template)
	{
		fPattern = pattern;
		fTemplate = template;
	}
	
	public String getPattern()
	{
		return fPattern;
	}
	
	public String getTemplate()
	{
		return fTemplate;
	}
	
	@Override
	public String toString()
	{
		return fPattern + " -> " + fTemplate;
	}
}
