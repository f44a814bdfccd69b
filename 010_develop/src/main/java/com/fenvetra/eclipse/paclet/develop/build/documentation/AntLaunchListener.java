package com.fenvetra.eclipse.paclet.develop.build.documentation;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;

/**
 * Listens to launches while an Ant build is launched.
 * The listener is only attached when we need to launch the ANT build and is removed once a launch has terminated.
 * Auto refresh is turned off while the build runs and restored afterwards.
 */
public class AntLaunchListener implements ILaunchesListener2 {
	
	/**
	 * Auto refresh value read at construction; it is restored only when it was on then.
	 */
	private boolean refreshPreference;
	ILaunchConfiguration fLaunchConfig;
	ILaunch[] fLaunches;
	
	/**
	 * Returns the value of the refresh preference
	 * 
	 * @return the value of the refresh preference
	 */
	private boolean getRefreshPref() {
		Preferences prefs = ResourcesPlugin.getPlugin().getPluginPreferences();
		return prefs.getBoolean(ResourcesPlugin.PREF_AUTO_REFRESH);
	}
	
	/**
	 * Sets the refresh preference based on the parameter passed
	 * 
	 * @param pref - whether or not to enable auto refresh
	 */
	private void setRefreshPref(boolean pref) {
		ResourcesPlugin.getPlugin().getPluginPreferences().setValue(ResourcesPlugin.PREF_AUTO_REFRESH, pref);
	}
	
	/**
	 * Constructs a new listener which will listen to when the Ant launch has terminated 
	 */
	public AntLaunchListener() {
		refreshPreference = getRefreshPref();
	}
	
	/**
	 * Launch access is synchronized because launch events and terminate can run on different
	 * threads.
	 */
	synchronized ILaunch[] getLaunches() {
		return fLaunches;
	}

	synchronized void setLaunches(ILaunch[] launches) {
		this.fLaunches = launches;
	}
	
	public void addLaunchConfiguration(ILaunchConfiguration config) {
		fLaunchConfig = config;
	}
	
	/**
	 * Reacts to the first terminated launch, even one not from this configuration, removing itself
	 * and restoring auto refresh.
	 */
	public void launchesTerminated(ILaunch[] launches) {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		setLaunches(null);
		manager.removeLaunchListener(this);
		antLaunchTerminated();
	}
	
	/**
	 * Replaces the stored launches with whichever launches were just added, not only those of this
	 * configuration.
	 */
	public void launchesAdded(ILaunch[] launches) {
		setLaunches(launches);
		if (refreshPreference) {
			//Turn off auto refresh while the build is running
			setRefreshPref(false);
		}
	}
	
	public void launchesChanged(ILaunch[] launches) {
	}
	
	public void launchesRemoved(ILaunch[] launches) {
	}
	
	/**
	 * Terminates the current launches of this listener's launch configuration.
	 * <p>
	 * If any errors occur they will be written to the Eclipse log.
	 *</p>
	 * @return false if there were no launches or terminating one failed
	 */
	public boolean terminate() {
		// Auto refresh is restored before checking launches, so it comes back even when nothing is
		// running.
		if (refreshPreference) {
			setRefreshPref(true);
		}

		ILaunch[] launches = getLaunches();
		if (launches == null) {
			return false;
		}
		for (int i = 0; i < launches.length; i++) {
			ILaunchConfiguration config = launches[i].getLaunchConfiguration();
			// Matched by identity against the configuration handed to this listener; a null
			// configuration terminates nothing.
			if (fLaunchConfig != null && config == fLaunchConfig) {
				try {
					launches[i].terminate();
				} catch (DebugException e) {
					MEETPlugin.log(IStatus.ERROR, "Error terminating ant launch", e);
					// Stops at the first failure, leaving later matching launches running.
					return false;
				}
			}
		}
		return true;
	}
	
	public void antLaunchTerminated() {
		if (refreshPreference) {
			setRefreshPref(true);
		}
	}
}
