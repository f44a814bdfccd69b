/*
 * Refactoring that rewrites expressions matching a pattern into a transform, either in one
 * in-memory document or across workspace files. createChange runs the transformer over a copy of
 * each text and records the result as a single edit that replaces the whole original. The preview
 * therefore shows one full-text change per document or file. For a folder or project, a pattern
 * search first narrows the files to those with matches; a single file is used directly. The
 * constructor decides the mode: a document takes priority, otherwise the resource is used, and the
 * pattern and transform must be set before createChange.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.source.search.patternsearch.PatternSearch;
import com.fenvetra.eclipse.source.utils.DocumentTransformHandler;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternCreateException;
import com.fenvetra.mathematica.sourcemodel.replace.NewTransformer;
import com.fenvetra.mathematica.sourcemodel.rewrite.IRewriteHandler;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * Implementation of a PatternReplace refactoring.
 */
public class PatternReplace extends Refactoring {

	private IDocument fDocument;
	private String fPattern;
    private String fTransform;
	private IResource selectedResource;
    
	/**
	 * Document change whose perform always runs on the UI thread, so it can also be performed from
	 * a background thread.
	 */
	class EDTDocumentChange extends DocumentChange {
		
		public EDTDocumentChange(String name, IDocument document) {
			super(name, document);
		}
		
		@Override
		public Change perform(final IProgressMonitor pm) throws CoreException {
			if(Display.getCurrent() == null) {
				// Not on the UI thread, so wrap the operation in a Runnable
				// that is dispatched via Display.syncExec
				
				final Change[] result = new Change [1];
				final CoreException [] exceptions = new CoreException [1];
				
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						try {
							result[0] = EDTDocumentChange.super.perform(pm);
						} catch (CoreException e) {
							exceptions[0] = e;
						}
					}
				});
				
				if(exceptions[0] != null) {
					throw exceptions[0];
				}
				
