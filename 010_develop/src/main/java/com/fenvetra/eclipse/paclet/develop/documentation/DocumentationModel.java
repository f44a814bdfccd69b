package com.fenvetra.eclipse.paclet.develop.documentation;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.extensions.DocumentationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.models.PacletExtensionModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * The documentation of a paclet: the notebooks below
 * &lt;paclet top&gt;/&lt;Root&gt;/&lt;Language&gt;, Root and Language being those of the
 * Documentation extension ("Documentation" and "English" by default). The pages are listed in
 * groups by kind; in a Mathematica project the symbol pages group also lists, as missing, each
 * public symbol of the paclet's packages that has no page. The model is active while the paclet has a Documentation
 * extension.
 */
public class DocumentationModel implements PacletExtensionModel {

	/**
	 * These three arrays are read at the same index, one group per index, and must have the same
	 * length. Their order is the order of the groups.
	 */
	static final String[] fGroupNames = {"Guides", "Symbols", "Tutorials"};
	static final String[][] fGroupPaths = {{"Guides"}, {"ReferencePages", "Symbols"}, {"Tutorials"}};
	static final int[] fGroupTypes = {DocumentationItem.GUIDE, DocumentationItem.SYMBOL, DocumentationItem.TUTORIAL};

	PacletModel fPacletModel;
	boolean fActive = false;
	List fListeners = new ArrayList();
	/**
	 * Empty until the first listing; each listing replaces the whole array.
	 */
	DocumentationGroup[] fGroups = new DocumentationGroup[0];

	public DocumentationModel(PacletModel model) {
		fPacletModel = model;
	}

	public void addChangeEventListener(DocumentationChangeEventListener l) {
		fListeners.add(l);
	}

	/**
	 * Follows the paclet: the model becomes active when a Documentation extension appears, and
	 * then lists its pages.
	 */
	public void checkActive() {
		boolean active = getExtension() != null;
		boolean wasActive = fActive;
		fActive = active;
		// The pages are listed only when the model becomes active. While it stays active, or after
		// it becomes inactive, the last groups are kept.
		if (active && !wasActive) {
			updateModel();
		}
	}

	public boolean isActive() {
		return fActive;
	}

	DocumentationExtension getExtension() {
		PacletExtension ext = fPacletModel.getExtension("Documentation");
		if (ext instanceof DocumentationExtension) {
			return (DocumentationExtension) ext;
		}
		return null;
	}

	public String getLanguage() {
		DocumentationExtension ext = getExtension();
		// Without a Documentation extension the language is English, the same as the default of
		// the extension.
		return (ext == null) ? "English" : ext.getLanguage();
	}

	public String getLinkBase() {
		DocumentationExtension ext = getExtension();
		return (ext == null) ? null : ext.getLinkBase();
	}

	/**
	 * The folder that holds the paclet: the project, or the folder the paclet top names.
	 */
	IContainer getPacletContainer() {
		IProject proj = fPacletModel.getEnvironment().getProject();
		String top = fPacletModel.getEnvironment().getPacletTop();
		// The same rule as PacletBuilder.getPacletContainer: null, "" or "." mean the project
		// itself.
		if (top == null || top.length() == 0 || top.equals(".")) {
			return proj;
		}
		return proj.getFolder(new Path(top));
	}

	/**
	 * The Documentation folder of the paclet, whether it exists or not.
	 */
	public IFolder getRootFolder() {
		DocumentationExtension ext = getExtension();
		String root = (ext == null) ? "Documentation" : ext.getRoot();
		return getPacletContainer().getFolder(new Path(root));
	}

	IFolder getLanguageFolder() {
		return getRootFolder().getFolder(new Path(getLanguage()));
	}

	/**
	 * The Documentation folder of the paclet, or null while it does not exist.
	 */
	public IFolder getDocumentationRootFolder() {
		IFolder folder = getRootFolder();
		return folder.exists() ? folder : null;
	}

	/**
	 * The language folder of the documentation, or null while it does not exist.
	 */
	public IFolder getDocumentationFolder() {
		return getDocumentationFolder(false);
	}

