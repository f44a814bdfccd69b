/*
 * Supplies viewer labels in which projects show the workbench's shared project icon and their
 * name, while any other element gets no image and its toString text.
 */
package com.fenvetra.eclipse.MEET.utilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ProjectLabelProvider extends LabelProvider{
	
	private final IWorkbench workbench= PlatformUI.getWorkbench();
	private final ISharedImages sharedImages=workbench.getSharedImages();
	private IProject projectElement;
	
	public Image getImage(Object element) {
		Image image;
		if (element instanceof IProject) 
			image=sharedImages.getImage(ISharedImages.IMG_OBJ_PROJECT);
		else 
			image=null;
		return image;
	}
	
	public String getText(Object element) {
		String textlabel;
		if(element instanceof IProject) {
			// Overwritten on every call, so it holds only the last project labelled and carries no
			// per-element state.
			projectElement=(IProject)element;
			textlabel=projectElement.getName();
		} else {
			textlabel=element.toString();
		}
		return textlabel;
	}
	

}
