/*
 * Creates proxy IFile and IFolder resources whose calls are answered from a java.io.File, so the
 * file model can list, visit and create real files. Children returned by members, getFile and
 * getFolder are wrapped the same way. Every unhandled method throws UnsupportedOperationException
 * with its name.
 */
package com.fenvetra.eclipse.monline.filemodel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.Path;

/**
 * Minimal workspace resources over plain files, with only the calls the file model makes on them
 * (the workspace needs a running platform).
 */
class LocalResources {

	static IFolder folder(File dir) {
		return (IFolder) resource(IFolder.class, dir, null);
	}

	/**
	 * A resource with the given path relative to its project.
	 */
	static IResource inProject(String projectRelativePath) {
		// The File is relative to the working directory, so "src/a.m" gives name "a.m", an
		// absolute location, and project-relative path "src/a.m".
		return resource(IFile.class, new File(projectRelativePath), projectRelativePath);
	}

	/**
	 * The proxy implements only type, which is why folder can cast to IFolder.
	 */
	private static IResource resource(final Class type, final File file, final String projectRelativePath) {
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("getName"))
					return file.getName();
				// Both calls give the absolute file path.
				if (name.equals("getLocation") || name.equals("getFullPath"))
					return new Path(file.getAbsolutePath());
				if (name.equals("getProjectRelativePath"))
					return new Path(projectRelativePath);
				if (name.equals("exists"))
					return file.exists();
				// listFiles is null for a missing folder or a plain file, so members needs an
				// existing directory. Children have no project-relative path.
				if (name.equals("members")) {
					File[] files = file.listFiles();
					IResource[] members = new IResource[files.length];
					for (int i = 0; i < files.length; i++)
						members[i] = resource(files[i].isDirectory() ? IFolder.class : IFile.class, files[i], null);
					return members;
				}
				// Only this resource is visited; children are not.
				if (name.equals("accept") && args.length == 1 && args[0] instanceof IResourceVisitor) {
					((IResourceVisitor) args[0]).visit((IResource) self);
					return null;
				}
				if (name.equals("getFile") && args[0] instanceof String)
					return resource(IFile.class, new File(file, (String) args[0]), null);
				if (name.equals("getFolder") && args[0] instanceof String)
					return resource(IFolder.class, new File(file, (String) args[0]), null);
				// Files.copy without REPLACE_EXISTING fails if the file already exists.
				if (name.equals("create") && args[0] instanceof InputStream) {
					Files.copy((InputStream) args[0], file.toPath());
					return null;
				}
				if (name.equals("toString"))
					return file.getPath();
				// hashCode and equals use identity, so two proxies for one file are unequal.
				if (name.equals("hashCode"))
					return System.identityHashCode(self);
				if (name.equals("equals"))
					return self == args[0];
				throw new UnsupportedOperationException(name);
			}
		};
		return (IResource) Proxy.newProxyInstance(LocalResources.class.getClassLoader(), new Class[] { type }, handler);
	}
}
