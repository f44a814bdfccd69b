package com.fenvetra.eclipse.source.problemdetectors.pattern;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;

import org.junit.jupiter.api.Test;

/**
 * Patterns added with the Pattern Problems page's Add button: a quick fix finds its pattern by the
 * id of the marker, so no two of them may share an id.
 */
class PatternProblemIdsTest {

	@Test
	void eachAddedPatternHasItsOwnId() {
		PatternProblemDefinition first = added("MyOld is deprecated", "MyNew[a]");
		PatternProblemDefinition second = added("Zap is deprecated", "Zip[b]");
		assertNotEquals(first.getId(), second.getId());
		// Added patterns take their ids under the custom prefix, so ids can differ only after it.
		assertTrue(second.getId().startsWith("com.fenvetra.pattern.problems.id.custom"));
	}

	/** made as Add makes it, then filled in as the page's fields do: the message field sets the message on each key released, the first while it still holds the default */
	static PatternProblemDefinition added(String message, String template) {
		PatternProblemDefinition def = PatternProblemDefinition.createEmptyPatternProblemDefinition();
		// Replays the first key release, which writes back the default message unchanged; the two
		// ids must still differ after it.
		def.setMessage(def.getMessage());
		def.setMessage(message);
		def.setTemplate(template);
		return def;
	}
}
