/*
 * Creates a breakpoint from a text selection. An empty selection yields a line breakpoint, and a
 * non-empty one yields a symbol breakpoint named by the selected text. setActiveEditor and
 * init(IViewPart) record the host, selectionChanged records the last non-empty text selection, and
 * run combines them to find the editor whose file receives the breakpoint.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.debug.MathematicaBreakPoint;
import com.fenvetra.eclipse.MEET.debug.MathematicaSymbolBreakpoint;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class SetBreakpoint 
	implements IEditorActionDelegate, IViewActionDelegate, IWorkbenchWindowActionDelegate 
{
	private IEditorPart fEditor;
	/**
	 * Replaced only by a new non-empty text selection, so an empty selection event keeps the
	 * previous one.
	 */
	private ITextSelection fCurrentTextSelection;
	private IViewPart fView;

	public SetBreakpoint()
	{
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		fEditor = targetEditor;
	}

	public void run(IAction action)
	{
		// If no editor hook was set it means the action was invoked from an
		// Eclipse View so we must add the breakpoint to the current active
		// source editor. 
		if(fEditor == null)
		{
			// For the symbol breakpoint action, take the active editor of the
			// active page.
			String actionId = action.getId();
			// Only the symbol breakpoint action looks up the active editor itself; other ids fall
			// through to the view lookup below.
			if("com.fenvetra.eclipse.MEET.actions.SetSymbolBreakpoint".equals(actionId))
			{
				IWorkbenchWindow activeWorkbenchWindow =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if(activeWorkbenchWindow != null)
				{					
					IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
					if(activePage != null)
					// Try to find active editor in page.
					fEditor = activePage.getActiveEditor();
					// A symbol breakpoint needs selected text.
					if(fCurrentTextSelection != null)
					{
						// A remembered selection shorter than one character cannot name a symbol,
						// so the action stops here.
						if(fCurrentTextSelection.getLength() < 1)
							return;
					}
				}
			}
		}
	
		if(fEditor == null) 
		{
			// When invoked from a view with no editor found, the breakpoint goes to the active
			// editor of that view's window.
			if(fView != null) 
			{
				IViewSite viewSite = fView.getViewSite();
				if(viewSite != null) 
				{
					IWorkbenchWindow workbenchWindow = viewSite.getWorkbenchWindow();
					createBreakpointFromEditor(workbenchWindow.getActivePage().getActiveEditor());
				}
			}
		}
		else
		{
			createBreakpointFromEditor(fEditor);
		}		
	}

	private void createBreakpointFromEditor(IEditorPart editor)
	{
  		// Only editors over workspace files are handled, because both breakpoint kinds are bound
  		// to an IFile or its project.
  		if((editor != null) && (editor.getEditorInput() instanceof IFileEditorInput))
		{
			IFile file = ((IFileEditorInput)editor.getEditorInput()).getFile();
			// The remembered selection takes precedence; the editor's own current selection is
			// used only when none was recorded.
			ITextSelection textSelection = fCurrentTextSelection;
				if(textSelection == null)
			{
				ISelection tmpSel = 
					editor.getEditorSite().getSelectionProvider().getSelection();
				if(tmpSel instanceof ITextSelection)
					textSelection = (ITextSelection)tmpSel;
			}
			createBreakpoint(file, textSelection);
		}
	}

	private void createBreakpoint(IFile file, ITextSelection selection)
	{
		if(selection != null)
		{
			// if no text is selected, create a line breakpoint.
			if(selection.getLength() < 1)
			{
				new MathematicaBreakPoint(file, selection.getStartLine() + 1,
					selection.getOffset(), selection.getOffset() + selection.getLength(),
					selection.getText());
			} 
			else 
			{
				if(file != null) 
				{
					String rawsymbol = selection.getText();
					String qualifiedSymbolName = null;
					if(fEditor != null)
					{
						// The source model is taken from fEditor rather than the editor passed in,
						// so a breakpoint created through the view path keeps the raw name.
						Object msmAdapter = fEditor.getAdapter(MathematicaSourceModel.class);
						if(msmAdapter instanceof MathematicaSourceModel)
						{
							MathematicaSourceModel sourceModel = 
								(MathematicaSourceModel)msmAdapter;
							qualifiedSymbolName = findQualifiedSymbolName(
								file, rawsymbol, sourceModel);
						}
					}
					// When no qualified name is found, the raw selected text is used, so a
					// selection of f stays f.
					new MathematicaSymbolBreakpoint(file.getProject(), qualifiedSymbolName != null ? qualifiedSymbolName : rawsymbol);
				}
			}
		}
	}
	
	private String findQualifiedSymbolName(IFile file, 
		String rawsymbol, MathematicaSourceModel sourceModel)
	{
		MathematicaProjectModel project = 
		MathematicaProjectModelManager.getProjectForIProject(
			(file.getProject()));
		QualifiedSymbolName name = project.lookupQualifiedNameForSymbol(
			sourceModel, rawsymbol);
		if(name != null)
			return name.toString();
		// if none found, return null
		return null;
	}

	// If the text selection is non-empty remember this. It is used
	// when we run the action as a context menu action.	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if(!selection.isEmpty() && (selection instanceof ITextSelection)) 
		{
			fCurrentTextSelection = (ITextSelection)selection;
		}
	}

	public void init(IViewPart view)
	{
		fView = view;
	}

	public void dispose() {}

	public void init(IWorkbenchWindow window) {}
}
