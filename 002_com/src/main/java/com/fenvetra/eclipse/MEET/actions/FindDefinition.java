/*
 * Finds where a Mathematica symbol is defined and shows it, either as an editor action or as a
 * command handler. Both entry points pass the active MathematicaSourceEditor and its text
 * selection to findDefinition. That method first tries the registered IDefinitionFinder plug-ins,
 * then the function definitions in the editor's own source model, and finally a workspace search
 * through CodeSearcher that opens the file holding the definition. An empty selection is widened
 * to the symbol around the caret. setActiveEditor holds the editor only through a weak reference
 * and fetches the window's handler and command services once.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.CodeSearcher;
import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * This Code find the definition of a symbol in the outline (might be declared somewhere else not in this editor).
 *
 */
public class FindDefinition extends AbstractHandler implements IEditorActionDelegate {

	/**
	 * The reference is weak so the action does not keep a closed editor alive. Once the editor is
	 * collected, get returns null and commonFindDefinition does nothing.
	 */
	private WeakReference fEditorWeakRef;
	/**
	 * It is non-null once init has run, and init uses that to skip fetching the services again.
	 */
	private IHandlerService fHandlerService;
	private Command fCmd;

	public FindDefinition() {
		super();
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor != null) {
			init(targetEditor.getSite().getWorkbenchWindow());
			fEditorWeakRef = new WeakReference(targetEditor);
		} else {
			fEditorWeakRef = null;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		IEditorPart editorPart = (IEditorPart) fEditorWeakRef.get();
		commonFindDefinition(editorPart);
	}

	private void commonFindDefinition(IEditorPart activeEditor) {
		if (activeEditor != null && activeEditor instanceof MathematicaSourceEditor)
		{
			MathematicaSourceEditor sourceEditor = (MathematicaSourceEditor) activeEditor;
			ISelection selection = sourceEditor.getSelectionProvider().getSelection();
			// The cast expects the source editor's selection provider to return a text selection.
			ITextSelection currentTextSelection = (ITextSelection) selection;
			// The source model is fetched as an adapter and may be null; findDefinition then skips
			// the in-file search.
			findDefinition(activeEditor, (MathematicaSourceModel) sourceEditor.getAdapter(MathematicaSourceModel.class), currentTextSelection);
		}
	}
	
	/**
	 * Open the definition of the specified symbol.
	 * 
	 * @param editor		the editor to work on
	 * @param currentTextSelection		the selection in the editor
	 * 
	 * @return				true if the definition was found, false if not.
	 */
	public static boolean findDefinition(IEditorPart editor, MathematicaSourceModel sourceModel, ITextSelection currentTextSelection) {
		//
		// try to use any registered definition finder plug-ins first
		//
		IDefinitionFinder[] conts = MEETPlugin.getDefault().getDefinitionFinders();
		// The first finder that returns true ends the whole search. Finders are tried in the order
		// the plug-in returns them.
		for (int i=0; i<conts.length; i++) {
			if (conts[i].find(editor, currentTextSelection))
				return true;
		}

		//
		// whew, no venders have the code, we will have to do it ourselves.
		//
		String selText = currentTextSelection.getText();
		if (selText != null) {
			//
			//	if there is no selection, then just get a symbol that the cursor is in (i.e. nothing selected)
			//	do this only if we have a file to find it in.
			//
			if (selText.length() < 1 && editor instanceof MathematicaSourceEditor) {
				MathematicaSourceEditor mEditor = (MathematicaSourceEditor)editor;
				ISourceViewer editorSourceViewer = mEditor.getEditorSourceViewer();
				if (editorSourceViewer != null) {
					IRegion symbolRegion = MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(editorSourceViewer.getDocument(), currentTextSelection.getOffset());
					try {
						selText = editorSourceViewer.getDocument().get(symbolRegion.getOffset(), symbolRegion.getLength());
					} catch (BadLocationException e) {
						// If the region lies outside the document, selText stays empty and the
						// later steps find nothing to search for.
						MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
					}
				}
			}

			//
			//	first, try and find the location in this source editor
			//
			try {
				if (sourceModel != null) {
					// Each matching expression is wrapped as a FunctionDefinition so that its head
					// name can be compared with the trimmed symbol. The first equal name wins.
					List allFunctionDefs = sourceModel.getAllExpressionsWith(FunctionDefinition.FUNCTION_PREDICATE);
					String selectedSymbol = selText.trim();
					for (Iterator iterator = allFunctionDefs.iterator(); iterator.hasNext();) {
						FunctionDefinition def = new FunctionDefinition((Expression)iterator.next());
						String functionName = def.getFunctionHeadName();
						if (selectedSymbol.equals(functionName))
						{
							int[] sourceRange = def.getSourceRange();
							if (editor instanceof AbstractTextEditor) {
								AbstractTextEditor textEditor = (AbstractTextEditor) editor;
								// Only the head name is selected, starting at the first element of
								// the source range. Example: if "f" is defined starting at offset
								// 120, the selection becomes offset 120, length 1.
								textEditor.getSelectionProvider().setSelection(new TextSelection(sourceRange[0], functionName.length()));
							}
							// Returns true even when the editor is not an AbstractTextEditor and
							// so no selection was set.
							return true;
						}
					}
				}
			} catch (Throwable t) {
				// Any failure in the model search is logged at info level, and control falls
				// through to the workspace search.
				MEETPlugin.log(IStatus.INFO, t.getMessage(), t);
			}
			
			// actionFile stays null for inputs that are not a FileEditorInput, and is passed to
			// CodeSearcher as it is.
			IFile actionFile = null;
			IEditorInput input = editor.getEditorInput();
			if (input instanceof FileEditorInput) {
				FileEditorInput finput = (FileEditorInput) input;
				actionFile = finput.getFile();				
			}
			// Unlike the in-file search, the workspace search gets the untrimmed text.
			String selectedSymbol = selText;
			if ((selText != null & selText.length() > 0)) {
				boolean res = openDefinitionForSymbol(actionFile, selectedSymbol);
				return res;
			}
		}
		return false;
	}

