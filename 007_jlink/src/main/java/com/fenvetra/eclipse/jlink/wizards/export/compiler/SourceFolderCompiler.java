/*
 * Builds the Java projects behind a set of selected source folders and packs those folders into
 * one jar. compileToJar groups each holder's classpath entry under its project in fProjectMap. It
 * runs a full build of every project through buildProject, which rejects a project whose selected
 * folders carry error markers. It then hands all built projects to writeJar, which picks the
 * matching source package fragment roots and runs the JDT jar export. fWorkRoot and fProjectMap
 * are set only by compileToJar, so the other methods expect it to have run first; failures surface
 * as CompileException.
 */
package com.fenvetra.eclipse.jlink.wizards.export.compiler;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.jlink.wizards.export.JavaSourceHolder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.jarpackager.IJarExportRunnable;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class SourceFolderCompiler {
	/**
	 * Input selections; each holder supplies a project and one of that project's classpath
	 * entries.
	 */
	JavaSourceHolder[] fHolders;
	
	/**
	 * Maps each IProject to a List of its distinct selected IClasspathEntry objects; read by
	 * getPathSet and buildProject.
	 */
	Map fProjectMap;
	
	IWorkspaceRoot fWorkRoot;
	
	public SourceFolderCompiler(JavaSourceHolder[] holders) {
		fHolders = holders;
	}
	
	public IResource compileToJar(Shell shell) throws CompileException {
		fWorkRoot = ResourcesPlugin.getWorkspace().getRoot();
		
		// A fresh map on each call, so entries from an earlier selection are not carried over.
		fProjectMap = new HashMap( );
		for (int i = 0; i < fHolders.length; i++) {
			IProject proj = fHolders[i].getProject( );
			IClasspathEntry entry = fHolders[i].getEntry( );
			List list = (List)fProjectMap.get(proj);
			if (list == null) {
				list = new ArrayList( );
				fProjectMap.put(proj, list);
			}
			// Entries equal to one already listed are dropped, so each folder is checked and
			// exported once per project.
			if (!list.contains(entry)) list.add(entry);
		}
		
		// Build all the projects.
		List jProjList = new ArrayList( );
		try {
			// HashMap key order is unspecified, so which project ends up first in jProjList is not
			// tied to the order of the holders.
			Iterator projIter = fProjectMap.keySet().iterator( );
			while (projIter.hasNext( )) {
				IProject proj = (IProject)projIter.next( );
				IJavaProject jProj = buildProject(proj);
				if (jProj == null) {
					MEETPlugin.log(Status.ERROR, "Error compiling project", null);
					throw new CompileException("Error compiling " + proj.getName( ) + ". Cannot find output directory.");
				}
				jProjList.add(jProj);
			}
			
			// Write the jar into the output directory of the first project.
			
			if (jProjList.size( ) == 0) return null;
			
			// The jar goes into the first project's output folder; if that is not an existing
			// workspace folder or project the export fails with no message.
			IJavaProject jProj = (IJavaProject)jProjList.get(0);
			// The output location is a workspace-relative path, for example /proj/bin, resolved to
			// a resource through the workspace root.
			IPath path = jProj.getOutputLocation( );
			IResource jarFolder = pathToResource(path);
			if (!(jarFolder instanceof IContainer)) throw new CompileException( );
			// The timestamped name from getJarName places the jar beside the class files already
			// in that output folder.
			IFile jarFile = ((IContainer)jarFolder).getFile(new Path(getJarName( )));
			writeJar(shell, jarFile.getLocation( ), jProjList);
			return jarFile;
			
		} catch (JavaModelException e) {
			// Covers model failures both from building and from reading the output location.
			MEETPlugin.log(Status.ERROR, e.getMessage( ), e);
			throw new CompileException(e.getMessage( ));
		}
	}
	
	/**
	 * Collects, across all built projects, the package fragment roots whose path matches a
	 * selected entry and exports them to location. Only K_SOURCE roots pass, so a selected entry
	 * that resolves to a library or binary root is not packed.
	 */
	void writeJar(Shell shell, IPath location, List jprojList) throws CompileException, JavaModelException {
		List elemList = new ArrayList( );
		Iterator iter = jprojList.iterator( );
		while (iter.hasNext( )) {
			IJavaProject jproj = (IJavaProject)iter.next( );
			Set pathSet = getPathSet(jproj);
			IPackageFragmentRoot[] roots = jproj.getPackageFragmentRoots( );
			for (int i = 0; i < roots.length; i++) {
				int type = roots[i].getKind( );
				IPath path = roots[i].getPath( );
				if (type == IPackageFragmentRoot.K_SOURCE && pathSet.contains(path)) {
					elemList.add(roots[i]);
				}
			}
		}
		
		Object[] elems = elemList.toArray( );
		
		// Only the jar location and the elements are set here; every other export option keeps the
		// JarPackageData default.
		JarPackageData description= new JarPackageData( );
		description.setJarLocation(location);
		
		description.setElements(elems);
		
		// This creates the actual runnable that creates the jar file
		IJarExportRunnable runnable = description.createJarExportRunnable(shell);
		
		try {
			// Runs the export forked and cancelable; a cancel arrives as InterruptedException and
			// an export failure as InvocationTargetException, and both become CompileException.
			new ProgressMonitorDialog(shell).run(true, true, runnable);
		} catch(InvocationTargetException e){
			MEETPlugin.log(Status.ERROR, e.getMessage( ), e);
			throw new CompileException(e.getMessage( ));
		} catch(InterruptedException e){
			MEETPlugin.log(Status.ERROR, e.getMessage( ), e);
			throw new CompileException(e.getMessage( ));
		}
	}
	
	/**
	 * Paths of the selected entries for the project behind jproj; compileToJar has put every
	 * project it built into fProjectMap.
	 */
	Set getPathSet(IJavaProject jproj) {
		List srcFolders = (List)fProjectMap.get(jproj.getProject( ));
		Set res = new HashSet( );
		Iterator iter = srcFolders.iterator( );
		while (iter.hasNext( )) {
			IClasspathEntry ent = (IClasspathEntry)iter.next( );
			res.add(ent.getPath( ));
		}
		return res;
	}
	
	/**
	 * Depth-first, adds every file below entry to result; resources that are neither files nor
	 * containers are left out.
	 */
	void getMembers(List result, IResource entry) throws CompileException {
		if (entry instanceof IFile) {
			result.add(entry);
			return;
		}
		if (entry instanceof IContainer) {
			try {
				IResource[] mems = ((IContainer)entry).members( );
				for (int i = 0; i < mems.length; i++) {
					getMembers(result, mems[i]);
				}
				return;
			} catch (CoreException e) {
				MEETPlugin.log(Status.ERROR, e.getMessage( ), e);
				throw new CompileException(e.getMessage( ));
			}
		}
	}
	
	/**
	 * Runs a full build with a NullProgressMonitor, so nothing is reported, and then fails if any
	 * selected folder of the project has Java errors.
	 */
	IJavaProject buildProject(IProject proj) throws JavaModelException, CompileException {
		IJavaProject jProj = JavaCore.create(proj);
		
		if (jProj == null) {
			MEETPlugin.log(Status.ERROR, "Cannot create Java Project", null);
			throw new CompileException("Cannot create Java Project.");
		}
		List checkedSourceEntrys = (List)fProjectMap.get(proj);
		try {
			IProgressMonitor monitor= new NullProgressMonitor();
			// Compile the project
			proj.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
			
			// Check for Java build errors in the source entries
			Iterator iter = checkedSourceEntrys.iterator( );
			while (iter.hasNext( )) {
				IClasspathEntry entry = (IClasspathEntry)iter.next( );
				if (hasJavaErrors(entry)) {
					// The first folder with an error stops the check; later folders of the project
					// are not examined.
					throw new CompileException("Project " + proj.getName( ) + " has Java build errors.");
				}
			}
			return jProj;
		} catch (CoreException e) {
			MEETPlugin.log(Status.ERROR, e.getMessage( ), e);
			throw new CompileException(e.getMessage( ));
		}
	}
	
	/**
	 * A source path that is not an existing folder or project counts as an error, which blocks the export.
	 */
	boolean hasJavaErrors(IClasspathEntry entry) throws CoreException {
		IResource folder = pathToResource(entry.getPath( ));
		if (!(folder instanceof IContainer)) return true;
		// Looks at the folder and every resource below it for Java problem markers.
		IMarker[] markers = folder.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		if (markers.length > 0) {
			for (int i = 0; i < markers.length; i++) {
				// A marker with no severity attribute counts as an error, so it also blocks the
				// export; warnings and infos pass.
				int severity = markers[i].getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				if (severity >= IMarker.SEVERITY_ERROR) return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	IResource pathToResource(IPath path) {
		// Returns null when nothing exists at path; passing false leaves phantom resources out.
		return fWorkRoot.findMember(path, false);
	}
	
	String getJarName( ) {
		GregorianCalendar cal = new GregorianCalendar( );
		int sec = cal.get(Calendar.SECOND);
		int milli = cal.get(Calendar.MILLISECOND);
		// For example, at 12 seconds and 345 milliseconds past the minute the result is
		// JLinkClasses_12_345.jar.
		return "JLinkClasses_" + sec + "_" + milli + ".jar";
	}
}
