package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ContainerSelectionDialog;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * This generalizes code for project properties pages that show
 * a list of paths, e.g., the resource locations and java source locations.
 */
public abstract class PathPropertyPage extends PropertyPage
{

	// Housekeeping fields
	String fDescriptionText = "";

	String fAddButtonText = "";

	String fRemoveButtonText = "";

	String fAddDialogText = "";

	boolean fDeleteAllIllegal = false;

	boolean fAllowFileSelection = false;

	// used when adding elements to the table
	MathematicaPathResourcesPropertyPage propPage;

	// Action & Control fields
	ListViewer pathListViewer;

	private Button newButton;

	private Button removeButton;

	Control topControl;

	/*
	 * Internal state. The path set is a set of the resources shown in the list.
	 */
	HashSet pathSet;

  /**
	 * Constructor for PathPropertyPage.
	 * @wbp.parser.entryPoint
	 */
	public PathPropertyPage(
			MathematicaPathResourcesPropertyPage propPage_,
			String descriptionText, String addButtonText,
			String removeButtonText, String addDialogText,
			boolean deleteAllIllegal, boolean allowFileSelection)
	{
		propPage = propPage_;
		fDescriptionText = descriptionText;
		fAddButtonText = addButtonText;
		fRemoveButtonText = removeButtonText;
		fAddDialogText = addDialogText;
		fDeleteAllIllegal = deleteAllIllegal;
		fAllowFileSelection = allowFileSelection;
	}

	// Create Property Page Contents

