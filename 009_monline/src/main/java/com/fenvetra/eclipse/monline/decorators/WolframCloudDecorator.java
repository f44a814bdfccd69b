/*
 * Adds a fixed suffix to the label of the one resource that the project's file mapping names as
 * its local folder; other folders and projects keep their plain labels.
 */
package com.fenvetra.eclipse.monline.decorators;

import com.fenvetra.eclipse.monline.filemodel.FileMapper;
import com.fenvetra.eclipse.monline.ui.mappingwizard.MappingSetupUtilities;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

public class WolframCloudDecorator implements ILightweightLabelDecorator {

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// True for every property of projects and folders, so any property change on them makes
		// the workbench ask for a new decoration.
		if ((element instanceof IProject) || (element instanceof IFolder)) {
			return true;
		}
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {

		if ((element instanceof IProject) || (element instanceof IFolder)) {
			IProject proj = ((IResource) element).getProject();
			FileMapper fileMapper = MappingSetupUtilities.getFileMapper(proj);
			// No mapper means the project has no mapping, so nothing is decorated.
			if (fileMapper != null) {
				String localFileMapper = fileMapper.getLocalFolder();
				if (proj != null && localFileMapper != null) {
					IResource localFolder = proj.findMember(localFileMapper);
					// The match is by equality with the resource found at the mapped path. A
					// mapped path that no longer exists finds nothing and decorates nothing.
					if (localFolder != null && localFolder.equals(element)) {
						decoration.addSuffix(" [Wolfram Cloud] ");
					}
				}
			}
		}
	}

}
