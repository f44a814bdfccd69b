/*
 * Answers two Ant property names from the plugin's settings, the Mathematica install directory and
 * the kernel executable, and returns null for any other name.
 */
package com.fenvetra.eclipse.MEET.utilities.ant;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.ant.core.IAntPropertyValueProvider;

/** Provides values for ANT build properties. 
 */
public class AntPropertyProvider implements IAntPropertyValueProvider {

	/* (non-Javadoc)
	 * @see org.eclipse.ant.core.IAntPropertyValueProvider#getAntPropertyValue(java.lang.String)
	 */
	public String getAntPropertyValue(String antPropertyName) {
		MEETPlugin plugin = MEETPlugin.getDefault();
		if ( ("Mathematica.InstallationDirectory.default").
				equals(antPropertyName)) {
			String res = plugin.getMathematicaInstallDirectory();
			// One trailing separator is dropped, so "C:\Mathematica\" becomes "C:\Mathematica"; a
			// path ending in two separators keeps one.
			if (res.endsWith("\\") || res.endsWith("/")) {
				return res.substring(0, res.length() - 1);
			} else {
				return res;
			}
		} else if ( ("Mathematica.MathKernel.default").
				equals(antPropertyName)) {
			return plugin.getMathKernelExecutable();
		}
		return null;
	}

}
