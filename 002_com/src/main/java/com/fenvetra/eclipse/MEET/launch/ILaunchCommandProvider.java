/*
 * Contract for building a MathematicaLaunchCommand from a project name, launch, configuration,
 * file name and extension.
 */
package com.fenvetra.eclipse.MEET.launch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface ILaunchCommandProvider {
	
	public MathematicaLaunchCommand getCommandForFileExtension(String projectName, ILaunch launch, ILaunchConfiguration config, String fileName, String ext); 

}
