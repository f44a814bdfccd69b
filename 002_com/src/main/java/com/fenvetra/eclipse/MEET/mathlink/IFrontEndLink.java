package com.fenvetra.eclipse.MEET.mathlink;

import com.fenvetra.jlink.Expr;

import org.eclipse.core.resources.IProject;

/** Provides an interface to the Mathematica kernel but also allows access to FrontEnd specific operations
 * via MathLink.
 *
 */
public interface IFrontEndLink {

	public Expr getFrontEndOption(String name);
	
	public void setFrontEndOption(String name, Expr value);
	
	public void setFrontEndSessionOption(String name, Expr value);
	
	/** Reset the menus because plugins have changed in some way
	 * 
	 */
	public void resetMenus();

	/** Evaluates an expression in the FrontEnd context. If noFEBF is true then the Expr will
	 *  be converted into a String before being displayed.
	 * 
	 * @param expr
	 * @param noFEBF
	 */
	public void evaluateInNotebook(String expr, boolean noFEBF);
	
	public void addToEvaluatorStartup(String str);

	public double getVersionNumber();

	public void openNotebookImmediate(String path);

	public void closeNotebookImmediate(String path);
	
	/** Returns the current project for this frontend
	 * 
	 * @return
	 */
	public IProject getProject();

}
