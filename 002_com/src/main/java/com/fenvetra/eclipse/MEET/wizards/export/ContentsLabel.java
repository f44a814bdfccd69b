package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Label provider that determines the label and icon for the resources in the
 * export wizard.
 * 
 */
public class ContentsLabel extends LabelProvider {

	ILabelProvider fImageProvider;

	/**
	 * fImageProvider is the decorating workbench label provider, used for
	 * the resource icons.
	 */
	public ContentsLabel() {
		fImageProvider = WorkbenchLabelProvider
				.getDecoratingWorkbenchLabelProvider();
	}

	/**
	 * Holders show their own text; any other element falls back to the default LabelProvider text.
	 */
	public String getText(Object element) {
		if (!(element instanceof ProjectExportHolder))
			return super.getText(element);
		else
			return ((ProjectExportHolder) element).getText();
	}

	/**
	 * Holders get the decorated workbench icon of their resource; other elements use the default
	 * image.
	 */
	public Image getImage(Object element) {
		if (!(element instanceof ProjectExportHolder))
			return super.getImage(element);
		else {
			IResource res = ((ProjectExportHolder) element).getResource();
			return fImageProvider.getImage(res);
		}
	}

}