				return result[0];
			} else {
				return super.perform(pm);
			}
		}
	}
	
	/**
	 * DocumentRewriteHandler provides an implementation of the RewriteHandler interface
	 * that applies a set of edit operations to a document in memory rather than on a file.
	 */
	public static class DocumentRewriteHandler implements IRewriteHandler {

        final private IDocument fTempDoc;
        
        public DocumentRewriteHandler(IDocument doc) {
            fTempDoc = doc;
        }
        
        /**
         * Applies the edits in comparator order, shifting each offset by the net length change of
         * the edits already applied. Example: replacing 3 characters at 5 with five characters
         * adds 2, so a following edit at 20 is applied at 22; inserting four characters adds 4.
         * The edit objects' offsets are changed in place, and the passed list is re-sorted.
         */
        public void rewrite(final List edits, final Object target) {
        	int newOffset = 0;
            Collections.sort(edits, new ModelRewrite.EditComparator());
            Iterator iter = edits.iterator();
            
            while(iter.hasNext()) {
                ModelRewrite.Edit edit = (ModelRewrite.Edit)iter.next();
                edit.fOffset += newOffset;
                try {
	                if (edit.fLength > 0) {
	                	fTempDoc.replace(edit.fOffset, edit.fLength, edit.fText);
	                	newOffset += (edit.fText.length() - edit.fLength);
	                
	                } else {
                    	fTempDoc.replace(edit.fOffset, 0, edit.fText);
                    	newOffset += edit.fText.length();
	                }
                } catch(BadLocationException e) {
                	// A failing edit is logged and skipped, and its length change is not added to
                	// the running shift.
                	MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                }
            }
        }
	}

    /**
     * Constructor
     * 
     * @param document
     */
	public PatternReplace(IDocument document) {
		fDocument = document;
	}
	
	/**
	 * Constructor
	 * 
	 * @param selectedResource
	 */
	public PatternReplace(IResource selectedResource) {
		this.selectedResource = selectedResource;
	}
	
	/*
	 * @see Refactoring#checkAllConditions(IProgressMonitor)
	 */
	public RefactoringStatus checkAllConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// All three condition checks return a status with no entries, which LTK treats as OK.
		RefactoringStatus refactoringStatus = new RefactoringStatus();
		
		return refactoringStatus;
	}

	/*
	 * @see Refactoring#checkFinalConditions(IProgressMonitor)
	 */
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		RefactoringStatus refactoringStatus = new RefactoringStatus();
		
		return refactoringStatus;
	}

	/*
	 * @see Refactoring#checkInitialConditions(IProgressMonitor)
	 */
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		RefactoringStatus refactoringStatus = new RefactoringStatus();
		
		return refactoringStatus;
	}

	/*
	 * @see Refactoring#createChange(IProgressMonitor)
	 */
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// An unset or empty pattern yields a NullChange, so nothing is previewed or applied.
		if(fPattern == null) {
			return new NullChange();
		} else if(fPattern.length() <= 0) {
			return new NullChange();
		}
		
		Document originalDocument = null;
		if(fDocument != null) {
			// The cast requires a concrete Document; another IDocument implementation throws
			// ClassCastException here.
			originalDocument = (Document)fDocument;
		}
		
		if(originalDocument != null) {
			// replace within the given document
			DocumentChange c = new EDTDocumentChange("Pattern Replace changes", originalDocument);
			c.setEdit(new MultiTextEdit());
			
	        try {
	            NewTransformer t;
	            t = NewTransformer.create(fPattern, fTransform);
	            
	            // The transformer works on a copy, so the original stays untouched until the
	            // change is performed.
	            Document transformDocument = new Document(originalDocument.get());
	            
	            t.replaceAll(new DocumentTransformHandler(transformDocument));
	            // The original length is taken from the untouched document, so the edit covers its
	            // entire text.
	            c.addEdit(new ReplaceEdit(0, originalDocument.getLength(), transformDocument.get()));
	        } catch (PatternCreateException e1) {
	        	// If the pattern cannot be built, the error is logged and the change is returned
	        	// with no edits.
	        	MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
	        }
			
	        return c;
		} else {
			// A resource that is neither a container nor a file leaves elements null and yields an
			// empty composite.
			CompositeChange cc = new CompositeChange(selectedResource.getName());
			Object[] elements = null;
			
			if(selectedResource instanceof IContainer) {
				IContainer cont = (IContainer)selectedResource;
				
				List resList = new ArrayList();
				resList.add(cont);

				// Searches only the chosen container. Each result element is cast to IResource
				// below.
				PatternSearch search = PatternSearch.create(fPattern, resList, false);
				
				search.run(pm);
				PatternSearch.PatternSearchResult searchResult = (PatternSearch.PatternSearchResult)search.getSearchResult();
				
				elements = searchResult.getElements();
			} else if(selectedResource instanceof IFile) {
				elements = new Object[] {selectedResource};
			}
			
			if(elements != null) {
				// we are dealing with a resource element
				for(int i = 0; i < elements.length; i++) {
					IResource element = (IResource)elements[i];

					if(element instanceof IFile) {
						IFile file = (IFile)element;
						
						try {
				            NewTransformer transformer = NewTransformer.create(fPattern, fTransform);
				            
				            TextFileChange tfc = new TextFileChange(file.getName(), file);
				            tfc.setEdit(new MultiTextEdit());
				            
				            // The file change is added before its contents are read, so a file
				            // that fails to read stays in the composite with no edits.
				            cc.add(tfc);
							
							try {
								final Document doc = new Document(Utils.getInputStreamAsString(file.getContents()));

                            	// The length is captured before replaceAll changes doc, so the
                            	// edit spans the file's original text.
                            	int oldDocumentLength = doc.getLength();
								transformer.replaceAll(new DocumentTransformHandler(doc));
								tfc.addEdit(new ReplaceEdit(0, oldDocumentLength, doc.get()));
								
							} catch (IOException e) {
								MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
							}
				            
				        } catch (PatternCreateException e1) {
				        	MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
				        	// A pattern that cannot be built stops the loop and returns only the
				        	// file changes gathered so far, including the one just added.
				        	return cc;
				        }
					}
				}
				
				return cc;
			}
			return cc;
		}
	}

	/*
	 * @see Refactoring#getName()
	 */
	public String getName() {
		return "PatternReplace";
	}
	
	public void setPattern(String text) {
		fPattern = text;
	}
	
	public void setTransform(String text) {
		fTransform = text;
	}
	
	public String getPattern() {
		return fPattern;
	}
	
}
