/*
 * Supplies both the children and the labels of a JFace tree over the remote file model, so one
 * instance serves as content provider and label provider of the same viewer. The Root given as
 * viewer input is kept by inputChanged. getElements and getChildren both delegate to getContents,
 * which returns either every element or only sub-containers, depending on the flag set at
 * construction. Each visible cell is painted through update, which combines getText and getImage
 * for the cell's element.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.monline.MOnlinePlugin;
import com.fenvetra.eclipse.monline.filemodel.CloudObject;
import com.fenvetra.eclipse.monline.filemodel.Container;
import com.fenvetra.eclipse.monline.filemodel.Element;
import com.fenvetra.eclipse.monline.filemodel.File;
import com.fenvetra.eclipse.monline.filemodel.Root;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A label provider for the tree view that displays the server files.
 */
public class ServerTreeContent extends CellLabelProvider implements ITreeContentProvider  {
	/**
	 * Last Root given as viewer input; any other input leaves it unchanged.
	 */
	Root fRoot;
	boolean fShowFiles; // are we showing files in the table
	
	public ServerTreeContent(boolean showFiles) {
		fShowFiles = showFiles;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof Root) {
			fRoot = (Root)newInput;
		}
	}

	/**
	 * Gets the contents of the folder
	 * @return
	 */
	Element[] getContents(Container element) {
		// With files shown a container yields all its elements, otherwise only its sub-containers,
		// so non-container leaves never appear.
		if (fShowFiles) {
			return element.getElements();
		}
		return element.getContainers();
	}
	
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Container) return getContents((Container)inputElement);
		return null;
		
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Container) return getContents((Container)parentElement);
		return null;
	}

	public Object getParent(Object element) {
		
		return null;
	}

	public boolean hasChildren(Object element) {
		// Any container is reported expandable without checking its contents, so an empty folder
		// still shows an expand arrow.
		return element instanceof Container;
	}

	public void addListener(ILabelProviderListener listener) {
		
		
	}

	public boolean isLabelProperty(Object element, String property) {
		
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
		
		
	}


	public Image getImage(Object element) {
		// File is tested first, so a file never reaches the cloud-object branch. API-function
		// objects get the plugin's cached icon and other cloud objects a shared image by key.
		// Everything else, containers included, gets the folder icon.
		if (element instanceof File) {
			   return PlatformUI.getWorkbench().
			      getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			   
		}
		else if (element instanceof CloudObject) {
			CloudObject currObj = (CloudObject)element;
			if (currObj.isAPIFunction()) {
				return MOnlinePlugin.getDefault().getImageCache().get("icons/instantapi.png");
			}
			 return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");			
		}
		return PlatformUI.getWorkbench().
		      getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		   
	}

	public String getText(Object obj) {
		if (obj instanceof Container) {
			Container cont = (Container)obj;
			// The container at index 0 is labelled as the user's own files, e.g. display name
			// "home" gives "Your Files (home)"; other containers fall through to their plain
			// display name.
			if (cont.getIndex() == 0) {
				return "Your Files (" + cont.getDisplayName() + ")";
			}
		}
		if (obj instanceof Element) {
			Element element = (Element)obj;
			String name = element.getDisplayName();
			return name;
		}
		// Objects that are not Elements get the literal label "Null".
		return "Null";
	}

	public Image getToolTipImage(Object object) {
		
		return null;
	}

	public String getToolTipText(Object element) {
		
		return null;
	}
	@Override
	public	void update(ViewerCell cell) {
	      cell.setText(getText(cell.getElement()));
	      cell.setImage(getImage(cell.getElement()));
	}
}
