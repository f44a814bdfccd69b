/*
 * Lists the files under one source folder for display. Given a JavaSourceHolder, getChildren looks
 * up the folder's path in the workspace, and getMembers walks it depth first, collecting each
 * file's full workspace path as a String rather than a resource. An ArrayList input is returned as
 * is, and anything else gives no entries.
 */
package com.fenvetra.eclipse.jlink.wizards.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class JLinkSourceFileContentProvider extends WorkbenchContentProvider {

    
    public Object[] getChildren(Object o) {
        if (o instanceof JavaSourceHolder) {
            IClasspathEntry entry = ((JavaSourceHolder) o).getEntry();
            IPath path = entry.getPath();
            List result = new ArrayList();
            IWorkspaceRoot wRoot = ResourcesPlugin.getWorkspace().getRoot();
            // findMember returns null for a path not in the workspace; getMembers then adds
            // nothing, since null is neither a file nor a container.
            IResource base = wRoot.findMember(path,false);
            getMembers(result,base);
            return result.toArray();

        } else if (o instanceof ArrayList) {
            return ((ArrayList) o).toArray();
        } else {
            return new Object[0];
        }
    }
    
    void getMembers(List result, IResource entry) {
        if (entry instanceof IFile) {
            result.add(entry.getFullPath().toString());
            return;
        } else if (entry instanceof IContainer) {
            try {
                // If listing a container fails, its trace is printed and the walk goes on with its
                // siblings, keeping the paths already collected.
                IResource[] mems = ((IContainer) entry).members();
                for (int i = 0; i < mems.length; i++) {
                    getMembers(result,mems[i]);
                }
                return;
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

    }

}