	public static boolean openDefinitionForSymbol(IFile actionFile, String selectedSymbol) {
		// A null locator means no definition was found, and the method returns false.
		DefinitionLocator locator = (new CodeSearcher()).getDefinitionLocation(selectedSymbol, actionFile);
		if (locator != null) {
			IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(locator.getProject());
			IFile file = proj.getFile(locator.getFilename());
			
			IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			try {
				// If the target file does not exist, nothing is opened and the method returns
				// false.
				if (file != null && file.exists())
				{
					IEditorPart editorPart = IDE.openEditor(wp, file, true);
					// A temporary text marker carries the character offset so that IDE.gotoMarker
					// can place the caret. Start and end are equal, so it marks a position rather
					// than a range, and the marker is deleted right after use.
					IMarker mark =file.createMarker(IMarker.TEXT);
					mark.setAttribute(IMarker.CHAR_START, locator.getPosition());
					mark.setAttribute(IMarker.CHAR_END, locator.getPosition());
					IDE.gotoMarker(editorPart, mark);					
					mark.delete();
					return true;
				}
			} catch (Exception e) {
				// Failures while opening the editor or marking the file are logged as errors, and
				// the method returns false.
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
			}
		}
		return false;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart activeEditor = null;
		Object appContextObj = event.getApplicationContext();
		if (appContextObj instanceof IEvaluationContext) {
			IEvaluationContext appContext = (IEvaluationContext) appContextObj;
			// The editor comes from the command's evaluation context. If it is not a
			// MathematicaSourceEditor, commonFindDefinition does nothing. The handler's result is
			// always null.
			activeEditor = (IEditorPart) appContext.getVariable(ISources.ACTIVE_EDITOR_NAME);
			commonFindDefinition(activeEditor);
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#isEnabled()
	 */
	public boolean isEnabled() {

		// The handler always reports itself enabled; editors that do not fit are filtered out in
		// commonFindDefinition.
		return true;
	}
	
	private void init(IWorkbenchWindow workbenchWindow) {
		if(fHandlerService != null)
			return;

		fHandlerService = workbenchWindow.getService(IHandlerService.class);
		ICommandService commandService = workbenchWindow.getService(ICommandService.class);
		createCommand(commandService);
	}
	
	private void createCommand(ICommandService commandService) {
	       // Looks up the command by its id from the window's command service and keeps it in
	       // fCmd.
	       fCmd = commandService.getCommand("com.fenvetra.eclipse.MEET.actions.FindDefinition"); //$NON-NLS-1$
	       if (!fCmd.isDefined()) return;
	}

}
