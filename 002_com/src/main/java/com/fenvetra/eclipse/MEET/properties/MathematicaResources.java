package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.parsers.ResourceFileVisitor;
import com.fenvetra.eclipse.MEET.resources.ResourceLocatorManager;
import com.fenvetra.eclipse.MEET.utilities.ArrayUtilities;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributor;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributorFactory;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.visitors.ToStringBufferVisitor;
import com.fenvetra.mexprparser.MExprParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Holds all of the project specific resource path information. This includes
 * all project dependent resources.
 * 
 * 
 * @see com.fenvetra.eclipse.MEET.parsers.ResourceFileVisitor
 */
public class MathematicaResources {
	public static String PALETTES = "Palettes";

	public static String STYLESHEETS = "StyleSheets";

	String[] fMathematicaSrcDirs;

	String[] fJavaDirs;

	String[] fIndexExcludeDirs;

	String[] fIndexExcludeFiles;

	String[] fGUIDirs;

	String fExecutionBuildCommand;

	ResourcesGroup fResources;

	IMResourcesContributor[] fContributors;

	String fResourceName = ".MathematicaResources";

	String fWolframResourceName = ".WolframResources";

	IFile fResourceFile;

	IProject fProject;

	List fUnknownArguments;

	Map fUnknownContributionArguments = null;

	boolean fNoFile;

	MathematicaResourcesManager fManager;

	final static int versionNumber = 1;

	public MathematicaResources(IProject proj,
			MathematicaResourcesManager manager) {
		fProject = proj;
		// The .MathematicaResources name wins; when it is absent the field points at
		// .WolframResources, even if that file does not exist either, so a later write creates
		// .WolframResources.
		fResourceFile = proj.getFile(fResourceName);
		if (!fResourceFile.exists()) {
			fResourceFile = proj.getFile(fWolframResourceName);
		}
		// Get contributors and their data
		IMResourcesContributorFactory[] contribFactories = MEETPlugin
				.getDefault().getMResourcesContributorFactories();
		// Contributors must exist before the file is read, because the visitor hands their
		// sections to them.
		fContributors = new IMResourcesContributor[contribFactories.length];
		for (int i = 0; i < fContributors.length; i++) {
			fContributors[i] = contribFactories[i].getContributor(fProject);
		}
		// The file counts only if it exists and parses without error; otherwise every field is
		// reset to empty below, and fUnknownContributionArguments stays null.
		fNoFile = true;
		if (fResourceFile.exists() && readResourceFile()) {
			fNoFile = false;
		}
		if (fNoFile) {
			fMathematicaSrcDirs = new String[0];
			fJavaDirs = new String[0];
			fIndexExcludeDirs = new String[0];
			fIndexExcludeFiles = new String[0];
			fGUIDirs = new String[0];
			fExecutionBuildCommand = null;
			fResources = new ResourcesGroup();
			fUnknownArguments = new ArrayList();
		}
		fManager = manager;
	}

	/**
	 * Returns the contributor whose getName() equals the given name, or null
	 * if none found.
	 */
	public IMResourcesContributor getContributor(String name) {
		for (int i = 0; i < fContributors.length; i++) {
			if (name.equals(fContributors[i].getName())) {
				return fContributors[i];
			}
		}
		return null;
	}

	public boolean writeResources() {
		return writeResourceFile();
	}

