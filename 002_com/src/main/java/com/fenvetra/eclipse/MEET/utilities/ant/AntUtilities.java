/*
 * Hands out one AntRunner kept as a plugin property, storing a new one when that property is
 * missing or holds another type; synchronized so concurrent callers share the instance.
 */
package com.fenvetra.eclipse.MEET.utilities.ant;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.ant.core.AntRunner;

public class AntUtilities {
	private static final String AntPropertyName = "com.fenvetra.eclipse.MEET.utilities.getAntRunner";

	public synchronized static AntRunner getAntRunner() {
		MEETPlugin plug = MEETPlugin.getDefault();
		Object runner = plug.getProperty(AntPropertyName);
		if (runner == null || !(runner instanceof AntRunner) ) {
			runner = new AntRunner();
			plug.setProperty(AntPropertyName, runner);
		}
		return (AntRunner) runner ;
	}
}
