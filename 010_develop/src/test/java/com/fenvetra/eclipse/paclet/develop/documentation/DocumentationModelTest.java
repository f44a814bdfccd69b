/*
 * Tests that DocumentationModel.listGroups splits a documentation language folder into Guides,
 * Symbols and Tutorials groups. The folder is a dynamic proxy whose calls are answered from a
 * temporary directory, so the listing walks real files without a workspace. The test writes a
 * guide, a text file and one symbol page, then checks the groups' names and order, their items'
 * paths, the missing mark for a symbol with no page, and the type of a guide item.
 */
package com.fenvetra.eclipse.paclet.develop.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listing of a documentation language folder into groups of pages; the workspace folder is a
 * stand-in over a folder on disk.
 */
class DocumentationModelTest {

	@TempDir
	Path dir;

	/**
	 * A workspace folder or file over a file on disk, with what the listing asks of it.
	 */
	static IResource resource(final File f, Class type) {
		// The proxy implements only the given interface, IFolder or IFile; any method outside the
		// switch throws, so a listing that calls something else fails the test.
		return (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getFolder":
				// getFolder and getFile resolve their path argument against this proxy's file and
				// wrap the result the same way.
				return resource(new File(f, ((IPath) args[0]).toString()), IFolder.class);
			case "getFile":
				return resource(new File(f, ((IPath) args[0]).toString()), IFile.class);
			case "exists":
				return f.exists();
			case "getName":
				return f.getName();
			case "getFileExtension":
				// The text after the last dot, or null without a dot, e.g. "Demo.nb" gives "nb"
				// and "notes.txt" gives "txt".
				return f.getName().contains(".") ? f.getName().substring(f.getName().lastIndexOf('.') + 1) : null;
			case "members":
				File[] files = f.listFiles();
				IResource[] members = new IResource[files.length];
				for (int i = 0; i < files.length; i++) {
					// Each child's interface follows its kind on disk, a folder or a file.
					members[i] = resource(files[i], files[i].isDirectory() ? IFolder.class : IFile.class);
				}
				return members;
			case "hashCode":
				return f.hashCode();
			case "equals":
				// Equality is proxy identity while the hash follows the file, so two proxies over
				// one file are unequal.
				return proxy == args[0];
			case "toString":
				return f.toString();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	static String list(DocumentationGroup group) {
		// Renders a group as e.g. "Guides: Guides/Demo.nb", each item path joined by slashes and
		// marked " (missing)" where it has no page.
		StringBuffer buff = new StringBuffer(group.getName() + ":");
		DocumentationItem[] items = group.getItems();
		for (int i = 0; i < items.length; i++) {
			buff.append(" " + String.join("/", items[i].getPath()) + (items[i].getMissing() ? " (missing)" : ""));
		}
		return buff.toString();
	}

	@Test
	void listsTheNotebooksOfEachGroupAndTheSymbolsWithoutAPage() throws Exception {
		Path english = dir.resolve("Documentation/English");
		Files.createDirectories(english.resolve("Guides"));
		Files.createDirectories(english.resolve("ReferencePages/Symbols"));
		Files.writeString(english.resolve("Guides/Demo.nb"), "Notebook[{}]");
		// A text file in Guides is not a notebook and must not show up in the Guides group.
		Files.writeString(english.resolve("Guides/notes.txt"), "not a page");
		Files.writeString(english.resolve("ReferencePages/Symbols/Foo.nb"), "Notebook[{}]");

		// Two symbol names are given but only Foo has a page on disk.
		DocumentationGroup[] groups = DocumentationModel.listGroups((IFolder) resource(english.toFile(), IFolder.class), new String[] { "Foo", "Bar" });

		assertEquals(3, groups.length);
		assertEquals("Guides: Guides/Demo.nb", list(groups[0]));
		// Bar is listed after Foo with the path its page would have, marked missing.
		assertEquals("Symbols: ReferencePages/Symbols/Foo.nb ReferencePages/Symbols/Bar.nb (missing)", list(groups[1]));
		// The Tutorials group is still listed, empty, though no Tutorials folder was made.
		assertEquals("Tutorials:", list(groups[2]));
		assertEquals(DocumentationItem.GUIDE, groups[0].getItems()[0].getType());
	}
}
