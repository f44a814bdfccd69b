/*
 * Bundles the settings used to launch and talk to a kernel link, filled in either from preferences
 * or from user-written link arguments. Each constructor sets its own fields and then calls
 * setCommon, which reads the shared preferences (launch timeout, exit-on-terminate, dialog
 * breakpoints) and resets the nonlocal and default-JVM flags. setLaunchConfiguration and the
 * setters may then adjust the result, and callers read the values back through the getters.
 */
package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.tabs.LaunchConfigurationTabGroup;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.jlink.Utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.preference.IPreferenceStore;

public class InterpreterLinkArguments {  // just a convenience type for passing things to MathematicaConsoleLaunch 

	String fMathLinkArgs; // arguments we pass to the kernel to launch
	String fKernelLocation; 
	boolean fMasterKernel; 	
	int fLaunchTimeout;
	IProject fProject; // can be null
	boolean fSendExitOnTerminate; 
	String fLinkProtocol; 
	boolean fSharedFileSystem; 
	boolean fUseDialogBreakpoints; 
	boolean fCreateLinksInWB; 
	boolean fDirectKernelLaunch;
	boolean fJLinkNonlocal; 
	boolean fAttach;
	boolean fWorkbenchDefaultJVM; 
	
	/**
	 * Preference-driven form: the kernel path comes from the installation, the file system is
	 * taken as shared, and the link arguments stay null.
	 */
	public InterpreterLinkArguments(IPreferenceStore meetPrefs, String linkprotocol, IProject proj, boolean directLaunch, 
			IMathematicaInstallation mathematicaInstallation) {
		fKernelLocation = mathematicaInstallation.getKernelExecutable(); 
		fSharedFileSystem = true; 
		fMasterKernel = true;
		fProject = proj;
		fDirectKernelLaunch = directLaunch;
		fAttach = false; 
		this.setCommon(meetPrefs, linkprotocol);
	}
	
	/**
	 * Argument-driven form: the kernel location is empty and the project stays null;
	 * fDirectKernelLaunch is set after setCommon, so it is false here.
	 */
	public InterpreterLinkArguments(String mathLinkArgs, String linkprotocol, boolean masterKernel, boolean attach) {
		fMathLinkArgs = mathLinkArgs; 
		fKernelLocation = ""; 
		fMasterKernel = masterKernel;
		fSharedFileSystem = false; // since we're being created directly from user-written launch arguments, we can't assume we have shared filesystem
		fAttach = attach;
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		this.setCommon(meetPrefs, linkprotocol);
		fDirectKernelLaunch = false; 
	}
	
	void setCommon(IPreferenceStore meetPrefs, String linkprotocol) {
		fCreateLinksInWB = true;
		fLaunchTimeout = meetPrefs.getInt("mathematicaLaunchTimeout");
		fLinkProtocol = linkprotocol; 
		if (Utils.isWindows()) {
			fSendExitOnTerminate = false;
		} 
		else {
			fSendExitOnTerminate = true;
		}
		// The preference decides the final value: "True" or "False" set it directly, and any other
		// string, including an unset one read as empty, makes it true only for the "TCPIP"
		// protocol, so a kernel-to-kernel protocol gives false.
		String val = meetPrefs.getString("SendExitOnTerminate");
		if (val.equals("True")) {
			fSendExitOnTerminate = true; 
		}
		else if (val.equals("False")) {
			fSendExitOnTerminate = false;
		}
		else {
			fSendExitOnTerminate = "TCPIP".equals(fLinkProtocol); // default to true if using TCPIP, false kernel-kernel
		}
		fUseDialogBreakpoints = meetPrefs.getBoolean("com.fenvetra.DialogBreakpoint");
		// Cleared on every call, so setLaunchConfiguration must run after the constructor to turn
		// the nonlocal flag on.
		fJLinkNonlocal = false; 
		fWorkbenchDefaultJVM = false; 
	}
	
	public void setLaunchConfiguration(ILaunchConfiguration configuration) throws CoreException {
		// Only the exact text "true" sets the flag; a missing attribute or any other value leaves
		// it as it was.
		String jLinkNonlocal = configuration.getAttribute(LaunchConfigurationTabGroup.JLINK_NONLOCAL, "");
		if ("true".equals(jLinkNonlocal)){
			fJLinkNonlocal = true;
		}
	}
	
	public boolean getJLinkNonlocal() {
		return fJLinkNonlocal; 
	}
	
	public boolean getDirectKernelLaunch() {
		return fDirectKernelLaunch; 
	}
	
	public boolean getAttach() {
		return fAttach;
	}
	
	public boolean getUseDialogBreakpoints() {
		return fUseDialogBreakpoints;
	}
	
	public boolean isMasterKernel() {
		return fMasterKernel; 
	}
	
	public String getKernelMathLinkArgs() {
		return fMathLinkArgs; 
	}
	
	public String getKernelLocation() {
		return fKernelLocation; 
	}
	
	public int getLaunchTimeout() {
		return fLaunchTimeout; 
	}
	
	public IProject getProject() {
		return fProject; 
	}
	
	public boolean sendExitOnTerminate() {
		return fSendExitOnTerminate; 
	}
	
	public String getLinkProtocol() {
		return fLinkProtocol; 
	}
	
	public void setSharedFileSystem(boolean val) {
		fSharedFileSystem = val; 
	}
	
	public boolean isSharedFileSystem() {
		return fSharedFileSystem; 
	}
	
	public void setCreateLinksInWB(boolean val) {
		fCreateLinksInWB = val;
	}
	
	public boolean getCreateLinksInWB() {
		return fCreateLinksInWB; 
	}
	
	public boolean getWorkbenchDefaultJVM() {
		return fWorkbenchDefaultJVM; 
	}
	
	public void setWorkbenchDefaultJVM(boolean val) {
		fWorkbenchDefaultJVM = val; 
	}
}
