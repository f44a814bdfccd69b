/*
 * Turns a list of workspace projects into the source folders a user can pick from. getChildren
 * walks the list and skips any element that is not an IProject. addSourceFolders then appends one
 * JavaSourceHolder for each source classpath entry of each project, so the results follow the
 * order of the input list and of each raw classpath. Any other input gives an empty array.
 */
package com.fenvetra.eclipse.jlink.wizards.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * 
 * This content provider takes a list of projects and makes them into
 * source file folders for the user to choose from.
 * 
 * 
 */
public class JLinkContentProvider extends WorkbenchContentProvider {

    
    public Object[] getChildren(Object o) {
        if (o instanceof List) {
            List projList = (List) o;
            Iterator iter = projList.iterator();
            List results = new ArrayList();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (!(obj instanceof IProject))
                    continue;
                IProject proj = (IProject) obj;
                addSourceFolders(results,proj);
            }
            
            return results.toArray();
            
        } else if (o instanceof ArrayList) {
            return ((ArrayList) o).toArray();
        } else {
            return new Object[0];
        }
    }
    
    void addSourceFolders(List results, IProject proj) {
        IJavaProject jProj = JavaCore.create(proj);
        if (jProj == null)
            return;
        try {
            // Raw entries are read, so only source folders declared on the project itself appear.
            // If reading fails, the trace is printed, this project adds nothing, and the caller
            // goes on to the next project.
            IClasspathEntry[] cpEntry = jProj.getRawClasspath();
            for (int i = 0; i < cpEntry.length; i++) {
                int kind = cpEntry[i].getEntryKind();
                if (kind == IClasspathEntry.CPE_SOURCE) {
                    results.add(new JavaSourceHolder(proj,cpEntry[i]));
                }
            }

        } catch (JavaModelException e) {
            e.printStackTrace();
        }
    }

    
    

}
