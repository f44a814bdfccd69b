package com.fenvetra.eclipse.jlink.exts;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.jlink.JLinkPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

/**
 * CPVariableInitializer
 * Initializes the JLINK_JAR and WORKBENCH_JLINKTOOLS_JAR classpath variables with the paths of the jars
 * bundled in their plugins. Unknown variables, or ones that cannot be resolved, are removed.
 */
public class CPVariableInitializer extends ClasspathVariableInitializer{

	public void initialize(String variable)
	{
		if (! setClasspathVariable(variable))
        {
			// Any variable this initializer cannot set is removed, so a stale path from an earlier
			// session never stays in the classpath.
			JavaCore.removeClasspathVariable(variable, null);
        }
	}

    /**
     * Sets the variable within a try-catch block; any failure is reported as false.
     * @param variable
     * @return true if this var was set with a valid path.
     */
	boolean setClasspathVariable(String variable)
	{
		try
	    {
			String fullpath = null;
			// Only these two names are recognised; any other variable returns false and is removed
			// by initialize.
			if ("JLINK_JAR".equals(variable))
			{
			    fullpath = getLibraryFullPath(MEETPlugin.getDefault(), "/lib/JLink.jar");
			}
			else if ("WORKBENCH_JLINKTOOLS_JAR".equals(variable))
			{
			    fullpath = getLibraryFullPath(JLinkPlugin.getDefault(), "/lib/workbenchjlink.jar");
			}
		    else
		    {
		        return false;
		    }
			// A null path from a missing bundle, or a jar that cannot be found, throws here or
			// earlier and lands in the catch, so the method returns false.
			JavaCore.setClasspathVariable(variable, new Path(fullpath), null);
		    return true;
	    }
		catch (Exception e)
	    {
			// an unresolvable path leaves the variable unset
	    }
		return false;
	}

	String getLibraryFullPath(Plugin plugin, String libPath) throws IOException
	{
	    Bundle bundle = plugin.getBundle();
	    if (bundle == null)
            return null;
		// FileLocator.toFileURL extracts the jar to disk when the plugin is packed, so a real file
		// path can be returned.
		URL bundleURL = FileLocator.find(bundle, new Path(libPath), null);
        URL fileURL = FileLocator.toFileURL(bundleURL);
        return new File(fileURL.getPath()).getAbsolutePath();
	}

}