	/**
	 * The language folder of the documentation, created with its parents if asked; null if it
	 * does not exist or cannot be created.
	 */
	public IFolder getDocumentationFolder(boolean create) {
		return getFolder(getLanguageFolder(), create);
	}

	public IFolder getDocumentationSymbolPageFolder(boolean create) {
		return getFolder(getLanguageFolder().getFolder(new Path("ReferencePages/Symbols")), create);
	}

	public IFolder getDocumentationTutorialFolder(boolean create) {
		return getFolder(getLanguageFolder().getFolder(new Path("Tutorials")), create);
	}

	/**
	 * An existing folder is returned without creating anything. A failed creation is logged and
	 * gives null.
	 */
	IFolder getFolder(IFolder folder, boolean create) {
		if (folder.exists()) {
			return folder;
		}
		if (!create) {
			return null;
		}
		try {
			createFolder(folder);
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot create the folder " + folder.getFullPath(), e);
			return null;
		}
		return folder;
	}

	static void createFolder(IFolder folder) throws CoreException {
		IContainer parent = folder.getParent();
		// Parents are created first. The recursion stops at the project, which is not an IFolder.
		if (parent instanceof IFolder && !parent.exists()) {
			createFolder((IFolder) parent);
		}
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
	}

	public DocumentationGroup[] getDocumentationGroups() {
		return fGroups;
	}

	/**
	 * The path of the item below the language folder, e.g. {"Guides", "Main.nb"}.
	 */
	public String[] getDocumentationPath(DocumentationGroup group, DocumentationItem item) {
		return item.getPath();
	}

	/**
	 * Lists the pages again and tells the listeners. Only a project with the Mathematica nature
	 * has packages whose symbols can lack a page.
	 */
	public void updateModel() {
		IProject proj = fPacletModel.getEnvironment().getProject();
		// Without the Mathematica nature, symbols stays null and the symbols group lists no
		// missing items.
		String[] symbols = MEETPlugin.hasMathematicaNature(proj) ? fPacletModel.getEnvironment().getSymbols() : null;
		// fGroups is replaced before the listeners are told, so they read the new groups.
		fGroups = listGroups(getLanguageFolder(), symbols);
		DocumentationChangeEvent event = new DocumentationChangeEvent(this);
		for (int i = 0; i < fListeners.size(); i++) {
			((DocumentationChangeEventListener) fListeners.get(i)).modelChanged(event);
		}
	}

	/**
	 * The groups of the pages in the language folder: the notebooks of each group's folder, in
	 * name order, and in the symbols group an item marked missing for each symbol without a page.
	 */
	static DocumentationGroup[] listGroups(IFolder languageFolder, String[] symbols) {
		DocumentationGroup[] groups = new DocumentationGroup[fGroupNames.length];
		for (int i = 0; i < groups.length; i++) {
			// Joins the group's path segments. For example, {"ReferencePages", "Symbols"} gives
			// <language folder>/ReferencePages/Symbols.
			IFolder folder = languageFolder.getFolder(new Path(fGroupPaths[i][0]));
			for (int j = 1; j < fGroupPaths[i].length; j++) {
				folder = folder.getFolder(new Path(fGroupPaths[i][j]));
			}
			groups[i] = new DocumentationGroup(fGroupNames[i], fGroupPaths[i], folder, fGroupTypes[i]);
			Set names = new HashSet();
			List notebooks = new ArrayList();
			// A group whose folder does not exist is still listed, empty, so createPage can create
			// its folder.
			if (folder.exists()) {
				try {
					IResource[] members = folder.members();
					for (int j = 0; j < members.length; j++) {
						if (members[j] instanceof IFile && "nb".equals(members[j].getFileExtension())) {
							notebooks.add(members[j].getName());
						}
					}
				} catch (CoreException e) {
					// If the members cannot be read, the group has no pages but is still listed.
					PacletDevelopPlugin.log(IStatus.WARNING, e.getMessage(), e);
				}
			}
			String[] sorted = (String[]) notebooks.toArray(new String[notebooks.size()]);
			// Sorted by character code, so upper case comes first: "Zeta.nb" comes before
			// "alpha.nb".
			Arrays.sort(sorted);
			for (int j = 0; j < sorted.length; j++) {
				// The extension test matched exactly "nb", so dropping three characters removes
				// ".nb". For example, "Main.nb" becomes "Main".
				String name = sorted[j].substring(0, sorted[j].length() - ".nb".length());
				names.add(name);
				groups[i].fItems.add(newItem(groups[i], name, false));
			}
			if (fGroupTypes[i] == DocumentationItem.SYMBOL && symbols != null) {
				for (int j = 0; j < symbols.length; j++) {
					// add returns false for a name already seen. So a symbol that has a page, or
					// that appears twice in symbols, adds no second item.
					if (names.add(symbols[j])) {
						groups[i].fItems.add(newItem(groups[i], symbols[j], true));
					}
				}
			}
		}
		return groups;
	}

