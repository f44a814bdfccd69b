package com.fenvetra.eclipse.jlink.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.ILaunchCommandProvider;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunchCommand;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.osgi.framework.Bundle;

/**
 * Launches the Java application launch configuration referenced by a Mathematica launch configuration
 * and returns the command that connects J/Link to it.
 */
public class JLinkLaunch implements ILaunchCommandProvider {
	/**
	 * Returns the launch command for the referenced Java launch, or null if there is none.
	 * @param filename may be null.
	 */
    public MathematicaLaunchCommand getCommandForFileExtension(String mode, ILaunch launch, ILaunchConfiguration config, String extension, String filename)
	{
		try
		{
			String launchName = config.getAttribute("launch.config.jlink.launch.name", "");
			// With no Java launch named, there is nothing for J/Link to connect to, so null is
			// returned.
			if (launchName.length() == 0)
			{
				return null;
			}
						
		    return launchJLink(mode, launch, config, launchName);
		}
		catch (CoreException e)
		{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		return null;

	}
	
	/**
	 * Launch the Java application with the given name, using a unique link name, and re-register
	 * the launch with the launch manager.
	 * @param mode
	 * @param launch
	 * @param config
	 * @param launchName
	 * @return the MathematicaLaunchCommand that opens the link and installs Java
	 * @throws CoreException
	 */
	MathematicaLaunchCommand launchJLink(String mode, ILaunch launch, ILaunchConfiguration config, String launchName) throws CoreException 
    {
        String projectName = null;
        try
        {
            projectName = config.getAttribute("launch.config.project.name", "");
        }
        catch (CoreException e)
        {
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            return null;
        }

        ILaunchConfiguration mLaunchConfig = getJavaLaunchByName(launchName);
        if (mLaunchConfig == null)
            return null;

        // we need to override the link name to guarantee uniqueness.
        String linkName = fixLinkName(mLaunchConfig);
        
        // point the -oslibpath argument at the plugin's os folder.
        fixLibArguments(mLaunchConfig);

        // The Workbench connects to the link that the Java program creates, then installs J/Link
        // over it as the default Java runtime.
        String evalTxt = "MEET`Private`$JLinkLink = LinkOpen[\"" + linkName + "\", LinkMode->Connect];";  
        evalTxt += "JLink`InstallJava[MEET`Private`$JLinkLink, Default -> True];";

        // The Java launch must save its rewritten arguments before it starts, so both the link
        // name and the library path reach the new process.
        mLaunchConfig.launch(mode, null);
        
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        // Removing and then adding the Mathematica launch re-registers it with the launch manager
        // after the Java launch has been added.
        lm.removeLaunch(launch);
        lm.addLaunch(launch);

        MathematicaLaunchCommand launchCommand = new MathematicaLaunchCommand(projectName, "", "JLink-Launch");
        launchCommand.setLaunchNeedsFile(true);
        launchCommand.setExtraEvaluationText(evalTxt);
        return launchCommand;
    }
    
	// generate a numbered link name and write it into the program arguments of the Java launch.
    String fixLinkName(ILaunchConfiguration config) throws CoreException
    {
        // Math.round on a value in [0,1000] gives, for example, 0.4273 * 1000 = 427.3, which
        // rounds to 427, so the name becomes JLink-Launch427.
        long rnd = Math.round(Math.random() * 1000.0);
        String linkName = "JLink-Launch" + rnd;
        String args = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
        // Every existing JLink-Launch name, numbered or not, is replaced; if none is present, the
        // arguments stay the same and the link name is never passed on.
        args = args.replaceAll("JLink-Launch\\d*", linkName); 	// matches any number of digits
        ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, args);
        wc.doSave();
        
        args = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
        
       return linkName;
    }
    
    // add or replace the -com.fenvetra.workbench.oslibpath argument in the program arguments of the Java launch.
    void fixLibArguments(ILaunchConfiguration config) throws CoreException
    {
        // we want to replace any lib arguments with a path to the plugin os directory.
        String args = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
		String libpath = getOSFolderPath();
        // The spaces around the option keep it apart from any neighbouring arguments when it is
        // appended.
        libpath = " -com.fenvetra.workbench.oslibpath " + libpath + " ";
		if (args.indexOf("-com.fenvetra.workbench.oslibpath ") == -1)
		{
			args += libpath;
		}
		else
		{
		    // look for libpath arg.
		    String[] argsSplit = args.split("-com\\.fenvetra\\.workbench\\.oslibpath ", 2);
		    if (argsSplit.length == 2)
		    {
		       args = fixPathArgument(argsSplit[0], argsSplit[1], libpath);   
		    }
		}

        ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, args);
        wc.doSave();
        
        args = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
    }
    
    String fixPathArgument(String pre, String post, String libPath)
    {
        post = post.trim();	// in case there are leading spaces.
        char[] chars = post.toCharArray();
        // An option at the very end of the arguments leaves post empty, and indexing its first
        // character then throws.
        char quote = chars[0];
                    
        // A quoted old value runs up to its matching closing quote; the old value is dropped and
        // the remaining arguments are kept.
        if (quote == '\'' || quote == '"')
        {
            boolean slashFound = false;
            for (int i = 1; i < chars.length - 1;i++)
            {
                char ch = chars[i];
                if (ch == '\\')
                {
                    // slashFound flips for each backslash, but it does not stop an escaped quote
                    // from ending the path.
                    slashFound = !slashFound;
                }
                else if (ch == quote)
                {
                    // end of pathname
                    post = post.substring(i + 1);
                    return pre + libPath + post;
                }
            }
            // An unterminated quote discards everything after the option.
            return pre + libPath;
        }
        // An unquoted old value runs up to the next white space; it is dropped too.
        return pre + libPath + post.replaceFirst("^\\S*", "");
    }

	String getOSFolderPath()
	{
		String libPath = "/os";
	    Bundle bundle = MEETPlugin.getDefault().getBundle();
	    if (bundle == null)
            return null;
        try 
        {
			URL bundleURL = FileLocator.find(bundle, new Path(libPath), null);
			URL fileURL = FileLocator.toFileURL(bundleURL);
	        String path = new File(fileURL.getPath()).getAbsolutePath();
	        // The path is quoted so that spaces in the install folder survive the argument split;
	        // on Windows the platform quote character is used.
	        String quote = (ResourceTools.isWindows() ? ResourceTools.getSystemQuote() : "\"");
	        return quote + path + quote;
        }
        catch (IOException e)
        {
        	// A null return becomes the literal text "null" in the argument string built by the
        	// caller.
        	return null;
        }
	}

	/**
	 * Look for a Java application launch configuration with the specified name.
	 * @param launchName
	 * @return the launch configuration whose name matches launchName, or null if none exists.
	 */
	ILaunchConfiguration getJavaLaunchByName(String launchName) throws CoreException {
	    ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
	    ILaunchConfigurationType type = lm.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
	    ILaunchConfiguration[] launches = lm.getLaunchConfigurations(type);
	    for (int i = 0; i < launches.length; i++) {
	        // The first configuration whose name matches exactly is returned; launch names are
	        // compared with case sensitivity.
	        if (launches[i].getName().equals(launchName))
	        {
	            return launches[i];
	        }
	    }
		return null;
	}
}