	/**
	 * Reads the hidden MathematicaResources files and sets up the directory
	 * information in various data structures. Returns 'true' if successful,
	 * otherwise it will display a message and return false.
	 * 
	 * @return boolean
	 */
	boolean readResourceFile() {
		Reader reader;
		try {
			reader = new InputStreamReader(fResourceFile.getContents());
		} catch (CoreException e) {
			return false;
		}
		MExprParser parser = new MExprParser();
		MExpr expr = parser.generate(reader);
		ResourcesGroup resGroup = new ResourcesGroup();
		ResourceFileVisitor visitor = new ResourceFileVisitor(resGroup,
				fContributors);
		expr.accept(visitor);
		try {
			reader.close();
		} catch (IOException e) {
			// Ignored.
		}
		// On a parse error no field is assigned, so the constructor falls back to empty defaults.
		if (visitor.getError()) {
			String projName = fProject.getName();
			MEETDialogs.errorDialogUI("An error was found reading the "
					+ fResourceFile.getName() + "file for project " + projName
					+ ".");
			return false;
		}
		fMathematicaSrcDirs = visitor.getSourceDirs();
		fJavaDirs = visitor.getJavaDirs();
		fIndexExcludeDirs = visitor.getIndexExcludeDirs();
		fIndexExcludeFiles = visitor.getIndexExcludeFiles();
		fGUIDirs = visitor.getGUIDirs();
		fExecutionBuildCommand = visitor.getExecutionBuildCommand();
		// Unknown arguments are kept as expressions so that writeResourceFile appends them again,
		// and a save does not drop entries this code does not understand.
		fUnknownArguments = visitor.getUnknownArguments();
		if (fUnknownArguments.size() != 0) {
			for (int i = 0; i < fUnknownArguments.size(); i++) {
				MEETPlugin.log(IStatus.WARNING, "Unknown argument in "
						+ fResourceFile.getName() + " "
						+ fUnknownArguments.get(i), null);
			}
		}
		fUnknownContributionArguments = visitor
				.getUnknownContributionArguments();
		fResources = resGroup;
		return true;
	}

	/**
	 * Returns MExpr for 'Directory["path"]'.
	 * 
	 * @param path
	 *            String
	 * @return MNormal
	 */
	MNormal makeDirectory(String path) {
		MNormal dir = new MNormal("Directory");
		dir.append(new MString(path));
		return dir;
	}

	/**
	 * Returns MExpr for 'File["path"]'.
	 * 
	 * @param path
	 *            String
	 * @return MNormal
	 */
	MNormal makeFile(String path) {
		MNormal file = new MNormal("File");
		file.append(new MString(path));
		return file;
	}

	/**
	 * Appends to another MNormal instance.
	 * 
	 * @param base
	 *            MNormal
	 * @param name
	 *            String
	 * @param dirs
	 *            String[]
	 */
	void addSection(MNormal base, String name, String[] dirs) {
		addSection(base, name, dirs, new String[0]);
	}

	/**
	 * Appends to another MNormal instance.
	 * 
	 * @param base
	 *            MNormal
	 * @param name
	 *            String
	 * @param dirs
	 *            String[]
	 * @param files
	 *            String[]
	 */
	void addSection(MNormal base, String name, String[] dirs, String[] files) {
		MNormal mPath = new MNormal(name);
		for (int i = 0; i < dirs.length; i++) {
			mPath.append(makeDirectory(dirs[i]));
		}
		for (int i = 0; i < files.length; i++) {
			mPath.append(makeFile(files[i]));
		}
		// A section with no directories and no files is left out of the file entirely.
		if (mPath.length() > 0) {
			base.append(mPath);
		}
	}

	public void saveResources() {
		writeResourceFile();
	}

	boolean writeResourceFile() {
		// The version counter goes up on every write attempt, including ones that fail below.
		fManager.incrementVersion();
		// Cleared before writing, so defaultResources() returns false even if the write fails.
		fNoFile = false;
		// Output order is Version, Sources, Java, GUI, resource groups, IndexExcludes,
		// ExecutionBuildCommand, contributor sections, then unknown arguments.
		MNormal root = new MNormal("Resources");
		// First append the version.
		MNormal vers = new MNormal("Version", new MInteger(Integer
				.toString(versionNumber)));
		root.append(vers);
		addSection(root, "Sources", fMathematicaSrcDirs);
		addSection(root, "Java", fJavaDirs);
		addSection(root, "GUI", fGUIDirs);
		for (int i = 0; i < fResources.length(); i++) {
			ResourceData d = fResources.getResourceData(i);
			addSection(root, d.getName(), d.getDataList());
		}
		addSection(root, "IndexExcludes", fIndexExcludeDirs, fIndexExcludeFiles);
		// A null or empty command is not written at all.
		if ((fExecutionBuildCommand != null)
				&& (fExecutionBuildCommand.length() > 0)) {
			MNormal runText = new MNormal("ExecutionBuildCommand", new MString(
					fExecutionBuildCommand));
			root.append(runText);
		}
		for (int i = 0; i < fContributors.length; i++) {
			// The map passed here is null when no file was read.
			MExpr expr = fContributors[i]
					.getExpression(fUnknownContributionArguments);
			if (expr != null) {
				root.append(expr);
			}
		}
		for (int i = 0; i < fUnknownArguments.size(); i++) {
			// Every unknown argument must be an MExpr, or this cast throws.
			MExpr expr = (MExpr) fUnknownArguments.get(i);
			root.append(expr);
		}
		ToStringBufferVisitor visitor = new ToStringBufferVisitor();
		root.accept(visitor);
		StringBuffer buffer = visitor.getStringBuffer();
		// Encoded with the platform default charset, the same one the InputStreamReader in
		// readResourceFile decodes with.
		byte[] bytes = buffer.toString().getBytes();
		InputStream stm = new ByteArrayInputStream(bytes);
		try {
			if (fResourceFile.exists()) {
				fResourceFile.setContents(stm, IFile.FORCE, null);
			} else {
				fResourceFile.create(stm, IFile.FORCE, null);
			}
			stm.close();
		} catch (CoreException coreEx) {
			MEETDialogs.errorDialogUI("An error was found writing the "
					+ fResourceFile.getName() + " file.");
			return false;
		} catch (IOException ioEx) {
			MEETDialogs.errorDialogUI("An error was found writing the  "
					+ fResourceFile.getName() + "file.");
			return false;
		}
		return true;
	}

