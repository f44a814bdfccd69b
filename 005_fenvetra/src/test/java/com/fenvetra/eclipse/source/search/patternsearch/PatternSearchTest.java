/*
 * Runs a pattern search over two in-memory project files and checks the result's label and the
 * place of each match, read back through offset and length.
 */
package com.fenvetra.eclipse.source.search.patternsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.source.search.Fakes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.junit.jupiter.api.Test;

/**
 * Pattern Search as the search dialog starts it: each file is parsed and every expression that
 * matches the pattern is reported with its place in the file.
 */
class PatternSearchTest {

	@Test
	void everyMatchOfThePatternIsFoundInEachFile() {
		// Installs the core plug-in with in-memory preferences only when none exists yet, so more
		// than one test may call it.
		Fakes.startCore();
		IProject project = Fakes.project();
		String geometry = "area[r_] := Pi r^2\n";
		String use = "total = area[1] + area[2]\n";
		IFile geometryFile = Fakes.file(project, "geometry.m", geometry);
		IFile useFile = Fakes.file(project, "use.m", use);
		List files = new ArrayList();
		files.add(geometryFile);
		files.add(useFile);

		PatternSearch search = PatternSearch.create("area[x_]", files, false);
		search.run(null);

		AbstractTextSearchResult result = (AbstractTextSearchResult) search.getSearchResult();
		// There are three matches: x_ matches r_ in the definition's left side area[r_], plus
		// area[1] and area[2].
		assertEquals("area[x_] 3 matches", result.getLabel());
		assertEquals("area[r_]", text(geometry, result.getMatches(geometryFile)[0]));
		Match[] matches = result.getMatches(useFile);
		assertEquals(2, matches.length);
		assertEquals("area[1]", text(use, matches[0]));
		assertEquals("area[2]", ((PatternSearchMatch) matches[1]).getText());
	}

	/**
	 * Offset and length give an exclusive end, unlike the inclusive ranges of the source model.
	 */
	static String text(String source, Match match) {
		return source.substring(match.getOffset(), match.getOffset() + match.getLength());
	}
}
