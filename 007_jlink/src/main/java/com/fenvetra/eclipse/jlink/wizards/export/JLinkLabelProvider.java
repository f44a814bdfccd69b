package com.fenvetra.eclipse.jlink.wizards.export;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jface.viewers.LabelProvider;

public class JLinkLabelProvider extends LabelProvider {

    /**
     * Assumes the entry path is workspace-absolute, so segment 0 is the project name.
     */
    public String getText(Object obj) {
        if (!(obj instanceof JavaSourceHolder)) {
            return super.getText(obj);
        }
        
        // Return the relative path to the java file.  We 
        // know that the first segment of the path is the project name
        // so return that, then double colon, then the rest.

        IClasspathEntry entry = ((JavaSourceHolder) obj).getEntry();
        
        IPath path = entry.getPath();
        String proj = path.segment(0);
        // For a path /MyProj/src/main this yields "MyProj::src/main".
        String rest = (path.removeFirstSegments(1)).toString();
        return proj + "::" + rest;
        
        
    }

    
    
}
