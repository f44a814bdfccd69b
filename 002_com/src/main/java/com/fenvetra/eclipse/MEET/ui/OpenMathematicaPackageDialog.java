/*
 * Lists package names and defined symbols from every open project with the Mathematica nature,
 * plus installation packages, in a filterable selection dialog. For the selected item it fills an
 * extra table with the files defining the symbol and shows that item's usage message or function
 * template in a details label. fillContentProvider loads the items and createFilter decides which
 * are shown. validateItem, which the base dialog calls for selected items, resolves definitions or
 * package files. setCurrentItem records the chosen items in fCurrentItem, which getResult and
 * getFirstResult return instead of the base selection. createExtendedContentArea must run before
 * validateItem or setCurrentItem, because both use the table and label it creates.
 */
package com.fenvetra.eclipse.MEET.ui;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * Class that displays the open package browser
 */
public class OpenMathematicaPackageDialog extends FilteredItemsSelectionDialog {
 
	/**
	 * Details-pane label provider: installation lookup items get a library suffix appended to
	 * their toString text, and anything else shows its plain toString.
	 */
	private class DetailedPackageSymbolLabelProvider extends PackageSymbolLabelProvider implements ILabelProvider {

		public String getText(Object element) {
			if (element instanceof LookupModelItem) {
				LookupModelItem item = (LookupModelItem) element;
				if (item.isInstallationItem()) {
					return element.toString() + " - Wolfram Language Library";
				}

				
			}

			return element.toString();
		}
		
		
	}


	/**
	 * Label provider for the main list and the definitions table; getText handles only
	 * PackageToProject and QNameToFile and returns an empty string for anything else.
	 */
	private class PackageSymbolLabelProvider extends BaseLabelProvider implements ILabelProvider {
		String currToolTipText = "";
		
		ImageCache fImageCache;

		/**
		 * Creates the cache, rooted at the plugin bundle's root entry, on first use, so no images
		 * load until an item needs an icon.
		 */
		private ImageCache getImageCache() {
			if (fImageCache == null)
				fImageCache = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry(
						"/")); //$NON-NLS-1$
			return fImageCache;
		}
		
		/**
		 * Disposes only if the cache was ever created.
		 */
		public void disposeOfImageCache() {
			if (fImageCache != null) {
				fImageCache.dispose();
			}
		}
		
		/**
		 * Picks the icon by type code; other types and non-lookup objects get null, meaning no
		 * image.
		 */
		public Image getImageForItem(Object element) {
			
			if (element instanceof LookupModelItem) {
				LookupModelItem tuple = (LookupModelItem) element;
				
				if (tuple.getType() == LookupModelItem.PACKAGE_DEF) return getImageCache().get("icons/outline/package.gif");
				if (tuple.getType() == LookupModelItem.FUNCTION_DEF) return getImageCache().get("icons/outline/functiondef.gif");
				if (tuple.getType() == LookupModelItem.MESSAGE_DEF) return getImageCache().get("icons/outline/message.gif");
			
			
				
			}
			return null;
			
			
		}

		
		public String getText(Object element) {
		
			if (element instanceof PackageToProject) {
				PackageToProject tuple = (PackageToProject) element;
				
				// Installation packages show the library suffix in place of a project name; others
				// read like "Pkg - MyProject".
				if (tuple.isInstallationItem()) return tuple.fPackageName + " Wolfram Language Library";
				
				return tuple.fPackageName + " - " + tuple.getProject().getName();
			}
			
			if (element instanceof QNameToFile) {
				QNameToFile nameToFile = (QNameToFile) element;
				
				QualifiedSymbolName qname = nameToFile.getQName();
				String label = qname.getShortname();
				// Example: short name "f" in package "Pkg" with a file gives "f (Pkg) - " followed
				// by the file's workspace path; an empty package name adds no parentheses.
				if (qname.getPackageName().length() > 0) label += " (" + qname.getPackageName() + ")";
				if (nameToFile.getFile() != null) {
					label += " - " + nameToFile.getFile().getFullPath().toOSString();
				}
				return label;
			}
		
			
			
			
			return "";
		}

