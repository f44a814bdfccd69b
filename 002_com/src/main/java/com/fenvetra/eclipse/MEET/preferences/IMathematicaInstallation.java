/*
 * Declares what an installation entry exposes: a name, an installation path and directory,
 * frontend and kernel executables, system files, and a settable flag for overriding the standard
 * executables. Only the directory and system files lack setters.
 */
package com.fenvetra.eclipse.MEET.preferences;

/**
 * Represents an installation of Mathematica.
 */
public interface IMathematicaInstallation {

	public boolean overrideStandardExecutables();
	
	public void setOverrideStandardExecutables(boolean value);
	
	public String getInstallationPath();
	
	public String getInstallationDirectory();
	
	public String getFrontendExecutable();
	
	public String getKernelExecutable();
	
	public String getSystemFiles();
	
	public String getName();

	public void setInstallationPath(String installationPath);

	public void setFrontendExecutable(String frontendExecutable);

	public void setKernelExecutable(String kernelExecutable);
	

	public void setName(String name);

	


}