	protected Control createContents(Composite parent)
	{
		Font font = parent.getFont();
		Composite topLevel = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		topLevel.setLayout(layout);
		topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label description = new Label(topLevel, SWT.WRAP);
		description.setText(fDescriptionText);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		description.setLayoutData(data);
		description.setFont(font);

		Composite tableAndButtons = new Composite(topLevel, SWT.NULL);
		tableAndButtons.setLayoutData(new GridData(GridData.FILL_BOTH));

		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		tableAndButtons.setLayout(layout);

		pathListViewer = new ListViewer(tableAndButtons);
		pathListViewer.setContentProvider(new PathContentProvider());
		pathListViewer.setLabelProvider(new PathLabelProvider());

		List list = pathListViewer.getList();
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		list.setFont(font);
		list.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handleTableSelectionChanged();
			}
		});

		Composite buttonArea = new Composite(tableAndButtons, SWT.NULL);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		buttonArea.setLayout(layout);
		buttonArea.setFont(font);

		buttonArea.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		newButton = createButton(buttonArea, fAddButtonText);
		removeButton = createButton(buttonArea, fRemoveButtonText);

		// Add is always enabled; Remove stays disabled until a row is selected.
		newButton.setEnabled(true);

		// Init. Housekeeping
		pathSet = new HashSet();
		setInitialPathList();

		topControl = topLevel;
		return topLevel;
	}

	private Button createButton(Composite parent, String label)
	{
		Button button = new Button(parent, SWT.PUSH);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		button.setLayoutData(data);
		button.setFont(parent.getFont());
		button.setText(label);
		button.setEnabled(false);
		button.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				buttonClicked(e.getSource());
			}
		});

		return button;
	}

	/**
	 * This method is used to add the strings to the table.
	 * 
	 * @param paths
	 */
	void addStringsToPathList(String[] paths)
	{
	  /*
	   * Each string is taken relative to the project, "~" being the project
	   * itself.
	   */

	  ArrayList pathList = new ArrayList();

	  IProject proj = propPage.getProject();
	  IPath projPath = proj.getFullPath();

	  for(int i = 0; i < paths.length; i++)
	  {
	    IPath path;

	    // "~" names the project itself; every other string is appended to the project's full path.
	    if(paths[i].equals("~"))
	    {
	      path = projPath;
	    }
	    else
	    {
	      path = projPath.append(paths[i]);
	    }

	    pathList.add(path);
	  }

	  // Add to pathlist
	  addToPathList(pathList);
	}

	/**
	 * This adds the list of paths to the pathList. Remember this is a set.
	 * 
	 * @param paths
	 *            array of Objects that are expected to be IPaths
	 */
	void addPathsToPathList(Object[] paths)
	{
		/*
		 * Used in getting to the paths to enter in the pathList
		 */
		ArrayList pathList = new ArrayList();

		for(int i = 0; i < paths.length; i++)
		{
			IPath path = null;

			// Non-IPath dialog results are logged as warnings and skipped rather than aborting the
			// whole add.
			if(paths[i] instanceof IPath)
			{
				path = (IPath)paths[i];
			}

			if(path == null)
			{
				MEETPlugin.getDefault().getLog().log(
						new MathematicaStatus(IStatus.WARNING,
								"Error, incorrect value to path."));
			}
			else
				pathList.add(path);
		}

		// Add to pathlist
		addToPathList(pathList);
	}

	/**
	 * This adds the resource for each path to the pathset if it wasn't already
	 * there. An error is shown if the resource doesn't exist.
	 * 
	 * @param paths
	 *            is a list of IPath
	 */
  void addToPathList( ArrayList paths)
	{
	  /*
	   * Each path is resolved to a resource in the workspace, and the
	   * resource is entered into the path set.
	   */

	  IPath[] pathArray = (IPath[])paths.toArray(new IPath[paths.size()]);
	  IProject proj = propPage.getProject();
	  // A project's parent is the workspace root, which resolves the workspace-relative paths.
	  IWorkspaceRoot workRoot = (IWorkspaceRoot)proj.getParent();

	  for(int i = 0; i < pathArray.length; i++)
	  {
	    IPath path = pathArray[i];

	    IResource res = ResourceTools.pathToResource(workRoot, path);

	    // Only existing resources are added
	    if(res != null)
	    {
	      // Because the set holds resources, the same resource reached twice appears only once.
	      if(!pathSet.contains(res))
	        pathSet.add(res);
	    }
	    else
	    {
	      // Each missing path brings its own error dialog; the remaining paths are still added.
	      MEETDialogs.errorDialogUI("Resource, " + path.toString()
	          + ", does not exist, it will be ignored.");
	    }
	  }

	  // Resetting the input rebuilds the list from the set, so row order follows set iteration,
	  // not insertion.
	  pathListViewer.setInput(pathSet);
	}

	/**
	 * Handles clicks on the add and remove buttons.
	 */
	void buttonClicked(Object e)
	{
		if(e == newButton)
		{
			IProject proj = propPage.getProject();

			String text = fAddDialogText;

			ContainerSelectionDialog dialog = new ContainerSelectionDialog(
					topControl.getShell(), new IProject[]
					{ proj }, proj, false, text, fAllowFileSelection);
			dialog.showClosedProjects(true);
			dialog.open();

			Object[] result = dialog.getResult();

			// A cancelled dialog returns null and leaves the list unchanged.
			if(result == null)
				return;

			addPathsToPathList(result);
		}
		else if(e == removeButton)
		{
			int[] selecs = pathListViewer.getList().getSelectionIndices();

			// If deleteAllIllegal then can't delete all elements
			if(fDeleteAllIllegal
					&& selecs.length >= pathListViewer.getList().getItemCount())
			{
				MEETDialogs.errorDialogUI("It is not permitted to delete all paths.");
				return;
			}

			// Elements are looked up by index before the input is refreshed, so all indices still
			// refer to the old rows.
			for(int i = 0; i < selecs.length; i++)
			{
				pathSet.remove(pathListViewer.getElementAt(selecs[i]));
			}

			pathListViewer.setInput(pathSet);
		}
	}

	/**
	 * Sets the defaults for the table for paths.
	 */
	void setDefaults()
	{
		// Replaces the set object itself, so earlier references from getPathSet no longer follow
		// the list.
		pathSet = getDefaultPathList();
		pathListViewer.setInput(pathSet);
	}

	/**
	 * Content and label providers for the path list.
	 */

	class PathContentProvider implements IStructuredContentProvider
	{
		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput)
		{
		}

		public Object[] getElements(Object inputElement)
		{
			// Anything other than a HashSet input gives null elements.
			if(!(inputElement instanceof HashSet))
				return null;

			HashSet elems = (HashSet)inputElement;

			return elems.toArray(new IResource[elems.size()]);
		}
	}

	class PathLabelProvider implements ILabelProvider
	{

		public Image getImage(Object element)
		{
			return null; // do nothing all paths have no icon
		}

		public String getText(Object element)
		{
			if(element instanceof IResource)
				// convert to the path name
				return ResourceTools.getPathName((IResource)element);
			else
				return element.toString();
		}

		public void addListener(ILabelProviderListener listener)
		{
		}

		public void dispose()
		{
		}

		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}

		public void removeListener(ILabelProviderListener listener)
		{
		}
	}

	/**
	 * Handle callbacks from selecting/deselecting rows in the path viewer.
	 */
	private void handleTableSelectionChanged()
	{
		int num = pathListViewer.getList().getSelectionCount();

		if(num == 0)
		{
			removeButton.setEnabled(false);
		}
		else
		{
			removeButton.setEnabled(true);
		}

	}

  /**
	 * @return the pathSet
	 */
	HashSet getPathSet()
	{
		return pathSet;
	}

	/**
	 * Gets the complete directory list of paths that have been set.
	 * 
	 * @return array of Strings that are paths
	 */
	String[] getDirectories()
	{
	  /*
	   * Collects the path names of all resources in the path set that are
	   * not IFiles.
	   */

		HashSet pathSet = getPathSet();
		Iterator iter = pathSet.iterator();
		LinkedList list = new LinkedList();

		while(iter.hasNext())
		{
			IResource res = (IResource)iter.next();

			if(!(res instanceof IFile))
			{
				String name = ResourceTools.getPathName(res);
				list.add(name);
			}
		}

		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Gets the files referenced directly by the path list.
	 * 
	 * @return array of Strings that are paths
	 */
	String[] getFiles()
	{
		/*
		 * Collects the path names of all resources in the path set that are
		 * IFiles.
		 */

		HashSet pathSet = getPathSet();
		Iterator iter = pathSet.iterator();
		LinkedList list = new LinkedList();

		while(iter.hasNext())
		{
			IResource res = (IResource)iter.next();

			if(res instanceof IFile)
			{
				String name = ResourceTools.getPathName(res);
				list.add(name);
			}
		}

		return (String[])list.toArray(new String[list.size()]);

	}

	/**
	 * Returns the default set of resources for the table.
	 */
	abstract HashSet getDefaultPathList();
	
  /**
	 * Fills the table with the initial paths.
	 */
  abstract void setInitialPathList();
}
