/*
 * Keeps one GUIKit model per project in a static map that every caller shares. The first request
 * for a non-null project builds a DefaultGUIKitModel, which scans the installation at once, and
 * registers a workspace listener. A null project is never added, so it yields null.
 */
package com.fenvetra.eclipse.guikit.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;

/**
 * manages one GUIKit model per project
 */
public class GUIKitModelManager {
	private static Map projects_ = new HashMap();
	
	public static GUIKitModel getModelForProject(IProject proj) {
		if (null != proj && null == projects_.get(proj)) {
			addNewProject(projects_, proj);
		}
		if (projects_.containsKey(proj)) {
			return (GUIKitModel)projects_.get(proj);
		} 
		return null;
	}
	
	private static void addNewProject(Map projectsMap, IProject proj) {
		GUIKitModel model = new DefaultGUIKitModel(proj);
		projects_.put(proj, model);
		
		// Each project added registers its own listener on its workspace.
		proj.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				if (IResourceChangeEvent.PRE_CLOSE == event.getType()) {
					projects_.get(event.getResource());
				}
			}
			
		});
	}
}
