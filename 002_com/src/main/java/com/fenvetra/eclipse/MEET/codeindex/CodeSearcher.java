package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Looks up where a function is defined, through the project model of the file that started the
 * search.
 */
public class CodeSearcher
{
    /**
     *  Given a function, try to obtain its location.
     *  
     * @param function name to search for
     * @param actionFile file the search starts from
     * @return DefinitionLocator (location of the file, etc..)
     */
    public DefinitionLocator getDefinitionLocation(String function, IFile actionFile)
    {
    	// Scheduling first lets any queued changes be indexed; the lookup below does not wait for
    	// that pass.
    	MEETPlugin.getDefault().getCodeIndexerJob().schedule();

    	if (actionFile != null)
    	{
	    	MathematicaProjectModel mathProject = MathematicaProjectModelManager.getProjectForIProject(actionFile.getProject());
	    	if (mathProject != null)
	    	{
	    		DefinitionLocator res = mathProject.findDefinition(function, actionFile);
	    		return res;
	    	}
    	}
    	// Null when there is no starting file or its project has no Mathematica project model.
    	return null;
    }
    
    void errorDialog( String text )
    {
        IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        
        // No active window, such as during shutdown, means the error is silently dropped.
        if( wind == null )
            return;
        
        MessageDialog.openError( wind.getShell(), 
        					     "Wolfram Language Code Searcher",
                                 text );
    }
}
