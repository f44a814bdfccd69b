/*
 * Asks each Mathematica launch that getMathematicaLaunches returns to abort its current
 * computation when the action runs. A DebugException from one launch is logged as an error, and
 * the loop goes on to the remaining launches.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunch;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class AbortComputation extends LaunchEnabledAction
{

	public AbortComputation()
	{
		super("com.fenvetra.eclipse.MEETdebug.ui.commands.AbortComputation");
	}

	/**
	 * @see IActionDelegate
	 */
	public void run(IAction action)
	{
		MathematicaLaunch[] launches = getMathematicaLaunches();
		for (int i =0; i < launches.length; i++)
		{
			try
			{
				launches[i].abortComputation();
			}
			catch (DebugException e)
			{
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
	}

}
