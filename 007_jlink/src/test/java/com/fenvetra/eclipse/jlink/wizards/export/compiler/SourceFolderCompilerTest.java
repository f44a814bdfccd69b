/*
 * Checks the export's compile step for a source folder. buildProject runs a full build of the
 * project, then reads the markers of its source folder. It throws a CompileException when their
 * severity is an error, and returns a result naming the project when it is only a warning.
 * Workspace root, project, classpath entry, folder and marker are all proxies built from pairs of
 * names and answers.
 */
package com.fenvetra.eclipse.jlink.wizards.export.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.eclipse.jlink.wizards.export.JavaSourceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.junit.jupiter.api.Test;

/**
 * The step of the J/Link export that compiles the checked source folder before its classes go into
 * the jar: the project is fully built, and a Java error in the folder stops the export. The
 * project, its source folder and the folder's markers are minimal fakes; writing the jar needs the
 * running workbench.
 */
class SourceFolderCompilerTest {

	/**
	 * Collects the kind argument of each build call, in call order.
	 */
	List builds = new ArrayList();

	/**
	 * answers alternates method names and their return values; a method not listed returns null.
	 */
	Object fake(Class type, final Object... answers) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				switch (method.getName()) {
				// Identity hashCode and equals let the proxies serve as HashMap keys, as the
				// project does in fProjectMap.
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "build":
					builds.add(args[0]);
					return null;
				}
				List list = Arrays.asList(answers);
				int i = list.indexOf(method.getName());
				// The value is the element after the method's name, for example getName then P.
				return i < 0 ? null : list.get(i + 1);
			}
		});
	}

	SourceFolderCompiler compilerFor(int severity) {
		IProject project = (IProject) fake(IProject.class, "getName", "P", "getType", IResource.PROJECT, "getFullPath",
				new Path("/P"));
		IClasspathEntry src = (IClasspathEntry) fake(IClasspathEntry.class, "getPath", new Path("/P/src"));
		// The marker answers every getAttribute call with the given severity, whatever attribute
		// is asked for.
		IMarker marker = (IMarker) fake(IMarker.class, "getAttribute", severity);
		IFolder folder = (IFolder) fake(IFolder.class, "findMarkers", new IMarker[] { marker });
		SourceFolderCompiler compiler = new SourceFolderCompiler(new JavaSourceHolder[] { new JavaSourceHolder(project, src) });
		// The workspace root returns the folder for any member asked for, and the project map ties
		// the project to its one source entry, /P/src.
		compiler.fWorkRoot = (IWorkspaceRoot) fake(IWorkspaceRoot.class, "findMember", folder);
		compiler.fProjectMap = new HashMap();
		compiler.fProjectMap.put(project, Arrays.asList(src));
		return compiler;
	}

	@Test
	void aJavaErrorInTheSourceFolderStopsTheExportAfterAFullBuild() {
		SourceFolderCompiler compiler = compilerFor(IMarker.SEVERITY_ERROR);
		IProject project = (IProject) compiler.fProjectMap.keySet().iterator().next();

		CompileException e = assertThrows(CompileException.class, () -> compiler.buildProject(project));
		assertEquals("Project P has Java build errors.", e.getText());
		// Exactly one build, a full one, happens before the error is raised.
		assertEquals(Arrays.asList(IncrementalProjectBuilder.FULL_BUILD), builds);
	}

	@Test
	void warningsLeaveTheProjectToBeExported() throws Exception {
		SourceFolderCompiler compiler = compilerFor(IMarker.SEVERITY_WARNING);
		IProject project = (IProject) compiler.fProjectMap.keySet().iterator().next();

		assertEquals(project, compiler.buildProject(project).getProject());
	}
}
