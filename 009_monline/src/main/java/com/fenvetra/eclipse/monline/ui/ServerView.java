/*
 * Provides a workbench view that shows the remote file tree held by the shared RemoteFilesModel
 * singleton, with a search box that narrows the tree and actions for signing in and out,
 * refreshing, creating folders, cloning a remote folder into a new workspace project, setting up a
 * mapping, listing API objects and embedding an API call. The constructor registers the view with
 * the workspace and the model, and createPartControl builds the widgets, the filter and all
 * actions. Most actions end in refreshRemoteFilesView, which pushes the model's current Root into
 * the tree viewer. Filtering runs through the shared fFolderIndex set: the search box rebuilds it
 * by walking the tree, and the ViewerFilter reads it on every refresh. Remote reads go through
 * ServerFetchTask subclasses run by the model, and their text and headers then feed a read-only
 * editor input.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.wizards.BasicProjectWizard;
import com.fenvetra.eclipse.monline.MOnlinePlugin;
import com.fenvetra.eclipse.monline.filemodel.CloudObject;
import com.fenvetra.eclipse.monline.filemodel.Container;
import com.fenvetra.eclipse.monline.filemodel.Element;
import com.fenvetra.eclipse.monline.filemodel.File;
import com.fenvetra.eclipse.monline.filemodel.FileCopyPair;
import com.fenvetra.eclipse.monline.filemodel.FileMapper;
import com.fenvetra.eclipse.monline.filemodel.Folder;
import com.fenvetra.eclipse.monline.filemodel.RemoteFilesModel;
import com.fenvetra.eclipse.monline.filemodel.Root;
import com.fenvetra.eclipse.monline.filemodel.WebUpdateListener;
import com.fenvetra.eclipse.monline.ui.mappingwizard.MappingSetupUtilities;
import com.fenvetra.eclipse.monline.ui.mappingwizard.MappingWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.json.JSONObject;

/**
 * Implements three listener interfaces, but the constructor registers only the workspace and model
 * web-update listeners.
 */
