/*
 * Finds problem detectors registered under the plugin's MeetProblemDetector extension point and
 * filters them by preference. getAllProblemDetectorDefinitions scans the extension registry,
 * creates each extension's class and wraps it with its attributes in a ProblemDetectorDefinition.
 * getAllProblemDetectors then keeps only the detectors whose definition reports enabled against
 * the plugin's global preference store. The definitions are rebuilt from the registry on every
 * call.
 */
package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ProblemDetectorManager {

	/**
	 * Return an ArrayList of IProblemDetectors that are enabled through the preference store  
	 * @return an List of IProblemDetector objects
	 */
	public static List getAllProblemDetectors() 
	{
		List definitions =  getAllProblemDetectorDefinitions();
		List retValue = new ArrayList(definitions.size()); 
		
		//in this loop add only those IProblemDetectorss whose ProblemDetectorDefinitions 
		// isEnbabled() method returns true 
		Iterator iter = definitions.iterator(); 
		while (iter.hasNext())
		{
			ProblemDetectorDefinition currDef = (ProblemDetectorDefinition)iter.next(); 			
			if ( currDef.isEnabled( MEETPlugin.getDefault().getPreferenceStore() ) )
				retValue.add( currDef.getProblemDetector() ); 
		}
		return retValue;  
	}
	

	/**
	 * Return all the Problem Detector extensions  
	 * The returned list is ArrayList<ProblemDetectorDefinition>
	 */
	public static List getAllProblemDetectorDefinitions() {
		
		
		List detectors = new ArrayList();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Extension points are listed by the plugin namespace and then matched on their full
		// identifier; if none matches, exts stays null and an empty list is returned.
		IExtensionPoint[] points = reg.getExtensionPoints("com.fenvetra.eclipse.MEET");
		IExtension[] exts = null;

		for (int i = 0; i < points.length; i++) {
			IExtensionPoint point = points[i];
			if (point.getUniqueIdentifier().equals(
					"com.fenvetra.eclipse.MEET.MeetProblemDetector")) {
				exts = point.getExtensions();
				break;
			}
		}
		if (exts != null) {
			for (int i = 0; i < exts.length; i++) {
				IExtension currExtension = exts[i];
				IConfigurationElement[] currElement = currExtension
						.getConfigurationElements();
				try {
					// Only the first configuration element of each extension is read, and a class
					// that is not an IProblemDetector is skipped without logging.
					Object tempProv = currElement[0]
							.createExecutableExtension("class");
					if (tempProv instanceof IProblemDetector) {
						IProblemDetector probDet = (IProblemDetector) tempProv;
						String problemID = currElement[0]
								.getAttribute("problemID");
						if (problemID == null)
							problemID = "";
						String name = currElement[0].getAttribute("name");
						if (name == null)
							name = "";

						String defaultEnablementString = currElement[0]
								.getAttribute("enabledByDefault");
						// A missing enabledByDefault attribute means enabled; any present value
						// other than "true", ignoring case, gives false through Boolean.valueOf.
						boolean defaultEnablement = true;
						if (defaultEnablementString != null) {
							defaultEnablement = Boolean
									.valueOf(defaultEnablementString)
									.booleanValue();
						}

						detectors.add(new ProblemDetectorDefinition(probDet, problemID, name, defaultEnablement));
					} 
				} 
				catch (Exception e) { 
					// A failure while creating or reading one extension is logged and only that
					// extension is skipped, so the rest still load.
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				}
			}
			return detectors; 
		}
		else
		{
			return detectors; //empty  
		}
	}	
}
