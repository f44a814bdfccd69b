package com.fenvetra.eclipse.monline.filemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The mapping of a project's files below the mapped folder to server paths (Pull File).
 */
class FileMapperTest {

	@Test
	void localPathsBelowTheMappedFolderMapToServerPaths() {
		// The server folder "/alice/demo" is mapped to the project folder "src". "src/sub/b.m"
		// therefore maps to "/alice/demo/sub/b.m", and a file outside src maps to null.
		FileMapper mapper = new FileMapper(null, "/alice/demo", "src");
		assertEquals("/alice/demo/a.m", mapper.getRemotePath(LocalResources.inProject("src/a.m")));
		assertEquals("/alice/demo/sub/b.m", mapper.getRemotePath(LocalResources.inProject("src/sub/b.m")));
		assertNull(mapper.getRemotePath(LocalResources.inProject("other/c.m")));
		// the project itself mapped: every file of the project maps
		assertEquals("/alice/demo/a.m", new FileMapper(null, "/alice/demo", "").getRemotePath(LocalResources.inProject("a.m")));
	}
}