public class ServerView extends ViewPart
		implements IResourceChangeListener, IPerspectiveListener2, WebUpdateListener {

	static String fErrorTitle = "Wolfram Cloud Setup";
	static String fNoProjectSelected = "You must select a project for mapping files with the server.";
	/**
	 * View id used by setBuildViewVisible to look this view up with page.findView.
	 */
	public static String Name = "com.fenvetra.eclipse.monline.server.view";
	
	final static String fNoMapping = "No mapping set for this project.";
	IProject[] fProjects = null;
	/**
	 * Created in createPartControl and hidden until refreshRemoteFilesView finds a model root, so
	 * it is null before the part control exists.
	 */
	TreeViewer fRemoteFilesTreeViewer;
	/**
	 * Parent shell for every dialog this view opens; it is set in createPartControl.
	 */
	Shell fShell;
	Label fWolframCloudLabel;
	Label fMappingLabelExtra, fMappingLabelLocal;
	Label fUserIDLabel;
		
	
	/**
	 * Registers at construction time, before any widgets exist; the model listener is what lets
	 * userIDUpdated hide the tree after sign-out.
	 */
	public ServerView() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		remoteFiles.addWebUpdateListener(this);
	}
	
	
	@Override
	public void createPartControl(Composite parent) {
		
		fShell = parent.getShell();
				
		GridLayout parentGridLayout = new GridLayout();
		parentGridLayout.numColumns = 1;
		// The first argument is replaced by the FILL horizontal alignment set on the next line.
		GridData parentGridLayoutData = new GridData(32, SWT.FILL, true, true);
		parentGridLayoutData.horizontalAlignment = SWT.FILL;
		parentGridLayoutData.verticalAlignment = SWT.FILL;
		parentGridLayoutData.grabExcessVerticalSpace = true;
		parentGridLayoutData.grabExcessVerticalSpace = true;

		parent.setLayout(parentGridLayout);
		parent.setLayoutData(parentGridLayoutData);
		
		// Wolfram Cloud Clone button and text filter
		Composite buttonComposite = createComposite(parent, 2);
		
		// Created on parent rather than on buttonComposite, so it takes its own row below the
		// buttons; it is final so the modify listener and the ViewerFilter can both read its text.
		final Text t = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		t.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) { // filter
				// collect the elements matching the filter text, then refresh the tree
				if (t.getText().trim().length() < 1) {
					fFolderIndex = null;
				} else {
					if (fRemoteFilesTreeViewer != null) {
						Object input = fRemoteFilesTreeViewer.getInput();
						if (input instanceof Root) {
							Root tmpRoot = (Root)input;
							fFolderIndex = calculateFoldersToShow(t.getText(), tmpRoot);
						}
					}
				}
				// Expanding before the refresh lets matches deep in the tree show without the user
				// opening each folder.
				fRemoteFilesTreeViewer.expandAll();
				fRemoteFilesTreeViewer.refresh();
				
			}
		});
				
		GridData textLayoutData = new GridData();
		textLayoutData.horizontalAlignment = SWT.FILL;
		textLayoutData.grabExcessHorizontalSpace = true;
		t.setLayoutData(textLayoutData);
				
		Button cloneButton = new Button(buttonComposite, SWT.NONE);
		cloneButton.setText("Clone Folder...");
		cloneButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				cloneFolder();
			}
		});
		// This nested one-column composite fills the second column of buttonComposite, next to the
		// clone button.
		Composite buttonComposite1 = createComposite(buttonComposite, 1);

		// contains the Setup Mapping Wizard button
		Button setupMappingButton = new Button(buttonComposite1, SWT.NONE);
		setupMappingButton.setText("Setup Mapping...");
		setupMappingButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				openSetupMappingWizard();				
			}
		});
		
		// Your Wolfram Cloud
		fWolframCloudLabel = new Label(parent, SWT.NONE);		
		fWolframCloudLabel.setText("Your Wolfram Cloud files (use 'Clone Folder' to get files)");
	
		// Remote files
		Composite remote = createTreeViewerComposite(parent, 1);
		// An empty placeholder Root gives the viewer an input before any server data exists.
		Root r = new Root(new Element[0]);
		fRemoteFilesTreeViewer = RemoteFilesDialog.createRemoteViewControl(remote, r);
		fRemoteFilesTreeViewer.getControl().setVisible(false);
		
		// When the shared model is already connected, the tree is filled at once instead of
		// waiting for Sign In.
		if (RemoteFilesModel.getInstance().isConnected()) {
			refreshRemoteFilesView();
		}	
				
		// double-click leads to viewer 
		fRemoteFilesTreeViewer.addDoubleClickListener(new IDoubleClickListener() {	
			@Override
			public void doubleClick(DoubleClickEvent event) {
				viewRemoteFile();
			}
		});		
		
		ColumnViewerToolTipSupport.enableFor(fRemoteFilesTreeViewer);
		
		// With auto-expand at all levels, every setInput in refreshRemoteFilesView shows the whole
		// tree opened.
		fRemoteFilesTreeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		ViewerFilter filter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (fFolderIndex == null) {
					return true;
				}
				
				// Matching files are not in the index themselves; handleContainer adds their
				// ancestors, and the File test below decides the files.
				if (fFolderIndex.contains(element)) {
					return true;
				}
				
				// Keeps the top-level containers so the tree never loses its first level while
				// filtering.
				if (parentElement instanceof Root) {
					return true;
				}
				
				if (element instanceof File) {
					File theFile = (File)element;
					String filterText = t.getText();
					if (filterText == null ||
						filterText.trim().length() < 1) {
						return false;
					} else {
						String lowercaseFilterText = filterText.trim().toLowerCase();
						// A File with a null name falls through to the final false and is hidden.
						if (theFile.getName() != null) {
							
							if (!theFile.getName().toLowerCase().contains(lowercaseFilterText) &&
								!theFile.getPath().toLowerCase().contains(lowercaseFilterText)) {																
								return false;
							} else {
								return true;
							}
						}
					}
				}
				return false; 
			}
		};
		fRemoteFilesTreeViewer.addFilter(filter);
		
		// setup toolbar (for "refresh" and "logout" buttons)
		IToolBarManager bars = getViewSite().getActionBars().getToolBarManager();
		
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
		
		// Sign in / sign out commands
		Action login = new Action() {
			// Sign In only re-reads the model's root through refreshRemoteFilesView; it makes no
			// other call on the model.
			public void run() {
				refreshRemoteFilesView();
			}
			
			public ImageDescriptor getImageDescriptor() {
				// A failed icon lookup is printed and null is returned, so the action appears
				// without an image.
				try {
					return MOnlinePlugin.getDefault().getImageCache().getDescriptor("icons/login.png");
				} catch (Exception e) {
					e.printStackTrace();
				}					
				return null;
			}
			
			public void run(IAction action) {
				// run(IAction) delegates to run() in every action here, so menu and toolbar
				// invocations behave the same.
				run();
			}
			
			public String getText() {
				return "Sign In";
			}
			
			public String getDescription() {
				return "Sign in to your Wolfram Cloud account";
			}
			
			public String getToolTipText() {
				return "Sign in to your Wolfram Cloud account";
			}
		};
		
		menuManager.add(login);
		// Sign in and sign out go to the toolbar through IconAndLabelToolbarContributionItem,
		// while refresh, clone and create folder are added as plain actions.
		bars.add(new IconAndLabelToolbarContributionItem(login));

		Action logout = new Action() {
			public void run() {
				logout();
			}
			
			public ImageDescriptor getImageDescriptor() {
				try {
					return MOnlinePlugin.getDefault().getImageCache().getDescriptor("icons/logout.png");
				} catch (Exception e) {
					e.printStackTrace();
				}					
				return null;
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "Sign out";
			}
			
			public String getDescription() {
				return "Sign out";
			}
			
			public String getToolTipText() {
				return "Sign out";
			}
		};
		bars.add(new IconAndLabelToolbarContributionItem(logout));
		menuManager.add(logout);
		
		// Refresh button
		Action refresh = new Action() {
			public void run() {
				// Asks the model to refresh first, then re-reads its root into the viewer.
				refresh();
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "Refresh View";
			}
			
			public ImageDescriptor getImageDescriptor() {
				return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO);
			}
			
			public String getDescription() {
				return "Refresh the file tree";
			}
			
			public String getToolTipText() {
				return "Refresh the file tree";
			}
		};
		
		bars.add(refresh);
		menuManager.add(refresh);
		
		// clone this folder 
		Action clone = new Action() {
			public void run() {
				cloneFolder();
			}
			public void run(IAction action) {
				run();
			}
			public String getText() {
				return "Clone Folder...";
			}
			public ImageDescriptor getImageDescriptor() {
				return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY);
			}
			public String getDescription() {
				return "Clone Server Folder to Workspace";
			}
			public String getToolTipText() {
				return "Clone Server Folder to Workspace";
			}
		};		
		bars.add(clone);
		menuManager.add(clone);

		// context menu command for viewing a remote file
		Action viewFile = new Action() {
			public void run() {
				viewRemoteFile();
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "View";
			}
			
			public String getDescription() {
				return "View";
			}
			
			public String getToolTipText() {
				return "View";
			}
		};		
		
		// used to display your Instant APIs in some dialog 
		Action depl = new Action() {
			public void run() {
				showUsersInstantAPIs();
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "Your InstantAPIs...";
			}
			
			public String getDescription() {
				return "Your InstantAPIs...";
			}
			
			public String getToolTipText() {
				return "Your InstantAPIs...";
			}
		};

		Action embed = new Action() {
			public void run() {
				embedWolframCloud();
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "Embed Cloud API...";
			}
			
			public String getDescription() {
				return "Embed Wolfram Cloud API";
			}
			
			public String getToolTipText() {
				return "Embed Wolfram Cloud API";
			}
		};
		
		// quick "Create Folder" below the current folder, prompts for the folder name
		Action createFolder = new Action() {
			public void run() {
				// The default path comes from the selected element; when nothing is selected or
				// its path is empty, the first Folder among the root's containers is used, but
				// only when the root has more than one container. For example, containers [a
				// non-folder, Folder "/u/docs"] prefill "/u/docs", while a single container leaves
				// the field empty.
				String folderRoot = "";
				Element remoteTreeSelection = getRemoteTreeSelection();
				if (remoteTreeSelection != null) {
					folderRoot = remoteTreeSelection.getPath();
				}
				if ("".equals(folderRoot)) {
					Root currentRoot = RemoteFilesModel.getInstance().getRoot(false);
					Element[] containers = currentRoot != null ? currentRoot.getContainers() : null;
					if (containers != null && containers.length > 1) {
						for (int i = 0; i < containers.length; i++) {
							Element currElement = containers[i];
							if (currElement instanceof Folder) {
								Folder currFolder = (Folder)currElement;
								folderRoot = currFolder.getPath();
								break;
							}
						}
					}
				}
				// The dialog has no validator; the user edits the prefilled path into the full
				// path of the new folder, and createFolder receives the trimmed value only when OK
				// is pressed.
				InputDialog inputDialog = new InputDialog(fShell, "Folder name", "Folder name", folderRoot, null);
				inputDialog.open();
				if (inputDialog.getReturnCode() == InputDialog.OK) {
					String name = inputDialog.getValue().trim();
					createFolder(name);
				}
			}
			
			public void run(IAction action) {
				run();
			}
			
			public String getText() {
				return "Create Folder...";
			}
			
			public ImageDescriptor getImageDescriptor() {
				return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
			}
			
			public String getDescription() {
				return "Create Folder...";
			}
			
			public String getToolTipText() {
				return "Create Folder";
			}
		};
		menuManager.add(createFolder);
		bars.add(createFolder);
		menuManager.add(depl);
		menuManager.add(embed);
		
		// Together with setRemoveAllWhenShown(true) below, the menu is emptied before each show
		// and rebuilt by menuAboutToShow from the current selection; without that, items would
		// pile up on every opening.
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(fRemoteFilesTreeViewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
		    public void menuAboutToShow(IMenuManager manager) {
		    	// An empty selection leaves the menu empty.
		    	if (fRemoteFilesTreeViewer.getSelection().isEmpty()) {
		    		return; 		
		    	}
		    	if (fRemoteFilesTreeViewer.getSelection() instanceof IStructuredSelection) {		    		
		    		Element remoteTreeSelection = getRemoteTreeSelection();
		    		if (remoteTreeSelection != null) {
		    			// A Folder gets create folder and clone; a File or CloudObject gets view.
		    			// The two checks are independent, so an element matching both gets all
		    			// three.
		    			if (remoteTreeSelection instanceof Folder) {
			    			manager.add(createFolder);
			    			manager.add(clone);
			    		}
			    		if (remoteTreeSelection instanceof File || 
			    			remoteTreeSelection instanceof CloudObject) {
			    			manager.add(viewFile);
			    		}    			
		    		}	    		
		    	}
		    }
		});
		menuMgr.setRemoveAllWhenShown(true);
		fRemoteFilesTreeViewer.getControl().setMenu(menu);
	
	}
	
	/**
	 * Builds a childless Folder for the path and asks the model to create it remotely with a
	 * NullProgressMonitor, so no progress is shown. The new element is then looked up in the root
	 * from getRoot(true), the view is re-filled from getRoot(false), and the viewer scrolls to the
	 * found element.
	 */
	protected void createFolder(String path) {
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();		
		Folder f = new Folder(path, "", new Element[0]);
		remoteFiles.createRemoteFolder(f, new NullProgressMonitor());
		Element newFolder = remoteFiles.getRoot(true).findElement(path);
		refreshRemoteFilesView();
		fRemoteFilesTreeViewer.reveal(newFolder);
	}
	
	/**
	 * Creates a TLS context with default key and trust managers, registers it for the https scheme
	 * on port 443 in the base client's scheme registry, and returns a new DefaultHttpClient that
	 * shares the base client's connection manager and parameters. Any exception makes the method
	 * return null.
	 */
	DefaultHttpClient wrapClient(HttpClient base) {
	    try {
	        SSLContext ctx = SSLContext.getInstance("TLS");
	        // default trust managers: server certificates and host names are verified
	        ctx.init(null, null, null);
	        SSLSocketFactory ssf = new SSLSocketFactory(ctx);
	        ClientConnectionManager ccm = base.getConnectionManager();
	        SchemeRegistry sr = ccm.getSchemeRegistry();
	        sr.register(new Scheme("https", ssf, 443));
	        return new DefaultHttpClient(ccm, base.getParams());
	    } catch (Exception e1) {
		}
        return null;
	}
	
	/**
	 * Prompts for an API URL and builds a request URL from the configured server's host. It sends
	 * the request, takes the string at CodeSection.Content from the JSON reply and writes it into
	 * a new source file of the active editor's project. Cancelling the dialog ends the method
	 * before any request.
	 */
	protected void embedWolframCloud() {
		// open dialog to paste CloudDeploy URL into here 
		InputDialog inputDialog = new InputDialog(fShell, "InstantAPI URL", "Paste the InstantAPI URL", "", null);
		if (inputDialog.open() != InputDialog.OK) {
			return;
		}
				
		String url = inputDialog.getValue().trim();
		
		String host = "http://dev-host.example";	
		try {
			URI tmpHost = new URI(MOnlinePlugin.getMOnlineServer());
			String scheme = tmpHost.getScheme();
			host = (scheme != null ? scheme : "https") + "://" + tmpHost.getHost();
			System.out.println(host);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		String embedUUID = "00000000-0000-0000-0000-000000000000"; // default
		// A non-blank override from the plugin replaces the built-in id, and the override is used
		// untrimmed.
		String embedOverride = MOnlinePlugin.getEmbedUUID();
		if (embedOverride != null &&
			embedOverride.trim().length() > 0) {
			embedUUID = embedOverride;
		}		
		String finalURL = host.concat("/objects/").concat(embedUUID).concat("?url=").concat(url).concat("&env=Java&sig=Automatic");
		System.out.println(finalURL);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only https URLs get the TLS-wrapped client; http URLs use the plain default client.
		if (finalURL.trim().startsWith("https")) {
			httpClient = wrapClient(httpClient);
		}
		HttpGet call = new HttpGet(finalURL);
		
		HttpResponse response = null;
		try {
			response = httpClient.execute(call);
		} catch (Exception e) {
			MEETPlugin.log(e);
		}		
		// A failed request has already been logged and leaves response null, so nothing is
		// written.
		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String text = null;
				try {
					text = EntityUtils.toString(entity);
					System.out.println(text);
					
					// A reply without a CodeSection object or without a string Content throws
					// here, and the catch below logs it.
					JSONObject jsonObj = new JSONObject(text);
					JSONObject object = (JSONObject)jsonObj.get("CodeSection");
					System.out.println(object);
					String content = (String)object.get("Content");
					System.out.println(content);
					
					// write the code into a new source file of the active editor's project
					IEditorPart ae = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
					IEditorInput ei = ae.getEditorInput();
					// Only an editor open on a workspace file picks the target project; for other
					// editor inputs nothing is written.
					if (ei instanceof IFileEditorInput) {
						IFileEditorInput fei = (IFileEditorInput)ei;
						IProject proj = fei.getFile().getProject();
						IFile file = proj.getFile("src/WolframCloudCall.java");
						// An existing file is never overwritten, and the content is encoded with
						// the platform default charset.
						if (!file.exists()) {		
							ByteArrayInputStream is = new ByteArrayInputStream(content.toString().getBytes());
					        file.create(is, true, null);
						}
					}
				} catch (Exception e) {
					MEETPlugin.log(e);
				}				
			}			
		}
		
	}

	protected void showUsersInstantAPIs() {
		// Asks the server's /files resource for entries of the API MIME type and runs the query
		// through the model. It reads the result right after runProcess returns, one entry per
		// line.
		ServerQuery sq = new ServerQuery("/files" , new String[][] {{"type", "application/vnd.wolfram.expression.api"}});
		RemoteFilesModel.getInstance().runProcess(sq);
		
		String res = sq.receivedText;
		if (res != null) {
			// For a body such as "a\nb" this gives ["a", "b"]; a null body skips the dialog, while
			// an empty body still yields one empty entry and opens it.
			String[] data = res.split("\n");
			if (data.length > 0) {
				List uuids = Arrays.asList(data);
				EmbedCodeDialog e = new EmbedCodeDialog(fShell, uuids);
				e.open();
			}
		}		
	}

	/**
	 * Depth-first walk that keeps the current ancestor chain on the stack. A file whose path
	 * contains the text, ignoring case, adds every container on the stack, including this one. A
	 * sub-container or CloudObject whose name contains the text, case-sensitively, is added
	 * itself, and every sub-container is searched in turn. For example, text "Ab" under /x/y finds
	 * file /x/y/ab.m through the lowercase path, so x and y go into the set.
	 */
	private void handleContainer(String text, Stack stack, Set set, Container container) {
		stack.push(container);
		Element[] elements = container.getElements();
		for (int i = 0; i < elements.length; i++) {
			Element currElement = elements[i];			
			if (currElement instanceof File) {
				File currFile = (File)currElement;
				String path = currFile.getPath();
				if (path != null) {
					String lowercasePath = path.toLowerCase();
					if (lowercasePath.contains(text.toLowerCase())) {
						// add all on the stack (parents)
						set.addAll(stack);
					}
				}
			}
			if (currElement instanceof Container) {
				Container currContainer = (Container)currElement;
				if (currContainer.getName().contains(text)) {
					set.add(currContainer);
				}
				handleContainer(text, stack, set, currContainer);
			}
			if (currElement instanceof CloudObject) {
				if (currElement.getName().contains(text)) {
					set.add(currElement);
				}				
			}
		}
		// The pop matches the push at the top, so the stack again holds only the ancestors when
		// the caller moves on to the next sibling.
		stack.pop();		
		return;
	}
	
	/**
	 * Null means no filter is active; the search box's listener writes it and the ViewerFilter
	 * reads it, both on the UI thread.
	 */
	private Set fFolderIndex; // elements to keep visible while filtering
	/**
	 * Starts a fresh stack and set for each top-level container; every top-level entry must be a
	 * Container, because each is cast before the walk.
	 */
	private Set calculateFoldersToShow(String text, Root root) {
		Set folderToShow = new HashSet();

		// Go down this tree and find something like text here (simple containment check on file name and folder names)
		Stack stack = new Stack();
		Element[] rootContainers = root.getContainers();
		for (int i = 0; i < rootContainers.length; i++) {
			Container currContainer = (Container)rootContainers[i];			
			handleContainer(text, stack, folderToShow, currContainer);
		}				
		return folderToShow;		
	}
	
	
	void setLayout(Control cont) {
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 1;
		cont.setLayoutData(data);		
	}
	
	/**
	 * Columns may differ in width, and the composite fills horizontally but does not grow
	 * vertically.
	 */
	Composite createComposite(Composite parent, int cols) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = cols;
		gridLayout.makeColumnsEqualWidth = false;
		composite.setLayout(gridLayout);

		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;		
		composite.setLayoutData(data);		
		
		return composite;
	}	
	
	/**
	 * Grabs space in both directions so the tree fills the rest of the view; the columns are equal
	 * width.
	 */
	Composite createTreeViewerComposite(Composite parent, int cols) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout gridLayout = new GridLayout(cols, true);		
		composite.setLayout(gridLayout);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		composite.setLayoutData(data);		
		
		return composite;
		
	}
	
	void refresh() {
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		remoteFiles.refresh();
		refreshRemoteFilesView();				
	}
	/**
	 * Leaves the tree as it is; the view hides it only when userIDUpdated receives null.
	 */
	void logout() {
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		remoteFiles.logout();
	}	
	
	
	/**
	 * Passes the current tree selection, which may be empty, as the wizard's third argument and
	 * null for the other two.
	 */
	void openSetupMappingWizard() {
		ISelection selection = fRemoteFilesTreeViewer.getSelection();
		
		MappingWizard wizard = new MappingWizard(null, null, selection);
		WizardDialog dialog = new WizardDialog(fShell, wizard);
		dialog.open();

	}
	
	/**
	 * Only the first selected item counts; the result is null when the viewer is missing, the
	 * selection is empty or not structured, or the item is not an Element.
	 */
	private Element getRemoteTreeSelection() {
		if (fRemoteFilesTreeViewer != null) {
			ISelection selection = fRemoteFilesTreeViewer.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection theSelection = (IStructuredSelection)selection;
				Object firstElement = theSelection.getFirstElement();

				if (firstElement instanceof Element) {
					return (Element)firstElement;
				}				
			}
		}
		return null;
	}

	void refreshRemoteFilesView() {
		// A null root leaves the viewer untouched, so it stays hidden if it was never shown;
		// setInput re-applies the filter and auto-expand.
		Root root = RemoteFilesModel.getInstance().getRoot(false);
		if (root != null) {
			fRemoteFilesTreeViewer.getControl().setVisible(true);			
			fRemoteFilesTreeViewer.setInput(root);
		}		
	}
	@Override
	public void dispose() {
		super.dispose();
		// Unregister listeners
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}	
	@Override
	public void setFocus() {		
	}
	
	void setBuildViewVisible(IWorkbenchPage page) {
		IViewPart ref = page.findView(Name);
		if (ref != null &&
			! page.isPartVisible(ref)) {
			ref = null;
		}

	}
	@Override
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		setBuildViewVisible(page);
	}
	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
		setBuildViewVisible(page);
	}
	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef,
			String changeId) {
		setBuildViewVisible(page);		
	}
	@Override
	public void userIDUpdated(final String name) {
		// The model may call this off the UI thread, so the work is posted with asyncExec, and the
		// disposed check covers a view closed before the runnable runs. A null name hides the
		// tree; a non-null name does not show it again, which happens only in
		// refreshRemoteFilesView.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (name == null && !fRemoteFilesTreeViewer.getControl().isDisposed()) {
					fRemoteFilesTreeViewer.getControl().setVisible(false);
				}
			}			
		});	
	}
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
	}
	
	/**
	 * A File is read through ServerFetch and a CloudObject through a ServerQuery on
	 * "/files/<uuid>". The text received is opened in an editor through a ReadonlyInput named
	 * after the element.
	 */
	private void viewRemoteFile() {
		Element sel = getRemoteTreeSelection();
		if (sel instanceof Element) {
			IRunnableWithProgress runnable = null;
			boolean isCloudObject = false;
			if (sel instanceof File) {
				File remoteFile = (File)sel;
				runnable = new ServerFetch(remoteFile);
			}
			if (sel instanceof CloudObject) {
				isCloudObject = true;
				CloudObject obj = (CloudObject)sel;
				runnable = new ServerQuery("/files/" + obj.getUUID(), null);
			}
			if (runnable != null) {
				RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
				// An unconnected model gets one refresh attempt, and the fetch runs only if it is
				// connected afterwards; a connected model is refreshed again before the fetch.
				if (! remoteFiles.isConnected()) {
					remoteFiles.refresh();
				}
				if (remoteFiles.isConnected()) {
					remoteFiles.refresh();
					RemoteFilesModel.getInstance().runProcess(runnable);

					String source = "";
					String contentType = null;
					
					// Both ServerFetch and ServerQuery extend ServerFetchTask, so this branch runs
					// for either; ServerFetch never sets headers, so its content type stays null.
					if (runnable instanceof ServerFetchTask) {
						ServerFetchTask x = (ServerFetchTask)runnable;
						source = x.getReceivedText();
						contentType = x.getHeaderValue("Content-Type");
					} 
					
					ReadonlyInput roi = new ReadonlyInput(sel.getDisplayName(), source, contentType);
					IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
					try {
						String editorID = "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor";

						// plain files may use the internal editor registered for their name
						if (!isCloudObject) {
							try {
								IEditorDescriptor  editorDescriptor = IDE.getEditorDescriptor(roi.getName());						
								if (editorDescriptor != null) {
									String tmpID = editorDescriptor.getId();
									if (tmpID != null &&
										editorDescriptor.isInternal()) {
										editorID = tmpID;
									}
								}
							} catch (PartInitException e) {
								MEETPlugin.log(e);
							}
						}
						IDE.openEditor(wp, roi, editorID);
					}
					catch (PartInitException e) {
						MEETPlugin.log(e);
					}
				}
			}			
		}
	}
	
	/**
	 * Holds fetched text in memory as an editor input. exists returns false, which keeps it off
	 * the recently used list, and getPersistable returns null, so it is not restored when the
	 * workbench restarts.
	 */
	class ReadonlyInput implements IEditorInput, IStorageEditorInput {
		String fSource;
		private String fName;
		private String fContentType;

		public ReadonlyInput(String name, String source, String type) {
			fName = name;
			fSource = source;
			fContentType = type;
		}

		public boolean exists() {
			return false;
		}

		public ImageDescriptor getImageDescriptor() {
			return ImageDescriptor.getMissingImageDescriptor();
		}

		public String getName() {
			return fName;
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		/**
		 * For the API MIME type the result is the prefix, then " - APIFunction", then " - " and
		 * the name; other types skip the middle part.
		 */
		public String getToolTipText() {
			// mark API functions in the tooltip
			String toolTip = "(Wolfram Cloud)";
			if (fContentType != null &&
				"application/vnd.wolfram.expression.api".equals(fContentType)) {
				toolTip = toolTip.concat(" - APIFunction");
			}			
			return toolTip + " - " + fName;
		}

		public Object getAdapter(Class adapter) {
			adapter.equals(ResourceMapping.class);
			return null;
		}

		public IPath getPath(Object element) {
			return null;
		}

		/**
		 * Each getContents call makes a new stream from fSource's bytes in the platform default
		 * charset, so an editor can read it more than once; the storage is read-only and has no
		 * path.
		 */
		public IStorage getStorage() throws CoreException {
			return new IStorage() {
				public InputStream getContents() throws CoreException {
					ByteArrayInputStream bais = new ByteArrayInputStream(fSource.getBytes());
					return bais;
				}

				public IPath getFullPath() {
					return null;
				}

				public String getName() {
					return fName;
				}

				public boolean isReadOnly() {
					return true;
				}

				public Object getAdapter(Class adapter) {
					return null;
				}
			};
		}
	}
	
	/**
	 * Reads a file's contents through the model with a FileCopyPair whose second part is null; it
	 * sets only receivedText.
	 */
	class ServerFetch extends ServerFetchTask implements IRunnableWithProgress {
		private File fRemoteFile;
		public ServerFetch(File remoteFile) {
			fRemoteFile = remoteFile;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
			receivedText = remoteFiles.fetchFileContents(new FileCopyPair(fRemoteFile, null), monitor);			
		}	
	}
	
	/**
	 * Result holder filled by a subclass's run; callers read it after the model has run the task.
	 */
	public static class ServerFetchTask {
		protected String receivedText;
		protected Map<String, String> headers; // headers returned by service
		public String getReceivedText() {
			return receivedText;
		}

		/**
		 * Returns null when the task stored no headers, as with ServerFetch.
		 */
		public String getHeaderValue(String name) {
			if (headers != null) {
				return headers.get(name);
			}
			return null;
		}
	}
	
	/**
	 * Fetches a server path with optional query pairs, each written as {name, value};
	 * viewRemoteFile passes null for no query. It stores both the response body and its headers.
	 */
	public static class ServerQuery extends ServerFetchTask implements IRunnableWithProgress {
		private String fPath;
		private String[][] fQuery;
		
		public ServerQuery(String path, String[][] query) {
			fPath = path;
			fQuery = query;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
			RemoteFilesModel.Response resp = remoteFiles.fetchResourceContentsWithHeaders(fPath, fQuery, monitor);
			receivedText = resp.body;
			headers = resp.headers;
		}					
	}
	
	/**
	 * Works only for a mappable Folder. It asks for a new project name, defaulting to the folder's
	 * display name, with a validator that rejects names of existing workspace projects.
	 */
	private void cloneFolder() {
		Element sel = getRemoteTreeSelection();
		if (sel instanceof Folder) {
			Folder f = (Folder)sel;
			if (f.isMappable()) {
				// open input dialog box
				InputDialog inputDialog = new InputDialog(fShell, "Clone Wolfram Cloud folder into new project", "Name for new project ", sel.getDisplayName(), new IInputValidator() {					
					@Override
					public String isValid(String newText) {
						//if a project exist in the workspace with the same name, return an error message
						IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(newText);
						if (proj != null && proj.exists()) {
							return "Project with name '" + newText + "' already exists.";
						}
						return null;
					}
				});
				int ret = inputDialog.open();
				if (ret == InputDialog.OK) {
					String newProjectName = inputDialog.getValue();
					if (newProjectName != null) {
						IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(newProjectName);
						// Checked again because the validator's answer may be stale by the time OK
						// is pressed.
						if (!project.exists()) {
							try {
								// Order matters: the project is created and opened before its
								// nature and mapping settings are applied, and the mapping is
								// written before the FileMapper is requested and pulls the files.
								// A CoreException at any step is logged, and the steps already
								// done stay in place.
								project.create(null);
								project.open(null);							
								BasicProjectWizard.makeMathematicaProject(project, "com.fenvetra.eclipse.MEET.SimpleMathematicaNature");
								MappingSetupUtilities.writeMappingSettings(project.getName(), (Folder)sel, "");								
								FileMapper fileMapper = MappingSetupUtilities.getFileMapper(project);
								fileMapper.pullFromServer();
							} catch (CoreException e1) {
								MEETPlugin.log(e1);
							}
						}
					}
				}
			}
		}
	}	
	
}