	/**
	 * Returns an array of the top level Mathematica source folder strings.
	 */
	public String[] getMathematicaSourceDirs() {
		return fMathematicaSrcDirs;
	}

	/**
	 * Returns an array of the Java folders strings.
	 */
	public String[] getJavaDirs() {
		return fJavaDirs;
	}

	/**
	 * Returns an array of the GUI folders strings.
	 */
	public String[] getGUIDirs() {
		return fGUIDirs;
	}

	/**
	 * Returns an array of the Resource directories for the given resource.
	 * 
	 * @param name
	 *            String
	 * @return String[]
	 */

	public String[] getResourceDirs(String name) {
		return fResources.getResourceDataArray(name);
	}

	/**
	 * Returns an array of the index exclusion directories.
	 * 
	 * @return String[]
	 */
	public String[] getIndexExcludeDirs() {
		return fIndexExcludeDirs;
	}

	/**
	 * Returns an array of the index exclusion files.
	 * 
	 * @return String[]
	 */
	public String[] getIndexExcludeFiles() {
		return fIndexExcludeFiles;
	}

	public boolean setPathResources(String newMSrcPaths[], String[] newJavaDirs,
			String[] newIndexExcludeDirs, String[] newIndexExcludeFiles,
			String[] newGUIDirs, ResourcesGroup newResources) {
		// Arrays.equals is order-sensitive, so the same directories in a new order still count as
		// a change and cause a write.
		if (Arrays.equals(fMathematicaSrcDirs, newMSrcPaths)
				&& Arrays.equals(fJavaDirs, newJavaDirs)
				&& Arrays.equals(fIndexExcludeDirs, newIndexExcludeDirs)
				&& Arrays.equals(fIndexExcludeFiles, newIndexExcludeFiles)
				&& Arrays.equals(fGUIDirs, newGUIDirs)
				&& fResources.equals(newResources)) {
			return true;
		}
		// Test to see if we don't need a resource file. If not, don't write one.
		if (newMSrcPaths.length == 1 && !fResourceFile.exists()
				&& newJavaDirs.length == 0 && newIndexExcludeDirs.length == 0
				&& newIndexExcludeFiles.length == 0
				&& newGUIDirs.length == 0 &&  newResources.zeroLength() ) {
			String name = newMSrcPaths[0];

			if (name.equals(ResourceTools.getPathName(fProject))) {
				return true;
			}
		}
		// The caller's arrays are stored as given, not copied.
		fMathematicaSrcDirs = newMSrcPaths;
		fJavaDirs = newJavaDirs;
		fGUIDirs = newGUIDirs;
		fIndexExcludeDirs = newIndexExcludeDirs;
		fIndexExcludeFiles = newIndexExcludeFiles;
		fResources = newResources;
		return writeResourceFile();
	}

	/**
	 * Paths that do not resolve to a resource are dropped, so the result can be shorter than the
	 * input.
	 */
	IResource[] getResources(String[] paths) {
		LinkedList list = new LinkedList();
		for (int i = 0; i < paths.length; i++) {
			IPath path = new Path(paths[i]);
			IResource res = ResourceTools.pathToResource(fProject, path);
			if (res != null) {
				list.add(res);
			}
		}
		return (IResource[]) list.toArray(new IResource[list.size()]);
	}