		public Image getImage(Object element) {
			return getImageForItem(element);
		}
		
	}
	
	
	/**
	 * Represents an item that is capable of looking up a particular file
	 *
	 */
	public abstract class LookupModelItem {
		/**
		 * The codes also act as sort keys: the items comparator subtracts them, so function
		 * definitions sort before messages and messages before packages.
		 */
		public static final int FUNCTION_DEF = 0;
		public static final int MESSAGE_DEF = 1;
		public static final int PACKAGE_DEF = 2;
		
		private int fType;
		
		/**
		 * Project that this item is associated with
		 */
		private IProject fProject;
		
		/**
		 * True for entries taken from the Mathematica installation rather than a workspace
		 * project; the label providers add a library suffix for these.
		 */
		private boolean fInstallation;

		public LookupModelItem(IProject proj, int type, boolean installationItem) {
			fProject = proj; 
			fType = type;
			fInstallation = installationItem;
		}
		
		public boolean isInstallationItem() {
			return fInstallation;
		}
		
		public int getType() { return fType; }

		
		public IProject getProject() {
			return fProject;
		}
		
		/**
		 * Return the file for this entry if it has an IFile handle, otherwise null
		 * (e.g. for a package found in the installation directory).
		 */
		public abstract IFile getFile();
		
		/**
		 * Returns the java File object if there is one resolved
		 */
		public abstract java.io.File getJavaIoFile();
		
		
		/**
		 * Used for filtering, for looking up definitions in validateItem and as the text stored in
		 * the selection history.
		 */
		public abstract QualifiedSymbolName getQName();
		
		/**
		 * Return the underlying position so that it can be used to jump to
		 * the right point in the file
		 */
		public abstract int getPosition();
 	}
	
	/**
	 * Represents an association between a qualified symbol name and the file defining it
	 *
	 */
	public class QNameToFile extends LookupModelItem {

		/**
		 * Null for items created while loading the list; validateItem builds new instances that
		 * carry the defining file.
		 */
		private final IFile fFile;
		private final QualifiedSymbolName fQname;
		/**
		 * Offset into the defining file; items loaded by fillContentProvider use 0.
		 */
		private int fPosition = 0;
		/**
		 * Usage message from the definition locator; a non-empty one makes the item MESSAGE_DEF
		 * and is shown in the details label.
		 */
		private String fMsg;
		private String fFuncTemplate;
		
		
		public QNameToFile(QualifiedSymbolName qname, IProject project, IFile file, int position, int type, String msg, String funcTempl, boolean installation) {
			super(project, type, installation);
			fQname = qname;
			fFile = file;
			fPosition = position;
			fMsg = msg;
			fFuncTemplate = funcTempl;
		}
		
		public String getUsageMessage() {
			return fMsg;
		}
		
		public String getFunctionTemplate() {
			return fFuncTemplate;
		}
		
		public QualifiedSymbolName getQName() {
			return fQname;
		}
		
		public IFile getFile() {
			return fFile;
		}
		
		/**
		 * Without a file and with a non-empty message, appends the message's characters from index
		 * 1 up to, but not including, 15.
		 */
		public String toString() {
			if (fQname != null) {
				if (fFile == null) {
					if ("".equals(fMsg) || fMsg == null) return fQname.toString();
					else return fQname.toString() + ":" + fMsg.substring(1,15);
				}
				else return fQname + " - " + fFile.getName();
			} else return "";
		}
		
		public int getPosition() {
			return fPosition;
		}
		
		public File getJavaIoFile() {
			// A null fFile fails the instanceof test, so null is returned; otherwise the
			// workspace-relative path is returned as a File, not a filesystem location.
			if (fFile instanceof IFile) {
				return fFile.getFullPath().toFile();
			}
			return null;
		}
		
		
	}


	/**
	 * Package entry whose handle is either an IFile for a workspace package or a java.io.File for
	 * an installation package; getFile returns only the first kind, getJavaIoFile either.
	 */
	public class PackageToProject extends LookupModelItem {
		final String fPackageName;
		private Object fFileHandle;
		
		public IFile getFile() {
			if (fFileHandle instanceof IFile) return (IFile) fFileHandle;
			return null;
		}
		
		public PackageToProject(String packageName, IProject currMathematicaProject, Object fileHandle, boolean installation) {
			super(currMathematicaProject, PACKAGE_DEF, installation);
			fPackageName = packageName;
			// Keeps the handle only if it is an IFile or a File; null or any other object leaves
			// the field null.
			if (fileHandle instanceof IFile) {
				fFileHandle = fileHandle;	
			} else if (fileHandle instanceof File) {
				fFileHandle = fileHandle;
			}
			 
		}
		
		/**
		 * Stores any object unchecked; getFile and getJavaIoFile ignore types other than IFile and
		 * File.
		 */
		public void setFile(Object file) {
			fFileHandle = file;
		}
		
		public String toString() {
			if (fPackageName != null) {
				// With no IFile handle, including when the handle is a java.io.File, the label is
				// the package name alone.
				if (getFile() == null) return fPackageName;
				else return fPackageName + " - " + getFile().getName();
			} else return "";
		}

		/**
		 * Wraps the package name in a new QualifiedSymbolName on each call.
		 */
		public QualifiedSymbolName getQName() {
			return new QualifiedSymbolName(fPackageName);
		}

		public int getPosition() {
			return 0;
		}
		
		public File getJavaIoFile() {
			if (fFileHandle instanceof IFile) {
				return ((IFile) fFileHandle).getFullPath().toFile();
			}
			if (fFileHandle instanceof File) return (File) fFileHandle;
			
			return null;
		}
	}
	
	
	/**
	 * Orders lookup items by type code only, so two items of the same type compare equal; if
	 * either object is not a lookup item, their toString texts are compared.
	 */
	private static Comparator fItemsComparator = new Comparator() {

		public int compare(Object first, Object second) {
			if ((first instanceof LookupModelItem) && (second instanceof LookupModelItem)) {
				LookupModelItem left = (LookupModelItem) first;
				LookupModelItem right = (LookupModelItem) second;
				
				return left.getType() - right.getType();
			} else {
				return first.toString().compareTo(second.toString());
			}
		}
		
	};
	
	/**
	 * Extended content area used to display additional information, e.g. the files defining a symbol
	 * 
	 */
	private TableViewer fExtendedContentArea;

	/**
	 * Current items that the user is interested in looking up
	 */
	private List fCurrentItem = Collections.EMPTY_LIST;

	/**
	 * Label used to show details in dialog
	 */
	private CLabel fDetailsLabel;
	
	/**
	 * Allows multiple selection by default.
	 */
	public OpenMathematicaPackageDialog(Shell shell) {
		this(shell, true);
	}
	
	public OpenMathematicaPackageDialog(Shell shell, boolean multi) {
		super(shell, multi);
		// "*" matches every name, so the list is filled as soon as the dialog opens.
		setInitialPattern("*");
		setListLabelProvider(new PackageSymbolLabelProvider());
		setDetailsLabelProvider(new DetailedPackageSymbolLabelProvider());
		// History stores each lookup item as its qualified name's text and restores that text as a
		// String, not as a lookup item.
		setSelectionHistory(new SelectionHistory() {

			/**
			 * Takes a Memento and returns its text data
			 */
			protected Object restoreItemFromMemento(IMemento memento) {
				String textData = memento.getTextData();
				return textData;
			}

			/**
			 * Each item needs to be converted to a memento
			 */
			protected void storeItemToMemento(Object item, IMemento memento) {
				if (item instanceof LookupModelItem) {
					LookupModelItem name = (LookupModelItem) item;
					
					memento.putTextData(name.getQName().toString());
				}
			}
			
		});
	}
	
	
	/**
	 * Builds the area only once: a one-column composite with the definitions table above the
	 * details label. Later calls reuse it, and the table's control, not the composite, is
	 * returned.
	 */
	protected Control createExtendedContentArea(Composite parent) {
		if (fExtendedContentArea == null) {
			Composite root = new Composite(parent, SWT.NONE);
			
			GridData rootData = new GridData();
			rootData.horizontalAlignment = GridData.FILL;
			rootData.verticalAlignment = GridData.FILL;
			rootData.grabExcessHorizontalSpace = true;
			rootData.grabExcessVerticalSpace = true;
			rootData.minimumHeight = 150;
			rootData.minimumWidth = 100;
			
			root.setLayoutData(rootData);
			
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			
			root.setLayout(gridLayout);
			
			fExtendedContentArea = new TableViewer(root);
			fExtendedContentArea.setContentProvider(new ArrayContentProvider());
			// Placeholder input of one empty string until validateItem supplies definitions; the
			// label provider shows it as an empty row with no image.
			fExtendedContentArea.setInput(new String[] { "" } );
			fExtendedContentArea.setLabelProvider(new PackageSymbolLabelProvider());
			// Replaces the result with the selected rows in table order, which also refreshes the
			// details label.
			fExtendedContentArea.getTable().addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					int[] selectionIndices = fExtendedContentArea.getTable().getSelectionIndices();
					List tmp = new ArrayList();
					for (int i=0; i<selectionIndices.length; i++) {
						int currIndex = selectionIndices[i];
						tmp.add(fExtendedContentArea.getElementAt(currIndex));
						
					}
					setCurrentItem(tmp);
				}
				
			});
			
			fExtendedContentArea.getTable().addMouseListener(new MouseListener() {

				// Double-click makes the first selected row the only result and closes the dialog;
				// getResult then returns that row because it reads fCurrentItem.
				public void mouseDoubleClick(MouseEvent e) {
					List tmp = new ArrayList();
					tmp.add(((IStructuredSelection) fExtendedContentArea.getSelection()).getFirstElement());
					setCurrentItem(tmp);
					close();
				}

				public void mouseDown(MouseEvent e) {					
				}

				public void mouseUp(MouseEvent e) {	
				}				
			});
			
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.widthHint = 200;
			gd.widthHint = 100;
			gd.minimumHeight = 100;
			gd.minimumWidth = 100;
			
			
			fExtendedContentArea.getControl().setLayoutData(gd);
			
			// Shows the usage message or function template written by formatCustomDetailsLabel.
			fDetailsLabel = new CLabel(root, SWT.LEFT | SWT.WRAP);
			GridData labelGd = new GridData(GridData.FILL_BOTH);
			labelGd.horizontalAlignment = GridData.FILL;
			labelGd.verticalAlignment = GridData.FILL;
			labelGd.minimumHeight = 50;
			labelGd.minimumWidth = 300;
			fDetailsLabel.setLayoutData(labelGd);
			
		}
		
		
		return fExtendedContentArea.getControl();
	}
	
	
	protected ItemsFilter createFilter() {
		return new ItemsFilter() {

			// Returning true treats every item as still valid.
			public boolean isConsistentItem(Object item) {
				return true;
			}

			// Packages match on their full package name and symbols on their short name only; any
			// other object never matches.
			public boolean matchItem(Object item) {
				if (item instanceof PackageToProject) {
					PackageToProject tuple = (PackageToProject) item;
					return matches(tuple.fPackageName);
				}
				if (item instanceof QNameToFile) {
					QualifiedSymbolName tuple = ((QNameToFile) item).getQName();
					return matches(tuple.getShortname());
				}

				return false;
			}
			
			public String toString() {
				return getPattern();
			}
		};
	}
	

	


	/**
	 * For each project, adds its package names, then its defined symbols, then collects its
	 * installation packages into a map; installation packages are added only after all projects.
	 * Cancellation returns at once.
	 */
	protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter, IProgressMonitor progressMonitor) throws CoreException {
	
		List openProjects = MathematicaProjectModelManager.getAllOpenProjectsWithMathematicaNature();
		
		int projectCount = openProjects.size();
		// Two units per project, one after package names and one after installation names; for
		// example, 3 projects give 6 units.
		progressMonitor.beginTask("Load Caches", projectCount * 2);
		
		
		
		HashMap allInstallationPackages = new HashMap();
		

		for (Iterator iterator = openProjects.iterator(); iterator.hasNext();) {
			IProject currProj = (IProject) iterator.next();
			
			MathematicaProjectModel currMathematicaProject = MathematicaProjectModelManager.getProjectForIProject(currProj);
			
			Set allKnownPackageNames = currMathematicaProject.getAllKnownPackageNames();
			
			for (Iterator nameIterator = allKnownPackageNames.iterator(); nameIterator.hasNext();) {
				String currPackageName = nameIterator.next().toString();
				// Empty package names are skipped.
				if (currPackageName.length()>0)
				contentProvider.add(new PackageToProject(currPackageName, currProj, null, false), itemsFilter);
				
				if (progressMonitor.isCanceled()) {
					return;
				}
				
			}
			progressMonitor.worked(1);
			
			List allDefinedSymbols = currMathematicaProject.getAllDefinedSymbols();
			
			
			
			for (Iterator definedSymbolsIterator = allDefinedSymbols.iterator(); definedSymbolsIterator.hasNext();) {
				QualifiedSymbolName qname = (QualifiedSymbolName) definedSymbolsIterator.next();
				
				// Symbols are added without a file, at position 0, with type 0 (FUNCTION_DEF);
				// validateItem resolves their defining files later.
				contentProvider.add(new QNameToFile(qname, currProj, null, 0,0,null,null, false), itemsFilter);
				if (progressMonitor.isCanceled()) {
					return;
				}
				
				
				
			}
			
			
			
			Set allInstallationPackageNames = currMathematicaProject.getAllKnownInstallationMathematicaPackageNames();
			
			// installation packages are collected by name so each is added only once
			for (Iterator installationNameIterator = allInstallationPackageNames.iterator(); installationNameIterator.hasNext();) {
				String currPackageName = installationNameIterator.next().toString();
				if (currPackageName.length()>0) {
					File file = currMathematicaProject.getInstallationPackageNameToFile(currPackageName);
					// put replaces an earlier entry of the same name, so a package reported by
					// several projects stays bound to the last of them.
					allInstallationPackages.put(currPackageName, new PackageToProject(currPackageName, currProj, file, true));
				}
				
				
				if (progressMonitor.isCanceled()) {
					return;
				}
				
			}
			
			progressMonitor.worked(1);
		}
		
		// Added only after every project is read, so duplicate names are already merged.
		for (Iterator installationPackageIterator = allInstallationPackages.values().iterator(); installationPackageIterator.hasNext();) {
			PackageToProject pack = (PackageToProject) installationPackageIterator.next();
			contentProvider.add(pack, itemsFilter);
			
			
			if (progressMonitor.isCanceled()) {
				return;
			}
			
		}
		
		
		
		
		
		if (progressMonitor != null) progressMonitor.done();
		
		
	}
	
	
	/**
	 * The base dialog keeps its stored state, such as history, in these plugin settings.
	 */
	protected IDialogSettings getDialogSettings() {
		return MEETPlugin.getDefault().getDialogSettings();
	}

	public String getElementName(Object item) {
		
		// The prefix is joined to the item text with no separator.
		return "Look up symbol or package names" + item.toString();
	}

	protected Comparator getItemsComparator() {
		return fItemsComparator;
	}

	/**
	 * Casts without checking, so items must be lookup items. Symbols get their definitions listed
	 * and the first one selected; packages get a file handle resolved. A project without a model
	 * changes nothing, and OK is returned in every case.
	 */
	protected IStatus validateItem(Object item) {
		LookupModelItem symbol = (LookupModelItem) item;
		IProject currProj = (symbol).getProject();
		
		MathematicaProjectModel mProj = MathematicaProjectModelManager.getProjectForIProject(currProj);
		
		final List elements = new ArrayList();
		
		
		
		
		if (mProj != null) {
			
			if (!(symbol instanceof PackageToProject)) {	

				
				
				// The lookup uses the short name, not the package-qualified name.
				Collection files = mProj.getFileHandlesForSymbol(symbol.getQName().getShortname());
				
				
				for (Iterator filesForSymbolIterator = files.iterator(); filesForSymbolIterator.hasNext();) {
					DefinitionLocator currDefinitionLocator = (DefinitionLocator) filesForSymbolIterator.next();
					
					
					// The locator holds a project name, which is resolved through the workspace
					// root.
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(currDefinitionLocator.getProject());
					
					if (project != null) {
					
						IFile fileForSymbol = project.getFile(currDefinitionLocator.getFilename());
						if (fileForSymbol !=null) { 
							// Type becomes MESSAGE_DEF whenever the usage message is not exactly
							// "", so a null message also counts; for example "" keeps 0,
							// FUNCTION_DEF.
							int type = 0;
							
							if (!"".equals(currDefinitionLocator.getUsageMessage())) {
								type = LookupModelItem.MESSAGE_DEF;
							}
							QNameToFile name = new QNameToFile(symbol.getQName(), project, fileForSymbol, 
									currDefinitionLocator.getPosition(), type,
									currDefinitionLocator.getUsageMessage(), currDefinitionLocator.getFunctionTemplate(), false);
							
							elements.add(name);
						}
					}
					
					
				 
				}
				// Replaces the table contents with the definitions found, which may be none.
				fExtendedContentArea.setInput(elements.toArray());
				
				// Selects and adopts the first definition when there are rows; with none, the
				// result and details label are cleared.
				Display.getCurrent().syncExec(new Runnable() {
					public void run() {
						if (fExtendedContentArea.getTable().getItemCount() > 0) {
							if (elements.size() > 0) {
								List tmp = new ArrayList();
								tmp.add(elements.get(0));
								fCurrentItem = tmp;
								setCurrentItem(tmp);	
								fExtendedContentArea.getTable().select(0);
							}
						} else {
							setCurrentItem(Collections.EMPTY_LIST);
						}
						fExtendedContentArea.refresh();
					}					
				});

			} else {
				// resolve the package's file handle if none is known yet
				PackageToProject pack = (PackageToProject) symbol;
				// Looks up a handle only when neither an IFile nor a File is known, so
				// installation packages keep the File set while loading.
				if (pack.getFile() == null && pack.getJavaIoFile() == null) {
					pack.setFile(mProj.getIResourceForPackageName(symbol.getQName().getPackageName()));
				}
				
				ArrayList packs = new ArrayList();
				packs.add(pack);
				setCurrentItem(packs);
			}
			
			
		}
		
		
		
		
		return Status.OK_STATUS;
	}

	/**
	 * Updates the details label from the first item; it needs fDetailsLabel, so
	 * createExtendedContentArea must have run.
	 */
	protected void setCurrentItem(List tmp) {
		fCurrentItem = tmp;
		
		if (fCurrentItem.size() > 0) {
			// Assumes the list holds lookup items; an empty list passes null, which clears the
			// label.
			formatCustomDetailsLabel(((LookupModelItem) fCurrentItem.get(0)));
		} else {
			formatCustomDetailsLabel(null);
		}
		
	}

	/**
	 * Package items show "name - project path"; symbols show their usage message if non-empty,
	 * otherwise their function template; null gives empty text.
	 */
	private void formatCustomDetailsLabel(LookupModelItem element) {
		String label = "";
		if (element instanceof PackageToProject) {
			PackageToProject tuple = (PackageToProject) element;
			
			label = tuple.fPackageName + " - " + tuple.getProject().getFullPath().toOSString();
		} else if (element instanceof QNameToFile) {
			QNameToFile nameToFile = (QNameToFile) element;
		
			String usageMessage = nameToFile.getUsageMessage();
			if (usageMessage != null && usageMessage.length() > 0) {
				label += usageMessage;

				
			} else {
				String functionTemplate = nameToFile.getFunctionTemplate();

				if (functionTemplate != null) {
					label += functionTemplate;
				}
			}
		}		
	
		fDetailsLabel.setText(label);
		
	}

	/**
	 * Reads fCurrentItem rather than the base dialog's list selection.
	 */
	public Object getFirstResult() {
		if (fCurrentItem.size() > 0) {
			return fCurrentItem.get(0);
		}
		return null;
	}
	
	/**
	 * Same list as an array; the null guard yields an empty array.
	 */
	public Object[] getResult() {
		if (fCurrentItem != null) {
			return fCurrentItem.toArray();			
		} else {
			return new Object[] {};
		}
	}

}
