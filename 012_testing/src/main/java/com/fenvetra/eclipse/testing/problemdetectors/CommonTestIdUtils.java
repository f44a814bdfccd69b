package com.fenvetra.eclipse.testing.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;

import org.eclipse.core.resources.IResource;

/**
 * Shared helpers for the TestId problem detectors.
 */
public class CommonTestIdUtils
{
	
	public static Expression getTestIdExpression(Expression currTest)
	{
		Expression testId = null;
		// Starts at 2, so the first argument is never taken as an option; the first matching rule
		// wins.
		for (int i=2; i<=currTest.length(); i++)
		{
			Expression tempExpr = currTest.part(i);
			if (tempExpr.getHead().equals("Rule"))
			{
				// mapName must be a symbol whose name, with quotes stripped, matches TestId ignoring case
				Expression mapName = tempExpr.part(1);
				if (mapName.symbolQ())
				{
					String name = mapName.getText(true);
					name = StringUtilities.stripQuotes(name);
					if (name.equalsIgnoreCase("TestId"))
					{
						testId = tempExpr;
						break;
					}
				}
			}
		}
		return testId;
	}
	
	
	/**
	 * 
	 * @param resource
	 * @return true if the file extension is mt, mt0 or wlt
	 */
	public static boolean isTestResource(IResource resource)
	{	
		// The comparison is case sensitive, and a null extension is not a test file.
		String ext = resource.getFileExtension();
		
		if (!("mt".equals(ext) || "mt0".equals(ext) || "wlt".equals(ext)))
			return false;
		
		return true;
	}
}