	/**
	 * Returns an array of the top level Mathematica sources. If they aren't
	 * setup, returns the overloaded version. If they don't exist, returns the
	 * project folder.
	 */
	public IResource[] getMathematicaSourceFolders() {
		return getMathematicaSourceFolders(true);
	}

	/**
	 * Lookup order: the configured directories, then folders from the resource locator when
	 * getOverload is set, then the project itself. If configured directories exist but none
	 * resolve, the result is an empty array.
	 */
	public IResource[] getMathematicaSourceFolders(boolean getOverload) {
		if (fMathematicaSrcDirs.length > 0) {
			return getResources(fMathematicaSrcDirs);
		} else if (getOverload) {
			ResourceLocatorManager manager = MEETPlugin.getDefault()
					.getResourceLocatorManager();
			IResource[] res = manager.getResources(fProject,
					"com.fenvetra.eclipse.source.folders.resource");
			if (res != null) {
				return res;
			}
		}
		return new IResource[] { fProject };
	}

	/**
	 * Returns an array of Java folder Resources.
	 */
	public IResource[] getJavaFolders() {
		return getResources(fJavaDirs);
	}

	/**
	 * Returns an array of the GUI folder Resources.
	 */
	public IResource[] getGUIFolders() {
		return getResources(fGUIDirs);
	}

	/**
	 * Returns an array of the resources specified by the given string.
	 */
	public IResource[] getResourceFolders(String name) {
		return getResources(fResources.getResourceDataArray(name));
	}

	/**
	 * Returns an array of index exclude resources.
	 */
	public IResource[] getBaseExcludeResource() {
		if (fIndexExcludeDirs.length + fIndexExcludeFiles.length == 0) {
			return new IResource[0];
		}
		// Directories come first, then files, in one array.
		String[] newPath = new String[fIndexExcludeDirs.length
				+ fIndexExcludeFiles.length];
		for (int i = 0; i < fIndexExcludeDirs.length; i++) {
			newPath[i] = fIndexExcludeDirs[i];
		}
		for (int i = 0; i < fIndexExcludeFiles.length; i++) {
			newPath[i + fIndexExcludeDirs.length] = fIndexExcludeFiles[i];
		}
		return getResources(newPath);
	}

	/**
	 * Returns the execution build string.
	 */
	public String getExecutionBuildCommand() {
		return fExecutionBuildCommand;
	}

	public boolean setRunResources(String runText) {
		fExecutionBuildCommand = runText;
		return writeResourceFile();
	}

	public void addJavaDirs(List dirs) {
		Iterator iter = dirs.iterator();
		while (iter.hasNext()) {
			fJavaDirs = (String[]) ArrayUtilities.addToArray(fJavaDirs,
					(String) iter.next());
		}
		// The file is written once, after all directories are added.
		writeResourceFile();
	}

	/**
	 * Adding a directory that is already listed returns without writing. When the list was empty,
	 * "~" is added after the new entry: [] plus "src" gives ["src", "~"], while ["a"] plus "b"
	 * gives ["a", "b"].
	 */
	public void addMathematicaDir(String dir) {
		int len = fMathematicaSrcDirs.length;
		boolean addRoot = (len == 0);
		String[] newDirs = new String[len + 1 + (addRoot ? 1 : 0)];
		for (int i = 0; i < len; i++) {
			newDirs[i] = fMathematicaSrcDirs[i];
			if (fMathematicaSrcDirs[i].equals(dir)) {
				return;
			}
		}
		newDirs[len] = dir;
		if (addRoot) {
			newDirs[len + 1] = "~";
		}
		fMathematicaSrcDirs = newDirs;
		writeResourceFile();
	}

	public void setMathematicaDirs(List dirs) {
		// Replaces the whole list; every element must be a String.
		fMathematicaSrcDirs = new String[dirs.size()];
		for (int i = 0; i < dirs.size(); i++) {
			fMathematicaSrcDirs[i] = (String) dirs.get(i);
		}
		writeResourceFile();
	}

	/**
	 * True only while the values are defaults from a missing or unreadable file and nothing has
	 * been written since.
	 */
	public boolean defaultResources() {
		return fNoFile;
	}
}
