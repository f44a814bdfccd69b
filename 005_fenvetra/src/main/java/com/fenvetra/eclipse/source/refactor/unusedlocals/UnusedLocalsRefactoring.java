/*
 * Deletes unused local variable declarations from one selected resource. The marker ranges given
 * at construction are turned into delete edits by UnusedExpressionRemove, against a Document read
 * from the file's stored contents. Overlapping edits are merged before they join one
 * TextFileChange, the only child of the returned CompositeChange. Both condition checks return an
 * empty status, so all the work happens in createChange.
 */
package com.fenvetra.eclipse.source.refactor.unusedlocals;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringTickProvider;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

public class UnusedLocalsRefactoring extends Refactoring {
	private IResource fSelectedResource;
	/**
	 * Each element is cast to int[] downstream, and its first entry is used as a document offset.
	 */
	private Collection fMarkerPositions;

	public UnusedLocalsRefactoring(IResource selectedResource, Collection markerPositions) {
		fSelectedResource = selectedResource;
		fMarkerPositions = markerPositions;
	}

	protected RefactoringTickProvider doGetRefactoringTickProvider() {
		// Assigns all 100 progress ticks to createChange, since the condition checks do nothing.
		return new RefactoringTickProvider(0, 0, 100, 0);
	}

	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		return new RefactoringStatus();
	}

	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// Holds one TextFileChange for the file with all its deletions. It stays empty when the
		// resource is not a Mathematica source file or nothing matches.
		CompositeChange cc = new CompositeChange(fSelectedResource.getName());
		List rootResources = new ArrayList();
		rootResources.add(fSelectedResource);
		
		pm.beginTask("Remove unused locals", rootResources.size());
		for (Iterator iter = rootResources.iterator(); iter.hasNext();) {
			pm.worked(1);
			IResource currFile = (IResource) iter.next();
			pm.setTaskName(currFile.getName());
			// Files that are not Mathematica source files are skipped, which leaves the composite
			// empty.
			if (currFile instanceof IFile && ResourceTools.isMathematicaSourceFile((IFile) currFile)) {
				IFile file = (IFile) currFile;
				
				try {
					// The marker offsets are resolved against this text, so they must match the
					// file's stored contents.
					Document doc = new Document(Utils.getInputStreamAsString(file.getContents()));
					int docLength = doc.getLength();
					long modificationStamp = doc.getModificationStamp();
					Collection markerPositions = fMarkerPositions;
					List removeEdits = UnusedExpressionRemove.removeLocalVariables(doc, markerPositions);
					// All edits of the file go into one change, as their offsets refer to the same text.
					TextFileChange textFileChange = new TextFileChange("foo", (IFile)currFile);
					textFileChange.setEdit(new MultiTextEdit());
					for (Iterator iterator = removeEdits.iterator(); iterator.hasNext();) {
						TextEdit currEdit = (TextEdit) iterator.next();
						// Overlapping deletions (e.g. a shared comma) are merged into one deletion.
						TextEdit[] children = textFileChange.getEdit().getChildren();
						for (int i = 0; i < children.length; i++) {
							TextEdit child = children[i];
							// Half-open overlap test: a child at 1 with length 3 (end 4) and an
							// edit at 3 with length 3 (end 6) overlap, giving a merged deletion
							// from 1 to 6.
							if (child.getOffset() < currEdit.getExclusiveEnd()
									&& currEdit.getOffset() < child.getExclusiveEnd()) {
								textFileChange.getEdit().removeChild(child);
								int start = Math.min(child.getOffset(), currEdit.getOffset());
								int end = Math.max(child.getExclusiveEnd(), currEdit.getExclusiveEnd());
								// Both took the comma between their variables, so the comma after them goes
								// too: removing a and b from {a, b, c} leaves { c}.
								String rest = doc.get().substring(end);
								// The trailing comma is added only for a partial overlap; when one
								// deletion contains the other, the larger range is used as it
								// stands.
								if (!child.covers(currEdit) && !currEdit.covers(child) && rest.trim().startsWith(","))
									end += rest.indexOf(',') + 1;
								currEdit = new DeleteEdit(start, end - start);
							}
						}
						textFileChange.addEdit(currEdit);
					}
					// An empty change is not added, so the composite stays empty when no marker
					// produced an edit.
					if (!removeEdits.isEmpty())
						cc.add(textFileChange);
				} catch (IOException e) {
					// A read failure is logged and that file contributes no change.
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);		
				}
			}
			// On cancel, whatever has been built so far is returned without calling done.
			if (pm.isCanceled()) return cc;
		}
		
		pm.done();
		return cc;
	}

	public String getName() {
		return "Remove unused locals";
	}

}
