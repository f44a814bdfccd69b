package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.natures.SimpleMathematicaNature;

import java.util.Hashtable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Singleton to manage access to the per-project Mathematica resources from
 * any point in the plugin. This manages the Mathematica source directories,
 * execution build command, resource directories, index excludes, etc...
 * 
 * @see com.fenvetra.eclipse.MEET.natures.SimpleMathematicaNature
 * @see com.fenvetra.eclipse.MEET.properties.MathematicaResources
 * @see com.fenvetra.eclipse.MEET.properties.MathematicaResourcesGroup
 */
public class MathematicaResourcesManager implements IResourceChangeListener {
	/**
	 * Created lazily without synchronization, so concurrent first calls could each build a manager
	 * and register a listener.
	 */
	private static MathematicaResourcesManager manager = null;

	/**
	 * Maps each IProject to its single cached MathematicaResources.
	 */
	private Hashtable resourceTable;

	// Incremented whenever a resource file is written.
	int fIncrement = 0;

	private MathematicaResourcesManager() {
		resourceTable = new Hashtable();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The listener stays registered for as long as the workspace runs; it is the only thing
		// that evicts cache entries.
		workspace.addResourceChangeListener(this);
	}

	public static MathematicaResourcesManager getManager() {
		if (manager == null) {
			manager = new MathematicaResourcesManager();
		}
		return manager;
	}

	public MathematicaResourcesGroup getMathematicaResourcesGroup(
			IProject project) {
		// A new group on every call, so it reflects the project's references at the time of the
		// call.
		return new MathematicaResourcesGroup(project, this);
	}

	public MathematicaResources getMathematicaResources(IProject project) {
		MathematicaResources res = null;
		// Construction, which reads the file and may show an error dialog, runs inside the lock,
		// so each project gets exactly one cached instance.
		synchronized (this) {
			res = (MathematicaResources) resourceTable.get(project);
			if (res == null) {
				res = new MathematicaResources(project, this);
				resourceTable.put(project, res);
			}
		}
		return res;
	}

	void incrementVersion() {
		// Not synchronized; callers compare values from getFileIncrement to detect that some
		// resource file was rewritten.
		fIncrement++;
	}

	/**
	 * Returns the path of the file relative to the first Mathematica source
	 * folder of its project that contains it, or null if none does.
	 * 
	 * @param file
	 *            IResource
	 * @return String
	 */
	public String getRelativePath(IResource file) {
		MathematicaResources mResFile = getMathematicaResources(file
				.getProject());
		// Includes the fallbacks, so a project without source folders resolves paths against the
		// project folder. Example: source folder /P/src (2 segments) and file /P/src/a/b.m give
		// "a/b.m".
		IResource[] resources = mResFile.getMathematicaSourceFolders();
		for (int i = 0; i < resources.length; i++) {
			// Remove the first segments of file that correspond to the position
			// in the resource.
			IPath filePath = file.getFullPath();
			IPath resPath = resources[i].getFullPath();
			int resPathLen = resPath.segmentCount();
			IPath filePathTest = filePath.uptoSegment(resPathLen);
			if (resPath.equals(filePathTest)) {
				return filePath.removeFirstSegments(resPathLen).toString();
			}
		}
		return null;
	}

	/**
	 * How many times a resource file has been written.
	 * 
	 * @return int
	 */
	public static int getFileIncrement() {
		MathematicaResourcesManager manager = MathematicaResourcesManager
				.getManager();
		return manager.fIncrement;
	}

	/**
	 * Sets a project property to / from having the simple mathematica project
	 * builder setup.
	 * 
	 * @param addQ
	 *            boolean
	 * @param proj
	 *            IProject
	 * @throws CoreException
	 */
	public static void setBuilderForProject(boolean addQ, IProject proj)
			throws CoreException {
		IProjectDescription desc = proj.getDescription();
		// The description is written back only when the helper reports a change.
		if (SimpleMathematicaNature.addBuilderToProjectDescription(desc, addQ)) {
			proj.setDescription(desc, null);
		}
	}

	public static void setMathematicaNatureForProject(boolean addQ,
			IProject proj) throws CoreException {
		IProjectDescription desc = proj.getDescription();
		SimpleMathematicaNature.addMeetNatureToProjectDescription(desc, addQ);
		proj.setDescription(desc, null);
	}

	public MResourcesSearcher getMResourcesSearcher(IProject proj,
			boolean addRefs) {
		return new MResourcesSearcher(this, proj, addRefs);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		int type = event.getType();

		// Only project deletion evicts an entry. Evicting it means a project recreated under the
		// same name is read fresh instead of reusing stale settings.
		if ((type & IResourceChangeEvent.PRE_DELETE) == 0) {
			// Only handle projects being deleted.
			return;
		}
		Object obj = event.getResource();
		if (obj instanceof IProject) {
			synchronized (this) {
				resourceTable.remove(obj);
			}
		}
	}
}
