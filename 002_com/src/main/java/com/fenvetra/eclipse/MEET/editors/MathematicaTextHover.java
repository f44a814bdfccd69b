/*
 * Supplies hover text for symbols in a Mathematica editor. getHoverRegion finds the symbol region
 * at the mouse offset. getHoverInfo reads that region's text and asks the project model of the
 * editor's file for the symbol's usage message. The message is trimmed and passed through the
 * quote and line-break helpers before display, and a null result means no hover is shown.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.MathematicaUtils;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class MathematicaTextHover implements ITextHover
{

	private ITextEditor editor_;

	public MathematicaTextHover(ITextEditor editor)  {
		super();
		editor_ = editor;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextHover#getHoverInfo(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		IDocument doc = textViewer.getDocument();
		try {
			IProject inputProject = null;
			
			// The project comes only from a workspace file input; a null editor or any other kind
			// of input leaves it null.
			if (editor_ != null)  {
				IEditorInput inp = editor_.getEditorInput();
				if (inp instanceof IFileEditorInput) {
					IFileEditorInput fileInput = (IFileEditorInput)inp;
					inputProject = fileInput.getFile().getProject();				
				}
			}
			
			MathematicaProjectModel model = MathematicaProjectModelManager.getProjectForIProject(inputProject);
			// Without a project model there is nothing to look the symbol up in, so no hover
			// appears.
			if (model == null) return null;
			String symbol = doc.get(hoverRegion.getOffset(),
				hoverRegion.getLength());
			String usageMessage = null;
			
			// A MathematicaDocument carries its own source model, which is handed to the lookup;
			// other documents use the lookup that takes only the symbol text.
			if (doc instanceof MathematicaDocument) {
				MathematicaDocument mDoc = (MathematicaDocument)doc;
				MathematicaSourceModel sourceModel = mDoc.getSourceModel();
				usageMessage = model.getUsageForSymbol(sourceModel, symbol);
			} else {
				usageMessage = model.getUsageForSymbol(symbol);
			}

			// This compares references, so only a result that is the very same String object as
			// the hovered text suppresses the hover.
			if (usageMessage == symbol)
			{
				return null;
			}

			if (usageMessage != null)
			{
				usageMessage = MathematicaUtils.stripQuotes(usageMessage.trim());
				// The cleaned message is passed to breakLine with 60 as its width argument before
				// being returned.
				usageMessage = MathematicaUtils.breakLine(usageMessage, 60);
			}

			return usageMessage;
		} catch (BadLocationException e) {
			// A hover region outside the document's bounds yields no hover rather than an error.
			return null;
		}
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextHover#getHoverRegion(org.eclipse.jface.text.ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
	{
		IDocument doc = textViewer.getDocument();
		return MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(doc, offset);
	}


}
