/*
 * Runs ArchiveExportOperation and DirectoryExportOperation over workspace resources built as
 * dynamic proxies, then reads the zip entries or files written under a JUnit temporary directory.
 * Each resource proxy answers path, type, access, member, content and timestamp calls and throws
 * on any other, so a new resource call in the export code surfaces as
 * UnsupportedOperationException. The cases cover bare file names as archive entries, paths made
 * relative to a source folder held in a ProjectExportHolder, and full workspace paths when the
 * last directory-export flag is false.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the export operations of the export wizards over a few workspace files and folders (minimal
 * stand-ins for the resource calls the export makes) and reads what they wrote.
 */
class ProjectExportTest {

	/**
	 * A new directory for each test, deleted by JUnit afterward.
	 */
	@TempDir
	File dir;

	@Test
	void archiveExportWritesTheCheckedFilesUnderTheirNames() throws Exception {
		IResource code = resource("/P/src/a.m", "f[x_] := x");
		IResource notebook = resource("/P/nb/b.nb", "Notebook[{}]");
		File zip = new File(dir, "out.zip");
		// With these arguments the entries carry only the file name, without project or folder
		// segments.
		ArchiveExportOperation op = new ArchiveExportOperation(zip.getPath(),
				Arrays.asList(new ProjectExportHolder(code), new ProjectExportHolder(notebook)), true, false, true);
		op.run(new NullProgressMonitor());

		assertTrue(op.getStatus().isOK());
		Map<String, String> entries = new TreeMap<String, String>();
		// Collects every entry into a sorted map so the comparison does not depend on the order of
		// entries in the zip.
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(file.entries()))
				entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes()));
		}
		// /P/src/a.m becomes entry a.m and /P/nb/b.nb becomes b.nb.
		assertEquals(Map.of("a.m", "f[x_] := x", "b.nb", "Notebook[{}]"), entries);
	}

	@Test
	void folderExportPlacesApplicationFilesRelativeToTheirSourceFolder() throws Exception {
		// A folder with no members, used by the holders below as the base path.
		IResource src = resource("/P/src", null);
		// Each holder pairs the source folder with a file under it; the written path is the file
		// path less the folder path, so /P/src/App/Kernel/init.m minus /P/src gives
		// App/Kernel/init.m.
		List exports = Arrays.asList(new ProjectExportHolder(null, src, resource("/P/src/App/Kernel/init.m", "Get[\"App`App`\"]")),
				new ProjectExportHolder(null, src, resource("/P/src/App/App.m", "BeginPackage[\"App`\"]")));
		new DirectoryExportOperation(new Path(dir.getPath()), exports, true).run(new NullProgressMonitor());

		assertEquals("Get[\"App`App`\"]", Files.readString(new File(dir, "App/Kernel/init.m").toPath()));
		assertEquals("BeginPackage[\"App`\"]", Files.readString(new File(dir, "App/App.m").toPath()));
	}

	@Test
	void withoutOnlySelectedDirectoriesAFolderIsWrittenUnderItsWorkspacePath() throws Exception {
		// A folder holding a file and a subfolder with its own file, so the export has to descend
		// through members.
		IResource doc = resource("/P/doc", null, resource("/P/doc/x.txt", "x"), resource("/P/doc/sub", null,
				resource("/P/doc/sub/y.txt", "y")));
		// With false as last argument each file keeps its full workspace path below the target, so
		// /P/doc/sub/y.txt lands at P/doc/sub/y.txt.
		new DirectoryExportOperation(new Path(dir.getPath()), Arrays.asList(new ProjectExportHolder(doc)), false)
				.run(new NullProgressMonitor());

		assertEquals("x", Files.readString(new File(dir, "P/doc/x.txt").toPath()));
		assertEquals("y", Files.readString(new File(dir, "P/doc/sub/y.txt").toPath()));
	}

	/**
	 * A file (with contents) or a folder (contents null, with children) at the given workspace path.
	 */
	static IResource resource(final String path, final String contents, final IResource... children) {
		// A null contents value makes a folder, and the proxy then implements IFolder instead of
		// IFile.
		final boolean isFile = contents != null;
		return (IResource) Proxy.newProxyInstance(ProjectExportTest.class.getClassLoader(),
				new Class[] { isFile ? IFile.class : IFolder.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						switch (method.getName()) {
						case "getFullPath":
							return new Path(path);
						case "getType":
							return isFile ? IResource.FILE : IResource.FOLDER;
						case "isAccessible":
							return true;
						case "members":
							// Returns the varargs array, empty when no children were given.
							return children;
						case "getContents":
							// Opens a new stream on every call, encoded with getBytes in the
							// platform default charset.
							return new ByteArrayInputStream(contents.getBytes());
						case "getLocalTimeStamp":
							// The same fixed value for every resource.
							return 1000000000000L;
						// hashCode and equals use identity, so each proxy equals only itself in
						// sets and maps.
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						case "toString":
							return path;
						default:
							throw new UnsupportedOperationException(method.getName());
						}
					}
				});
	}
}
