/*
 * When the styled-comment preference is on, rebuilds the editor's styled-comment annotations on
 * each call. It first collects every annotation already in the model whose text equals the
 * styled-comment constant. It then walks the model's comments in order, styling each section
 * delimiter and a comment that follows one on the same or next line. Finally it swaps the old set
 * for the new one in a single replaceAnnotations call.
 */
package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Comment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;

public class FormatStyledCommentsDecorator implements EditorDecorator{
	private static final String COM_WOLFRAM_ECLIPSE_EDITOR_STYLED_COMMENT_ANNOTATION = "com.fenvetra.eclipse.editor.StyledCommentAnnotation";
	private final MathematicaSourceEditor fMathematicaSourceEditor;

	public FormatStyledCommentsDecorator(MathematicaSourceEditor mathematicaSourceEditor, IResource resource) {
		fMathematicaSourceEditor = mathematicaSourceEditor;
	}

	public void decorate(MathematicaSourceModel model, ModelChangeEvent e, IProgressMonitor monitor) {
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		// If the preference store is null or the flag is false, the method returns without
		// touching annotations, so ones added earlier stay in place.
		if(meetPrefs != null && meetPrefs.getBoolean("enable.styled.comment.formatting")) {
			IAnnotationModel annotationModel = fMathematicaSourceEditor.getDocumentProvider().getAnnotationModel(fMathematicaSourceEditor.getEditorInput());
			IAnnotationModelExtension annotationModelExtension = (IAnnotationModelExtension) annotationModel;
			
			List toRemoveList = new ArrayList();
			if(annotationModel != null) {
				Iterator iter = annotationModel.getAnnotationIterator();
				while(iter.hasNext()) {
					Annotation element = (Annotation) iter.next();
					// Earlier annotations are recognised by their text, not their type, because
					// createStylingAnnotation stores the constant as the annotation text.
					if(COM_WOLFRAM_ECLIPSE_EDITOR_STYLED_COMMENT_ANNOTATION.equals(element.getText())) {
						toRemoveList.add(element);
					}
				}
			}

			IDocument document = fMathematicaSourceEditor.getDocumentProvider().getDocument(fMathematicaSourceEditor.getEditorInput());

			List allComments = model.getAllComments();
			Map annotationsToAdd = new HashMap();
			int length = document.getLength();
			// These two values carry state between comments: a delimiter sets both, and any other
			// comment resets both.
			boolean sectionDelimiterFound = false;
			int delimiterLine = -1;
			for (Iterator iterator = allComments.iterator(); iterator.hasNext();) {
				try {
					Comment currComment = (Comment) iterator.next();
					int commentStart = currComment.getSourceRange()[0];
					String commentText = currComment.getSource();
					// Matching "ection::" covers the Section, Subsection and Subsubsection
					// delimiters with one test.
					if(commentText.contains("ection::")) {
						delimiterLine = document.getLineOfOffset(commentStart);
						//We found a section delimiter, store this fact,
						//since a comment following it on the next line should also get treated like a title
						sectionDelimiterFound = true;
						//since this is a section delimiter, add it to the annotation 
						createStylingAnnotation(currComment, annotationsToAdd, length);
						// Skipping the reset below keeps the delimiter state alive for the next
						// comment.
						continue;
					} else if(sectionDelimiterFound && delimiterLine > -1) {
						int currentLine = document.getLineOfOffset(commentStart);
						if(currentLine - delimiterLine < 2) {
							createStylingAnnotation(currComment, annotationsToAdd, length);
						}
					}
					
					//Reset the delimterLine
					delimiterLine = -1;
					//Since we have seen stop searching for more line number until the next section delimiter
					sectionDelimiterFound = false;
				} catch (BadLocationException e1) {
					// On a bad offset the comment is logged and skipped, and the delimiter state
					// is left as it was.
					MEETPlugin.log(IStatus.INFO, e1.getMessage(), e1);
				}
			}

			Annotation toRemove[] = new Annotation[toRemoveList.size()];
			toRemove = (Annotation []) toRemoveList.toArray(toRemove);
			if(annotationModelExtension != null) {
				annotationModelExtension.replaceAnnotations(toRemove, annotationsToAdd);
			}
		}
	}

	private void createStylingAnnotation(Comment comment, Map annotationsToAdd, int docLength) {
		int[] sourceRange = comment.getSourceRange();
		Annotation ann = new Annotation("com.fenvetra.eclipse.MEET.styledcomment", false, COM_WOLFRAM_ECLIPSE_EDITOR_STYLED_COMMENT_ANNOTATION);
		// The length is clipped at the document end: with docLength 100 and range [95, 104],
		// min(100-95, 104-95+1) gives 5.
		annotationsToAdd.put(ann, new Position(sourceRange[0], Math.min(docLength - sourceRange[0], sourceRange[1] - sourceRange[0] + 1)));
	}

	public String getName() {
		return "Format Styled Comments";
	}
}
