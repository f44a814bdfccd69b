package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.junit.jupiter.api.Test;

/**
 * Pattern Replace on an editor's document, as the wizard's preview shows the change: every match
 * of the pattern becomes the transformation; an empty pattern changes nothing.
 */
class PatternReplaceTest {

	@Test
	void theMatchesOfThePatternAreRewrittenIntoTheTransformation() throws Exception {
		Document doc = new Document("result = Print[1] + Print[2];\nother = Print[3]\n");
		PatternReplace refactoring = new PatternReplace(doc);
		refactoring.setPattern("Print[x_]");
		refactoring.setTransform("Echo[x]");
		// The change only holds the edits; its preview shows the result without applying them.
		Change change = refactoring.createChange(new NullProgressMonitor());
		assertEquals("result = Echo[1] + Echo[2];\nother = Echo[3]\n",
				((DocumentChange) change).getPreviewContent(new NullProgressMonitor()));
		// only the change's perform touches the document
		assertEquals("result = Print[1] + Print[2];\nother = Print[3]\n", doc.get());
	}

	@Test
	void anEmptyPatternChangesNothing() throws Exception {
		PatternReplace refactoring = new PatternReplace(new Document("Print[1]"));
		refactoring.setPattern("");
		refactoring.setTransform("Echo[x]");
		// An empty pattern gives a NullChange, not a DocumentChange without edits.
		assertTrue(refactoring.createChange(new NullProgressMonitor()) instanceof NullChange);
	}
}