	static DocumentationItem newItem(DocumentationGroup group, String name, boolean missing) {
		String[] groupPath = group.getPath();
		// The group path plus the file name. For example, the Symbols group and "Foo" give
		// {"ReferencePages", "Symbols", "Foo.nb"}.
		String[] path = new String[groupPath.length + 1];
		System.arraycopy(groupPath, 0, path, 0, groupPath.length);
		path[groupPath.length] = name + ".nb";
		// The file is in the group folder even when that folder does not exist, so it marks where
		// the page would go.
		IFile file = group.getFolder().getFile(new Path(name + ".nb"));
		return new DocumentationItem(name, path, file, missing, group.getType());
	}

	/**
	 * Every notebook below the language folder.
	 */
	public List getDocumentationSourceFiles() {
		List files = new ArrayList();
		// Without a language folder the list is empty, never null.
		IFolder folder = getDocumentationFolder();
		if (folder != null) {
			collectNotebooks(files, folder);
		}
		return files;
	}

	void collectNotebooks(List files, IContainer container) {
		try {
			IResource[] members = container.members();
			for (int i = 0; i < members.length; i++) {
				// Every subfolder is searched, and every .nb file at any depth is taken.
				if (members[i] instanceof IContainer) {
					collectNotebooks(files, (IContainer) members[i]);
				} else if ("nb".equals(members[i].getFileExtension())) {
					files.add(members[i]);
				}
			}
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
	}

	public void createSymbolPage(DocumentationItem item) {
		createSymbolPage(item.getName(), true);
	}

	/**
	 * Writes a symbol page for the name into ReferencePages/Symbols, if there is none; with
	 * update the pages are listed again.
	 */
	public void createSymbolPage(String name, boolean update) {
		// Creates ReferencePages/Symbols, with its parents, when it is missing.
		IFolder folder = getDocumentationSymbolPageFolder(true);
		if (folder == null) {
			return;
		}
		// An existing page is left untouched.
		createPage(folder.getFile(new Path(name + ".nb")), name, "ObjectName");
		// With update false, a caller can write many pages and list them only once afterwards.
		if (update) {
			updateModel();
		}
	}

	/**
	 * Writes a new page into the folder of the group, if there is none of that name.
	 */
	public void createPage(DocumentationGroup group, String name) {
		IFolder folder = getFolder(group.getFolder(), true);
		if (folder == null) {
			return;
		}
		// Guides get GuideTitle, and the other groups get Title. Symbol pages written by
		// createSymbolPage get ObjectName instead.
		String style = (group.getType() == DocumentationItem.GUIDE) ? "GuideTitle" : "Title";
		createPage(folder.getFile(new Path(name + ".nb")), name, style);
		// The pages are listed again even when the page already existed.
		updateModel();
	}

	/**
	 * A new notebook holds a single cell with the page's name in the style of its title.
	 */
	void createPage(IFile file, String name, String style) {
		if (file.exists()) {
			return;
		}
		// The name goes in unchanged. For example, Main in a tutorial gives Notebook[{Cell["Main",
		// "Title"]}].
		String contents = "Notebook[{Cell[\"" + name + "\", \"" + style + "\"]}]\n";
		try {
			file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot create the page " + file.getFullPath(), e);
		}
	}
}
