/*
 * A menu or toolbar action that terminates each launch returned by the base class and then
 * disables itself.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunch;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class QuitKernel extends LaunchEnabledAction
{
	public QuitKernel(String id)
	{
		super(id);
	}
	
	public QuitKernel()
	{
		// The no-argument form uses the quit-kernel command id from the debug UI.
		this("com.fenvetra.eclipse.MEETdebug.ui.commands.QuitKernel");
	}
	
	@Override
	public void run()
	{
		MathematicaLaunch launches[] = getMathematicaLaunches();
	
		for(int i = 0; i < launches.length; i++)
		{
			// A failure to terminate one launch is logged, and the loop goes on with the remaining
			// launches.
			try {
				launches[i].terminate();
			} catch (DebugException e) {				
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}			
		}
		this.setEnabled(false);
	}

	@Override
	public void run(IAction action)
	{
		run();
	}

	@Override
	public String getDescription()
	{
		return "Quit Wolfram Engine";
	}

	@Override
	public String getToolTipText()
	{
		return "Quit Wolfram Engine";
	}
}
