package com.fenvetra.eclipse.MEET.wizards.exts;

import com.fenvetra.eclipse.MEET.properties.MResourcesFileReader;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

import java.util.Map;

/**
 * Writes one expression into an MResources file and later reads it back. The expression passed to
 * consume comes from an earlier getExpression call, so the two formats must match.
 */
public interface IMResourcesContributor {
	
	/**
	 * Name for the contributor.
	 * @return the name associated with this contributor.
	 */
	public String getName();
	
	/**
	 * Gets the expression this contributor outputs into an MResources file.
	 * @param prefs set by the user ask options.
	 * @return an expression which for most things can be a String containing valid MResources style
	 * information
	 */
	public MExpr getExpression(Map prefs);
	
	/**
	 * Function used to process information extracted from an MResources file.
	 * @param cellExpr the cell expression that was generated
	 * by a previous call to getExpression.
	 * @param dataExpr data associated with the expression.
	 * @param reader the reader of the MResources file.
	 * @return true == succeed, false == fail.
	 */
	public boolean consume(MExpr cellExpr, MNormal dataExpr, MResourcesFileReader reader);

}
