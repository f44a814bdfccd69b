package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.ui.console.MessageConsoleStream;

/*
 * A subclass of Launch that knows what MathematicaLaunch it is tied to that gets terminated if we're notified that the launch has been manually terminated
 */
public class MathematicaLaunch extends Launch {
	
	MathematicaConsoleLaunch consolelaunch;
	boolean fIsTerminated;
	
	
	public MathematicaLaunch(ILaunchConfiguration config, String mode,
	ISourceLocator locator) {
		super(config, mode, locator);
		fIsTerminated = false; 
	}
	
	public void setMathematicaConsoleLaunch(MathematicaConsoleLaunch l) {
		consolelaunch = l;
		fIsTerminated = false; 
	}
	
	/**
	 * Passing true terminates the kernel once and drops the console launch, so a later call cannot
	 * terminate it again.
	 */
	public void setTerminated(boolean value) {
		// note: consoleLaunch might be null sometimes, but this method will guarantee that this MathematicaLaunch gets marked terminated. 
		fIsTerminated = value;
		if (fIsTerminated) {
			fIsTerminated = true;
			if (consolelaunch != null) {
				consolelaunch.terminateMathematica();
			}
			consolelaunch = null;
		}
	}
	
	/*
	 * catch any invocations of the Terminate button. 
	 */
	public void terminate() throws DebugException {
		// Mark terminated before stopping the kernel so isTerminated is already true while it
		// shuts down.
		fIsTerminated = true;
		if (consolelaunch != null) {
			consolelaunch.terminateMathematica();
		}
		super.terminate();
	}
	
	/*
	 * isTerminated() and canTerminate() are overridden to report our own termination state. 
	 */
	public boolean isTerminated() {
		return fIsTerminated;
	}
	
	public boolean canTerminate() {
		return fIsTerminated == false; 
	}
	
	public void abortComputation() throws DebugException {
		consolelaunch.abortComputation();
	}
	
	public Job getLaunchJob() {
		return consolelaunch.getLaunchJob();
	}
	
	public MessageConsoleStream getMessageStream() {
		return consolelaunch.getMessageStream(); 
	}
	
	public boolean wasLaunched() {
		return consolelaunch.wasLaunched();
	}
	
	public String toString() {
		try {
			// Falls back to "Not found" when the attribute is absent; "error" is returned only if
			// reading it fails.
			String file =  this.getLaunchConfiguration().getAttribute("launch.config.file.fullname", "Not found"); 
			if (file != null) {
				return file;
			}
			return "Null file";
		}
		catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		return "error";
	}

}
