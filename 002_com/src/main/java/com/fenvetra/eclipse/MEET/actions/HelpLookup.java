/*
 * Opens a help page for a Mathematica symbol in a workbench web browser. The URL is the base URL
 * text from the preferences, followed by the query text and the symbol. A zero-length selection is
 * widened to the symbol around the caret when a document is known. It runs either as a JFace
 * Action bound to a source editor, reading that editor's current selection, or as an editor action
 * delegate, using the selection remembered by selectionChanged. A single browser is created on
 * first use and shared by all instances through a static field.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * This Code sends a query to Mathematica help about a symbol selected in the editor.
 * 
 *
 */
public class HelpLookup extends Action implements IEditorActionDelegate {
	
	private ITextSelection currentTextSelection_;
	
	/**
	 * A fixed id passed to createBrowser for every browser this class creates.
	 */
	private String fBrowserID = "com.fenvetra.eclipse.browser";
	
	/**
	 * Because the field is static, the first successful creation is reused by every instance. The
	 * first call's separateView value fixes whether it appears as a view or an editor.
	 */
	private static IWebBrowser fBrowser;

	private ISelectionProvider fSelectionProvider;

	/**
	 * Only the editor constructor sets this. Without it, a zero-length selection is not widened
	 * and only the base URL is opened.
	 */
	private IDocument fDocument;

	public HelpLookup() {
		fSelectionProvider = null;
	}

	public HelpLookup(MathematicaSourceEditor editor) {
		this.fSelectionProvider = editor.getSelectionProvider();
		this.fDocument = editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}
	
	/**
	 * Example: with separateView true, the style is LOCATION_BAR | NAVIGATION_BAR | AS_VIEW. A
	 * failed creation leaves fBrowser null, so the next call tries again.
	 */
	IWebBrowser getWebBrowser(boolean separateView) {
		
		if (fBrowser == null) {
	        IWorkbenchBrowserSupport support = MEETPlugin.getDefault().getWorkbench().getBrowserSupport();
	        try {
	        	int style = IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR;
				style |= separateView ? IWorkbenchBrowserSupport.AS_VIEW : IWorkbenchBrowserSupport.AS_EDITOR;
				fBrowser = support.createBrowser(style, fBrowserID, null, null);
			} catch (PartInitException e) {
				fBrowser = null;
				e.printStackTrace(); // TODO maybe show alert
			}
		}
		
		return fBrowser;
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */

	public void run() {
		// fSelectionProvider is set by the editor constructor; this path reads that editor's live
		// selection.
		ISelection selection = this.fSelectionProvider.getSelection();
		if (selection instanceof ITextSelection) {
			runAction((ITextSelection)selection);
		}
	}

	public void run(IAction action) {
		// Uses the selection stored by selectionChanged. After a non-text selection it is null,
		// and runAction returns without opening anything.
		runAction(currentTextSelection_);
	}
	
	void runAction(ITextSelection textSelection) {

		IPreferenceStore store = MEETPlugin.getDefault().getPreferenceStore();
		String URLText = store.getString("com.fenvetra.eclipse.help.url.text");
		String QueryText = store.getString("com.fenvetra.eclipse.help.query.text");
		boolean separateView = store.getBoolean("com.fenvetra.eclipse.help.in.view");

		if (textSelection == null)
			return;

		try {
			String selText = textSelection.getText().trim();
			// For a zero-length selection, the trimmed empty text is replaced by the symbol at the
			// caret, taken from the document stored at construction.
			if (textSelection.getLength() == 0) {
				IDocument tmpDocument = this.fDocument;
				if (tmpDocument != null) {
					IRegion symbolRegion = MathematicaDocumentUtils
							.getMathematicaSymbolRegionAtOffset(tmpDocument, textSelection
									.getOffset());
					selText = tmpDocument.get(symbolRegion.getOffset(), symbolRegion.getLength());
				}
			}

			String txt = URLText;

			// Example: with base text B, query text Q and symbol Plot, the URL text is B, then Q,
			// then Plot. With no symbol, only the base text is used.
			if (selText != null && selText.length() != 0)
				txt += QueryText + selText;
			// If the combined text is not a valid URL, new URL throws MalformedURLException, which
			// is logged as an error and nothing is opened.
			URL url = new URL(txt);

			// This can return null after a creation failure; nothing is opened then.
			IWebBrowser browser = getWebBrowser(separateView);

			if (browser != null)
				browser.openURL(url);
		} catch (MalformedURLException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (PartInitException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof ITextSelection) {
				// A non-text selection clears the stored selection rather than keeping an older
				// one.
				currentTextSelection_ = (ITextSelection)selection;
		} else {
			currentTextSelection_ = null;
		}
	}

}
