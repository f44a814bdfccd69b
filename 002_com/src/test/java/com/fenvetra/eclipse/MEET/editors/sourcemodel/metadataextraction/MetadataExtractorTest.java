/*
 * Checks that a package file over the size limit given to the file iterator is left out of
 * extraction, while a smaller file before it is still read. Two package files are written to a
 * temporary folder and passed to a FileInputSourceIterator with a limit of 100. One extraction
 * pass then runs with only the package-to-file handler. An anonymous collector records each
 * package name with its file name and ignores every other callback.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.MetadataCollector;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.PackageNameToFilenameHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installation's packages as the installation metadata reads them: each package file is
 * parsed for its package, and a file over the size limit is left out.
 */
class MetadataExtractorTest {

	@Test
	void aPackageFileOverTheSizeLimitIsLeftOutEvenWhenItComesLast(@TempDir Path folder) throws Exception {
		File small = write(folder, "Small.m", "BeginPackage[\"Small`\"]\nEndPackage[]\n");
		// The 200 repeated characters push this file well past the limit of 100, while Small.m
		// stays under it.
		File large = write(folder, "Large.m", "BeginPackage[\"Large`\"]\n(* " + "x".repeat(200) + " *)\nEndPackage[]\n");
		final List packages = new ArrayList();
		MetadataCollector collector = new MetadataCollector() {
			public void addPackageNameToFileHandle(String packageName, Object fileHandle) {
				// Stores entries such as "Small` Small.m"; the cast assumes the handle is one of
				// the File objects passed in.
				packages.add(packageName + " " + ((File) fileHandle).getName());
			}
			public void addSymbolToUsage(String token, String usage) {}
			public void addSymbolToPackage(String token, String packageName) {}
			public void addCustomMapping(Object key, Object value) {}
			public void beginInputSource(InputSource source) {}
			public void endInputSource(InputSource source) {}
		};
		List handlers = Arrays.asList(new Object[] { new PackageNameToFilenameHandler() });
		// Large.m comes last, so a file dropped at the end of the list is covered.
		List files = Arrays.asList(new File[] { small, large });
		new MetadataExtractor(new FileInputSourceIterator(files, 100), files.size(), collector).startExtractionPass(handlers, null);
		// Only Small.m's package remains.
		assertEquals(Arrays.asList(new String[] { "Small` Small.m" }), packages);
	}

	static File write(Path folder, String name, String text) throws Exception {
		return Files.writeString(folder.resolve(name), text).toFile();
	}
}
