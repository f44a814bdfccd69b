package com.fenvetra.eclipse.jlink.wizards.export;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Interim object for java source folders so we can
 * remember the project.
 * 
 * 
 *
 */
public class JavaSourceHolder {
    
    /**
     * The owning project is kept because the classpath entry alone is only a path.
     */
    IProject fProject;
    IClasspathEntry fEntry;
    
    /**
     * Both values are stored as given, with no null check.
     */
    public JavaSourceHolder(IProject project, IClasspathEntry entry) {
        fProject = project;
        fEntry = entry;
    }

    public IProject getProject() {
        return fProject;
    }
    public IClasspathEntry getEntry() {
        return fEntry;
    }

}
