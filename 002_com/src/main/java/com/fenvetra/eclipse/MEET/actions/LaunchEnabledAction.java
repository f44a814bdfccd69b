/*
 * Base for view toolbar actions whose enabled and visible state follows running Mathematica
 * launches; subclasses supply run. init registers the object as a launch listener through the
 * plugin and records the view, which setVisible needs in order to reach the toolbar. A launch
 * being added enables and shows the action, while a removal disables and hides it only once every
 * remaining MathematicaLaunch reports terminated. Widget changes go through Display.syncExec,
 * which runs them on the UI thread and blocks the caller until they finish.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public abstract class LaunchEnabledAction extends Action implements IViewActionDelegate, ILaunchListener {

	/**
	 * Proxy action passed to selectionChanged; it stays null until the first selection event, so
	 * launch events before then change only this object's own enabled state.
	 */
	private IAction action_;
	private IViewPart view_;
	/**
	 * Id of the toolbar contribution item that setVisible shows or hides.
	 */
	private String fName;	
	
	public LaunchEnabledAction(String name) {
		fName = name;
	}

	/**
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view) {
		MEETPlugin.getDefault().addLaunchListener(this);
		view_ = view;
	}

	/**
	 * Filters the launch manager's launches down to MathematicaLaunch instances, keeping their
	 * order, and yields an empty array when there are none.
	 */
	protected MathematicaLaunch[] getMathematicaLaunches() {
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();

		ILaunch launches[] = lm.getLaunches();
		List mlaunches = new ArrayList();
		for (int i = 0; i < launches.length; i++) {
			ILaunch currLaunch = launches[i];
			if (currLaunch instanceof MathematicaLaunch) {
				mlaunches.add(currLaunch);
			}
		}

		return (MathematicaLaunch[])mlaunches.toArray(new MathematicaLaunch[mlaunches.size()]);		
	}
	
	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public abstract void run(IAction action);

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Only the first call, made while no action is stored yet, hides the toolbar item; later
		// calls just replace the stored action.
		if (action_ == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
		}
		action_ = action;
	}

	@Override
	public void launchChanged(ILaunch launch) {
	}

	@Override
	public void launchRemoved(ILaunch launch) {
		// The event comes with a null launch; a Mathematica launch that is still running keeps
		// the actions enabled.
		MathematicaLaunch[] remaining = getMathematicaLaunches();
		for (int i = 0; i < remaining.length; i++) {
			if (!remaining[i].isTerminated()) {
				return;
			}
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (action_ != null) {
					action_.setEnabled(false);
					setVisible(false);
				}
				setEnabled(false);
			}
		});
	}

	@Override
	public void launchAdded(ILaunch launch) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (action_ != null) {
					action_.setEnabled(true);
					setVisible(true);
				}
				setEnabled(true);
			}
		});
	}
	
	/**
	 * Matches every toolbar item of the view by id against fName, skipping null items, and
	 * refreshes each match; view_ must already have been set by init.
	 */
	private void setVisible(boolean b) {
		IContributionItem[] c = view_.getViewSite().getActionBars().getToolBarManager().getItems();
		for(int i = 0; i < c.length; i++)
		{
			IContributionItem item = c[i];
			if(item != null && fName.equals(item.getId()))
			{
				item.setVisible(b);
				item.update();
			}
		}
	}
}
