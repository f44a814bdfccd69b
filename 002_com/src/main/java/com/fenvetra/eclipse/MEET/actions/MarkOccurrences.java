/*
 * Highlights every occurrence of the selected symbol in a Mathematica editor. selectionChanged
 * remembers the latest non-empty text selection and setActiveEditor remembers the editor. run asks
 * the editor's MathematicaSourceModel for the symbol's positions, clears the annotations this
 * action added before, and adds an occurrences annotation for each position.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action that marks all occurrences of the selected symbol.
 */
/*
 * NOTE: Mark Occurrence reuses the org.eclipse.jdt.ui.occurrences annotation type.
 */
public class MarkOccurrences implements IEditorActionDelegate {
    /**
     * Stored as the text of every annotation this action adds, which is how run finds its own
     * annotations to remove later.
     */
    public static final String COM_WOLFRAM_ECLIPSE_MEET_MARKOCCURRENCESANNOTATIONNAME = "com.fenvetra.eclipse.MEET.markOccurrencesAnnotationName";//$NON-NLS-1$
	private IEditorPart editor_;
	private ITextSelection currentTextSelection_;

	public MarkOccurrences() {

	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editor_ = targetEditor;
	}

	public void run(IAction action) {
		// An empty or absent selection leaves the existing marks in place.
		if(currentTextSelection_ == null || currentTextSelection_.getLength() == 0)
			return;

		String selText = currentTextSelection_.getText();

		if(editor_ instanceof MathematicaSourceEditor) {
			Object tempModel = editor_.getAdapter(MathematicaSourceModel.class);
			MathematicaSourceEditor mathEditor = (MathematicaSourceEditor)editor_;
			if(tempModel instanceof MathematicaSourceModel) {
				MathematicaSourceModel model = (MathematicaSourceModel)tempModel;
				List positions = model.getSymbolPositions(selText.trim());
				IAnnotationModel annotationModel= mathEditor.getDocumentProvider().getAnnotationModel(mathEditor.getEditorInput());	
// Earlier marks are removed before new ones are added, so occurrences of a previous symbol do not
// linger.
Iterator iter= annotationModel.getAnnotationIterator();
while (iter.hasNext()) {
	Annotation element= (Annotation) iter.next();
	if (COM_WOLFRAM_ECLIPSE_MEET_MARKOCCURRENCESANNOTATIONNAME.equals(element.getText()))
		annotationModel.removeAnnotation(element);
	}
				Iterator iter1 = positions.iterator();
				while(iter1.hasNext()) {
 					// Each position is an inclusive pair of first and last offsets, so [10, 14]
 					// becomes a Position at 10 with length 5.
 					int[] currPos = (int[])iter1.next();
 					annotationModel.addAnnotation(new Annotation("org.eclipse.jdt.ui.occurrences",false,COM_WOLFRAM_ECLIPSE_MEET_MARKOCCURRENCESANNOTATIONNAME),
	 					new Position(currPos[0], (currPos[1] - currPos[0]+1)));
				}
			}
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Empty selections are ignored, so the last non-empty one is kept for run.
		if (!selection.isEmpty() && selection instanceof ITextSelection)
			currentTextSelection_ = (ITextSelection)selection;
	}
}
