package com.fenvetra.eclipse.testing.frontend;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.testing.MathematicaTestingToolsPlugin;
import com.fenvetra.jlink.Expr;

import java.io.IOException;

/**
 * Front-end participant that, on launch, points the kernel and front end at the versioned
 * test-tools source folder before reopening the notebook.
 */
public class FrontEndTestingTools implements IFrontEndParticipant
{

	@Override
	public void launchFrontEnd(IFrontEndLink link, String path)
	{
		double version = link.getVersionNumber();
		String munitVersionFolder = "";
		try
		{
			String versionedPath = MathematicaTestingToolsPlugin.getDefault().getMathematicaSourceVersionedLocation();
			
			// With no configured location there is nothing to add to the paths, so the notebook is
			// not reopened either.
			if (versionedPath == null)
				return;
			
			// Trim off quotes
			versionedPath = versionedPath.substring(1, versionedPath.length()-1);
			
			// Picks the subfolder from the front end version, e.g. 7.0 gives /Version6, 8.0 gives
			// /Version8, and 9.0 or later gives /Head.
			if (version < 8)
				munitVersionFolder = "/Version6";
			else if (8 <= version && version < 9)
				munitVersionFolder = "/Version8";
			else
				munitVersionFolder = "/Head";
			
			// lastly add these to the version path so that we can access the palettes and stylesheets
			versionedPath += munitVersionFolder;
			
			// This will set the kernel's $Path
			setKernel(link, versionedPath);
			
			// this will set front end token paths so that the versioned palettes and stylesheets can be accessed
			setFrontEndPaths(link, versionedPath);
			// Menus are reset after the palette and stylesheet paths change, so entries from the
			// new folders can appear.
			link.resetMenus();
			
			if (path == null)
				return;
			
			// Close notebook (if it's open)
			link.closeNotebookImmediate(path);
			
			// Closing first means the notebook is reopened fresh under the updated paths rather
			// than staying as an already open window.
			link.openNotebookImmediate(path);
		} catch (IOException e)
		{
			MEETPlugin.log(e);
		}
	
	}

	@Override
	public void openNotebook(IFrontEndLink link, String path)
	{
		
	}
	
	void setKernel(IFrontEndLink link, String versionedPath)  throws IOException
	{	
		String srcDir = MathematicaDebug.toMathematicaInput(versionedPath);
		
		// Set the following command as the [Kernel] -> EvaluatorStartup
		String addSrcDir =  "PrependTo[$Path, " + srcDir + "]"; // add to the front to make sure we get used
		
		// Now capture any previously set Kernel evaluator startup commands
	    Expr val = link.getFrontEndOption("EvaluatorStartup");
	    
	    // The startup command is wrapped in ToExpression so that the front end keeps it as a
	    // string to evaluate.
	    Expr arg = getEvaluationExpr(addSrcDir);
	    // The previous EvaluatorStartup value is kept as the first element, so earlier startup
	    // commands still run before this one.
	    Expr newval = new Expr(Expr.SYM_LIST, new Expr[] {val, arg});
	    link.setFrontEndSessionOption("EvaluatorStartup", newval);
	    
	    // Now we have to send this command to the front end after setting the evaluator option
	    String evalStr = addSrcDir;
	    // The session option only affects kernels started later, so the running kernel also gets
	    // the PrependTo directly.
	    link.evaluateInNotebook(evalStr, true);
	}

	private void setFrontEndPaths(IFrontEndLink link, String versionedPath)
	{
		setOptionPath(link, "PalettePath", versionedPath + "/MUnit/FrontEnd/Palettes");
		setOptionPath(link, "StyleSheetPath", versionedPath + "/MUnit/FrontEnd/StyleSheets");
		
	}

	void setOptionPath(IFrontEndLink link, String optionName, String path)
	{
		// prepend the path to the option's list value
	    Expr e = link.getFrontEndOption(optionName);
	    Expr ef;
	    // Options whose value is missing or not a list are left untouched.
	    if (e != null && e.listQ())
	    	ef = prependExpr(e, path);
	    else
	    	return;
	    
	    link.setFrontEndSessionOption(optionName, ef);
	}
	
	/**
	 * Returns a copy of the list with text as the first element; parts are 1-based, so part i
	 * lands at index i of the new array.
	 */
	Expr prependExpr(Expr e, String text)
	{
		Expr elem = new Expr(text);
		Expr[] eArgs = new Expr[e.length() + 1];
		for (int i=1; i< eArgs.length; i++)
			eArgs[i] = e.part(i);
		
		eArgs[0] = elem;
		// Construct new Expr
		return new Expr(e.head(), eArgs);
	}
	
	Expr getEvaluationExpr(String text)
	{
		return new Expr(new Expr(Expr.SYMBOL, "ToExpression"), new Expr[] {new Expr(text)});
	}

}
