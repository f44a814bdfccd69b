/*
 * Abstract base for project models that takes the Mathematica installation and system-files
 * directories from the plugin's default instance, and parses static usage info from the
 * system-files directory.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.Map;

public abstract class BaseMathematicaProjectModel implements
		MathematicaProjectModel{

	public String getMathematicainstallationDirectory(){
		return MEETPlugin.getDefault().getMathematicaInstallDirectory();
	}

	public String getSystemFilesDirectory() {
		return MEETPlugin.getDefault().getSystemFilesDirectory();
	}
	
	protected Map parseStaticUsageInfo(){
		return MathematicaProjectModelManager.parseStaticUsageInfo(getSystemFilesDirectory());
	}

}
