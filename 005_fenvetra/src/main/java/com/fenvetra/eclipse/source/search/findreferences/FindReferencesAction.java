/*
 * Runs a find-references search from a Mathematica source editor, as an editor action delegate.
 * setActiveEditor records the editor. run picks the search term and starts a FindReferencesQuery
 * in the background for the editor's file, then brings up the search results view. The term is the
 * selected text if any is selected, or else the symbol around the caret.
 */
package com.fenvetra.eclipse.source.search.findreferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;

import java.lang.ref.WeakReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class FindReferencesAction implements IEditorActionDelegate {

	/**
	 * The weak reference does not keep a closed editor from being garbage collected; get() then
	 * returns null, which fails the instanceof test in run, so nothing happens.
	 */
	private WeakReference fEditor;

	public FindReferencesAction() {
		super();
	}
	
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		fEditor = new WeakReference(targetEditor);
	}

	@Override
	public void run(IAction action) {
		// Reads the editor recorded by the latest setActiveEditor call, not the one current when
		// the action was created.
		Object tempEditor = fEditor.get();
		if (tempEditor instanceof MathematicaSourceEditor) {
			MathematicaSourceEditor teditor = (MathematicaSourceEditor) tempEditor;
			IDocumentProvider docProv = teditor.getDocumentProvider();
			IDocument doc = docProv.getDocument(teditor.getEditorInput());
			if (doc != null) {
				ISelection selection = teditor.getSelectionProvider().getSelection();
				if (selection instanceof ITextSelection) {
					ITextSelection textSelection = (ITextSelection) selection;
					// The symbol region is computed from the caret offset every time, but it is
					// used only when the selection is empty.
					IRegion symbolRegion = MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(doc, textSelection.getOffset());
					try {
						String symbol = null;
						// A non-empty selection wins over the symbol under the caret, so the user
						// can search for exactly the text they marked.
						if (textSelection.getLength() > 0) {
							symbol = textSelection.getText();
						} else {
							// trim drops any whitespace the region includes around the symbol.
							symbol = doc.get(symbolRegion.getOffset(), symbolRegion.getLength()).trim();
						}
						IEditorInput editorInput = teditor.getEditorInput();
						if (editorInput instanceof IFileEditorInput) {
							IFileEditorInput fileInput = (IFileEditorInput) editorInput;
							IFile file = fileInput.getFile();
							if (file != null) {
								// The editor's source model is passed along so that the query can
								// search the open buffer's parsed contents.
								NewSearchUI.runQueryInBackground(new FindReferencesQuery(this,symbol,file,(MathematicaSourceModel) teditor.getAdapter(MathematicaSourceModel.class)));
								NewSearchUI.activateSearchResultView();
							}
						}
					} catch (BadLocationException e) {
						// Raised when the symbol region lies outside the document; it is logged
						// and no search starts.
						MEETPlugin.log(e);
					}
				}
			}
		}
	}

	/**
	 * Selection changes are ignored because run reads the selection at the moment it executes.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}
	
}
