/*
 * Gathers a paclet's files into two parallel lists, one of workspace files and one of archive
 * entry names, then writes them as a zip in the project's build folder. buildPaclet drives the
 * whole run: it empties the lists, passes itself to the model as IBuildTools, walks the paclet's
 * top folder, and calls writeArchive.
 */
package com.fenvetra.eclipse.paclet.develop.create;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.utilities.PacletMessages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Makes the paclet archive &lt;Name&gt;-&lt;Version&gt;.paclet, a zip file, in the project's
 * build folder. It holds PacletInfo.m and everything in the paclet's folder (the project when the
 * paclet has no folder of its own), except the build folder and resources whose name starts with
 * a dot.
 */
public class PacletBuilder implements IBuildTools {

	static final String fTitle = "Create Paclet";

	PacletModel fModel;
	/** the files collected, and at the same index their paths in the archive */
	List fFiles;
	List fPaths;

	public PacletBuilder(PacletModel model) {
		fModel = model;
	}

	/**
	 * Must run before collectPaths or writeArchive, because it creates the lists they fill; each
	 * call starts them empty, so nothing from an earlier build remains.
	 */
	public void buildPaclet() {
		IProject proj = fModel.getEnvironment().getProject();
		fFiles = new ArrayList();
		fPaths = new ArrayList();
		try {
			// The model gets this builder before the folder walk, so any entries it adds come
			// first in the archive.
			fModel.buildModel(this);
			IContainer top = getPacletContainer(proj);
			if (top.exists()) {
				IResource[] members = top.members();
				for (int i = 0; i < members.length; i++) {
					// Skips the paclet file and, only when the paclet is the whole project, the
					// build folder, so an earlier archive is not packed into the new one.
					if (!members[i].equals(fModel.getPacletFile()) && !(top == proj && members[i].getName().equals("build"))) {
						collectPaths(members[i], new Path(""));
					}
				}
			}
			IFolder build = proj.getFolder("build");
			if (!build.exists()) {
				build.create(true, true, null);
			}
			IFile archive = build.getFile(fModel.getFullName() + ".paclet");
			writeArchive(archive);
			// The zip is written through java.io, outside the workspace, so the folder is
			// refreshed for Eclipse to see it.
			build.refreshLocal(IResource.DEPTH_ONE, null);
			MEETDialogs.infoDialog(fTitle, "The paclet has been written to " + archive.getFullPath() + ".");
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot create the paclet", e);
			PacletMessages.errorDialog(fTitle, "The paclet cannot be created: " + e.getMessage());
		} catch (IOException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot create the paclet", e);
			PacletMessages.errorDialog(fTitle, "The paclet cannot be created: " + e.getMessage());
		}
	}

	IContainer getPacletContainer(IProject proj) {
		String top = fModel.getEnvironment().getPacletTop();
		// An empty, null or "." top means the project itself; otherwise it is a path below the
		// project, e.g. "MyPaclet" gives the folder MyPaclet.
		if (top == null || top.length() == 0 || top.equals(".")) {
			return proj;
		}
		return proj.getFolder(new Path(top));
	}

	public void collectPaths(IResource resource, IPath destination) throws CoreException {
		// A dot-named folder is dropped with everything below it.
		if (resource.getName().startsWith(".")) {
			return;
		}
		if (resource instanceof IContainer) {
			IResource[] members = ((IContainer) resource).members();
			for (int i = 0; i < members.length; i++) {
				// Each level appends the container's own name, e.g. folder Kernel holding init.m
				// under destination "" gives the entry Kernel/init.m.
				collectPaths(members[i], destination.append(resource.getName()));
			}
		} else if (resource instanceof IFile) {
			fFiles.add(resource);
			fPaths.add(destination.append(resource.getName()).toString());
		}
	}

	void writeArchive(IFile archive) throws IOException, CoreException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive.getLocation().toFile()));
		try {
			for (int i = 0; i < fFiles.size(); i++) {
				// Two equal entry names make putNextEntry throw a ZipException, an IOException
				// that buildPaclet reports.
				out.putNextEntry(new ZipEntry((String) fPaths.get(i)));
				InputStream in = ((IFile) fFiles.get(i)).getContents();
				try {
					in.transferTo(out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}
}
