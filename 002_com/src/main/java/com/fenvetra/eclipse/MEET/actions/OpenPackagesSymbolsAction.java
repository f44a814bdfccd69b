/*
 * Lets the user search packages and symbols through a lookup dialog, then opens an editor for each
 * chosen item. Items in the workspace open in their default editor, with the cursor moved to the
 * item's position. Files outside the workspace are wrapped in an external editor input and opened
 * in the source editor by its id. The same delegate serves editor, view and window contributions,
 * and its init and selection callbacks keep no state.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.ExternalFileEditorInput;
import com.fenvetra.eclipse.MEET.ui.OpenMathematicaPackageDialog;
import com.fenvetra.eclipse.MEET.ui.OpenMathematicaPackageDialog.LookupModelItem;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class OpenPackagesSymbolsAction 
	implements IEditorActionDelegate, IViewActionDelegate, IWorkbenchWindowActionDelegate 
{
	public OpenPackagesSymbolsAction(){
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor){
		// don't do anything, since we just need something to satisfy
		// adapter contract. we are not interested in the target editor.
	}

	public void run(IAction action){
		// open new look up dialog.
		OpenMathematicaPackageDialog dialog = 
			new OpenMathematicaPackageDialog(Display.getCurrent().getActiveShell());
	
 		dialog.setTitle("Open Packages/Symbols");
		dialog.setMessage("Enter a package or symbol name prefix or pattern (*, ? or camel case)");
		
		// Any result other than CANCEL goes on to open editors.
		int dialogResult = dialog.open();
		// if the dialog was canceled, just don't do anything.
		if (dialogResult == Window.CANCEL) {
			return;
		}
		
		IWorkbenchPage workbenchPage = 
			MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();	
		
		// open an editor for every item in the dialog's result.
		Object[] result = dialog.getResult();
		// Each result element is cast to LookupModelItem, so the dialog must return only such
		// items.
		for(int i = 0; i < result.length; i ++){
			LookupModelItem currItem = (LookupModelItem)result[i];
			openEditorWithResult(currItem, workbenchPage);
		}
	}
	
	private void openEditorWithResult(LookupModelItem item, IWorkbenchPage workbenchPage)
	{
		try{
			// Items backed by a workspace file take this branch. The others fall back to a
			// java.io.File, which is skipped when it is null or missing on disk.
			if(item.getFile() instanceof IFile){
				IFile file = item.getFile();
				// A text selection of length zero at the item's offset places the caret there
				// without selecting any text.
				IEditorPart openEditor = IDE.openEditor(workbenchPage, file);
				// position the cursor at the item's location.
			    openEditor.getEditorSite().getSelectionProvider().
					setSelection(new TextSelection(item.getPosition(), 0));
			} else {
				File javaIoFile = item.getJavaIoFile();
				if(javaIoFile != null && javaIoFile.exists()){					
					IEditorInput input = new ExternalFileEditorInput(javaIoFile);
					try {
						IDE.openEditor(workbenchPage, input, 
							"com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
					
					} catch (PartInitException x){						
						// This failure goes to the plugin log with error severity, while a failure
						// in the workspace branch goes through MEETPlugin.log; neither is shown to
						// the user.
						MEETPlugin.getDefault().getLog().
							log(new MathematicaStatus(IStatus.ERROR, x.getMessage(), x));
					}
				}
			}
		} catch (PartInitException x) {
			MEETPlugin.log(x);
		}
	}

	public void selectionChanged(IAction action, ISelection selection){
	}

  public void init(IViewPart view){
  }

  public void dispose(){
  }
  
	public void init(IWorkbenchWindow window){}
}
