package com.fenvetra.eclipse.MEET.launch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface ILaunchCommandProvider {
	
	/**
	 * Builds the launch command for a file by its extension, or null to leave it to others.
	 */
	public MathematicaLaunchCommand getCommandForFileExtension(String mode, ILaunch launch, ILaunchConfiguration config, String extension, String filename); 

}
