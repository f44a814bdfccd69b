/*
 * Shows the results of Wolfram Language test runs in an Eclipse view: a tree of runs, result lists
 * and results, a coloured status strip, a per-run and a per-suite progress bar, and a details
 * pane. The constructor registers the view with the testing plugin, the ResultCollector and the
 * kernel launch listeners, and createPartControl then builds the widgets and actions. Result
 * providers drive the view through the testRunAdded, testRunStarted, testCase*, testRunFinished
 * and testSuite* callbacks. These callbacks update the shared fields fHasFailures, fDescription,
 * fIsTestSuite and fTestRunAdded, then push widget changes onto the UI thread with syncExec. A
 * double-click opens the test file and selects the line of the matching TestID rule, which is
 * found by walking the source model with RulePositionVisitor. If the kernel launch is removed
 * while a run is active, the run is marked incomplete.
 */
package com.fenvetra.eclipse.testing.views;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.QuitKernel;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractASTVisitor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.eclipse.testing.MathematicaTestingToolsPlugin;
import com.fenvetra.eclipse.testing.TestUtilities;
import com.fenvetra.eclipse.testing.results.ITestRunAddListener;
import com.fenvetra.eclipse.testing.results.ITestRunListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.TestFailure;
import com.fenvetra.eclipse.testing.results.TestProblem;
import com.fenvetra.eclipse.testing.results.TestResult;
import com.fenvetra.eclipse.testing.results.TestResultList;
import com.fenvetra.eclipse.testing.results.TestRun;
import com.fenvetra.eclipse.testing.results.TestSearcher;
import com.fenvetra.eclipse.testing.results.munit.ResultCollector;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Besides receiving ITestRunListener callbacks from providers, the view gets ITestRunAddListener
 * notices from ResultCollector whenever a new run is added; its ISelectionListener method does
 * nothing.
 */
public class MathematicaTestingView extends ViewPart implements
		ISelectionListener, ITestRunListener, ITestRunAddListener {

	/**
	 * Public constant holding this view's identifier string.
	 */
	public static final String NAME = "MathematicaTestingPlugin.views.MathematicaTestingView";

	/**
	 * The tree's content comes from ViewContentProvider; its input is the ResultProvider of the
	 * current run once testRunStarted has fired.
	 */
	private TreeViewer viewer;

	/**
	 * Vertical split with the result tree on top and the details text below.
	 */
	private SashForm resultSash;

	/**
	 * Its maximum is set to the provider's declared test count when a run starts, and it advances
	 * once per reported test case.
	 */
	private ProgressBar fResultProgressbar;

	/**
	 * Visible only while fIsTestSuite is true; its maximum is the suite length, and it advances
	 * once each time a run starts.
	 */
	private ProgressBar fSuiteProgressbar;

	/**
	 * Read-only pane showing the failure message and reason of the selected TestProblem, or
	 * "Details..." at run start.
	 */
	private Text detailsTextField;

	/**
	 * Both colours are created in createPartControl and disposed in dispose; they become the
	 * status label's background (red when fHasFailures, green otherwise).
	 */
	private Color failureColor;
	private Color successColor;

	/**
	 * Supplies go-into/back navigation actions to both the context menu and the toolbar.
	 */
	private DrillDownAdapter drillDownAdapter;

	/**
	 * Opens an ExpressionComparator on fSelectedTestFailure; SelectionChangeListener enables it
	 * only while a TestFailure is the first selected element.
	 */
	private Action expressionCompareAction_;

	/**
	 * Coloured strip above the progress bars whose background reflects fHasFailures.
	 */
	private Label progressLabel;

	/**
	 * Run by the double-click listener; what it does depends on the type of the first selected
	 * element.
	 */
	private Action doubleClickAction_;

	/**
	 * Tracks kernel launches so that a kernel going away during an active test run is reported as
	 * an incomplete run.
	 */
	public class TestLaunchListener implements ILaunchListener {
		/**
		 * Set by launchAdded and cleared by the next launchRemoved, so each added launch triggers
		 * the incomplete-run handling at most once.
		 */
		boolean fLaunchAdded = false;

		/**
		 * The constructor also calls this with a null launch when a kernel is already running, so
		 * the launch argument is never read.
		 */
		public void launchAdded(ILaunch launch) {
			fLaunchAdded = true;
			// fTerminateAction is still null when the constructor calls this, because makeActions
			// runs later in createPartControl; in that case enabling is skipped.
			if (fTerminateAction != null)
				fTerminateAction.setEnabled(true);
		}

		public void launchChanged(ILaunch launch) {
		}

		/**
		 * Acts only when a launch was seen and a run is still in progress (fTestRunAdded), which
		 * means the kernel quit before the run finished.
		 */
		public void launchRemoved(ILaunch launch) {
			try {
				if (fLaunchAdded) {
					fLaunchAdded = false;
					if (fTestRunAdded) {
						handleTestRunExecutionFailed();
					}
				}
			} catch (Throwable t) {

				// Any Throwable is logged here instead of propagating into the launch manager's
				// notification loop.
				MEETPlugin.log(IStatus.ERROR, t.getMessage(), t);
			}
		}
	}

	boolean fIsTestSuite = false; // true when running a testSuite

	int fTestSuiteLength = 0; // size of testSuite

	/**
	 * Set to true by failure, message-failure and fatal callbacks; reset at the start of a
	 * non-suite run and at suite start, so within a suite it stays true across runs.
	 */
	boolean fHasFailures = false; // current status

	/**
	 * Extended with the incomplete-run notice or the suite totals, and passed to
	 * setContentDescription by updateViewData.
	 */
	String fDescription = ""; // displayed under progress bar

	/**
	 * Set by SelectionChangeListener when a TestFailure is selected; it keeps the last failure
	 * even after the selection moves elsewhere.
	 */
	TestFailure fSelectedTestFailure;

	/**
	 * Parent shell for the comparator dialog opened by the compare action.
	 */
	Shell fShell;

	/**
	 * True from testRunAdded until testRunFinished, testSuiteFinished or
	 * handleTestRunExecutionFailed; it gates the incomplete-run handling.
	 */
	private boolean fTestRunAdded = false;

	private TestLaunchListener fTestLaunchListener;

	/**
	 * Title of the error dialog shown by testFatal.
	 */
	private String fFatalErrorTitle = "Wolfram Language Tester Fatal Error";

	/**
	 * Loads icons relative to the plugin bundle root; it is disposed along with its images in
	 * dispose.
	 */
	private ImageCache fImageCache;

	/**
	 * Quit-kernel toolbar action; it is registered as a launch listener in createTerminateAction
	 * and unregistered in dispose.
	 */
	private QuitKernel fTerminateAction;

	/**
	 * Feature flag for enabling prototype test coverage checking
	 */
	private boolean testingCoverageEnabled = false;

	/**
	 * Refreshed from the result-markers preference at every testRunAdded; when true,
	 * testCaseFailure adds a marker at the failing test's line.
	 */
	private boolean fMarkersForTests = false;

	/*
	 * The content provider class is responsible for providing objects to the
	 * view. It can wrap existing objects in adapters or simply return objects
	 * as-is. These objects may be sensitive to the current input of the view,
	 * or ignore it and always show the same content (like Task List, for
	 * example).
	 */

	class ViewContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * Until a ResultProvider becomes the input, the input is the view site, so the tree shows
		 * a single "No tests" string.
		 */
		public Object[] getElements(Object parent) {
			if (parent instanceof ResultProvider) {
				return ((ResultProvider) parent).getElements();
			}
			return new Object[] { "No tests" };
		}

		/**
		 * Parents are not tracked, so this always returns null.
		 */
		public Object getParent(Object child) {
			return null;
		}

		/**
		 * Result lists yield their results and runs yield their elements; with coverage enabled,
		 * failures yield "path:line" strings of matching coverage markers.
		 */
		public Object[] getChildren(Object parent) {

			if (parent instanceof TestResultList) {
				return ((TestResultList) parent).getResultArray();
			}
			if (parent instanceof TestRun) {

				return ((TestRun) parent).getElements();
			}
			if (testingCoverageEnabled && parent instanceof TestFailure) {
				String testId = ((TestFailure) parent).getTestId();
				try {

					/*
					 * Add coverage failure markers as children as well
					 */
					IFile testFile = ((TestFailure) parent)
							.getTestingDefinitionFile();

					// Searches the whole project tree (DEPTH_INFINITE) of the test's definition
					// file for coverage-failure markers.
					IMarker[] failureMarkers = testFile.getProject().findMarkers(
							"com.fenvetra.eclipse.testing.TestCoverageFailure",
							true, IResource.DEPTH_INFINITE);

					List<String> retValue = new ArrayList<String>();

					for (int i = 0; i < failureMarkers.length; i++) {
						IMarker currMarker = failureMarkers[i];

						// Keeps markers whose testID attribute equals this failure's id once
						// surrounding quotes are stripped; a missing attribute is passed to
						// stripQuotes as null.
						if (testId
								.equals(StringUtilities.stripQuotes(currMarker
										.getAttribute(
												"com.fenvetra.eclipse.MEET.testID",
												null)))) {
							String fileName = currMarker.getResource()
									.getFullPath().toPortableString();

							Object line = currMarker.getAttribute("lineNumber");

							// Builds labels such as "/Proj/Src/Foo.m:12", or just the path when
							// the marker has no lineNumber attribute.
							retValue
									.add(fileName
											+ (line != null ? ":"
													+ line.toString() : ""));

						}
					}

					return retValue.toArray();
				} catch (Exception e) {
					// Any failure, such as a missing file or project, is logged, and the method
					// falls through to return null.
					MEETPlugin.log(e);
				}
			}

			// Null for leaf elements; hasChildren returns false for those same types, so the
			// viewer never asks.
			return null;
		}

		/**
		 * Must agree with getChildren: lists are expandable only when non-empty, and runs only
		 * after they have completed at least one test.
		 */
		public boolean hasChildren(Object parent) {
			if (parent instanceof TestResultList) {
				if (((TestResultList) parent).size() != 0)
					return true;
				else
					return false;
			}
			if (parent instanceof TestRun) {

				if (((TestRun) parent).completed() != 0)
					return true;
				else
					return false;
			}
			if (testingCoverageEnabled && parent instanceof TestFailure) {
				// With coverage on, every failure is shown as expandable even if no marker matches
				// its id.
				return true;
			}

			return false;

		}
	}

	class ViewLabelProvider extends LabelProvider {

		ViewContentProvider provider_;

		ViewLabelProvider(ViewContentProvider provider) {
			provider_ = provider;
		}

		/**
		 * Labels append a count, e.g. a list "Failures" of size 3 becomes "Failures (3)" and a run
		 * "A.mt" with 5 completed tests becomes "A.mt (5)".
		 */
		public String getText(Object obj) {
			if (obj instanceof TestResultList) {
				TestResultList lObj = (TestResultList) obj;

				return lObj.getLabel() + " (" + lObj.size() + ")";
			}
			if (obj instanceof TestRun) {
				TestRun tObj = (TestRun) obj;

				return tObj.getName() + " (" + tObj.completed() + ")";
			}

			if (obj instanceof TestProblem) {

				TestProblem problem = (TestProblem) obj;

				// The failure message is appended only when it is non-empty and non-null.
				if (!("".equals(problem.getTestFailureMessage()))
						&& problem.getTestFailureMessage() != null) {
					return obj.toString() + ", Failure Message: \""
							+ problem.getTestFailureMessage() + "\"";
				}

			}

			return obj.toString();
		}

		/**
		 * imageKey serves only as a flag: TestProblems, failing lists and failing runs get the
		 * fail icon; strings such as "No tests" or coverage paths get the editor icon; everything
		 * else gets the pass icon.
		 */
		public Image getImage(Object obj) {

			String imageKey = null;

			if (obj instanceof TestProblem)
				imageKey = ISharedImages.IMG_OBJS_ERROR_TSK;
			else if (obj instanceof TestResultList) {
				if (((TestResultList) obj).isFailure())
					imageKey = ISharedImages.IMG_OBJS_ERROR_TSK;
			} else if (obj instanceof TestRun) {
				if (((TestRun) obj).hasFailure())
					imageKey = ISharedImages.IMG_OBJS_ERROR_TSK;
			} else if (obj instanceof String) {

				return fImageCache.get("icons/MathematicaEditorIcon.png");

			}

			if (imageKey != null) {
				// The shared-image key itself is never used; the fail icon comes from the bundle
				// through the cache.
				return fImageCache.get("icons/fail.png");
			}

			return fImageCache.get("icons/pass.png");
		}
	}

	/**
	 * The constructor.
	 */
	public MathematicaTestingView() {
		// Rooting the cache at the bundle's "/" entry lets the later relative paths such as
		// "icons/pass.png" resolve.
		fImageCache = new ImageCache(MathematicaTestingToolsPlugin.getDefault()
				.getBundle().getEntry("/"));

		// Registers this instance as the plugin's testing view.
		MathematicaTestingToolsPlugin.setTestingView(this);

		// Subscribes to new-run notices; each testRunAdded then subscribes to that run's provider.
		ResultCollector.addTestRunListeners(this);
		// Whenever a Mathematica kernel is launched we need to find out
		// To do so we add a TestLaunchListener, as well as call launchAdded
		// here (since the kernel may already be launched)
		fTestLaunchListener = new TestLaunchListener();
		// The listener is added before the launched check, so a kernel launch is caught either by
		// the listener or by the direct call below.
		MEETPlugin.getDefault().addLaunchListener(fTestLaunchListener);
		if (MEETPlugin.getDefault().isMathematicaLaunched()) {
			fTestLaunchListener.launchAdded(null);
		}

		fSelectedTestFailure = null;

	}

	/**
	 * Flag cleared first so repeated calls act only once; it fills both bars and appends an
	 * incomplete-run notice to the description.
	 */
	public void handleTestRunExecutionFailed() {
		if (fTestRunAdded) {
			fTestRunAdded = false;
			Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
					.getWorkbench().getDisplay();
			if (tempDisp != null) {
				// syncExec blocks the calling launch thread until the widgets are updated on the
				// UI thread, since SWT widgets may only be touched there.
				tempDisp.syncExec(new Runnable() {
					public void run() {
						// Null checks cover the case where createPartControl has not created the
						// bars yet.
						if (fResultProgressbar != null)
							finishProgressBar(fResultProgressbar);
						if (fIsTestSuite && fSuiteProgressbar != null) {
							finishProgressBar(fSuiteProgressbar);
						}
						if (fDescription != null) {
							fDescription = fDescription
									+ " - Incomplete Test Run, Kernel quit prematurely";
							updateViewData();
						}
					}
				});
			}
		}
	}

	/**
	 * Unregisters from ResultCollector and the launch listeners so that no later callback reaches
	 * disposed widgets, then frees colours and images.
	 */
	public void dispose() {
		super.dispose();
		ResultCollector.removeTestRunListeners(this);
		if (successColor != null && !successColor.isDisposed())
			successColor.dispose();
		if (failureColor != null && !failureColor.isDisposed())
			failureColor.dispose();
		if (fTestLaunchListener != null) {
			MEETPlugin.getDefault().removeLaunchListener(fTestLaunchListener);
		}
		if (fImageCache != null)
			fImageCache.dispose();

		// Clears the field after unregistering so that the terminate action is released.
		if (fTerminateAction != null) {
			MEETPlugin.getDefault().removeLaunchListener(fTerminateAction);
			fTerminateAction = null;

		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		fShell = parent.getShell();
		// Red for failures and green for success; both are disposed in dispose.
		failureColor = new Color(parent.getDisplay(), new RGB(250, 0, 0));
		successColor = new Color(parent.getDisplay(), new RGB(0, 150, 0));

		// White background for the details pane.
		Color whiteColor = new Color(parent.getDisplay(), new RGB(255, 255, 255));

		// Zero margins let the label, bars and sash reach the view's edges.
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		// Widgets are stacked top to bottom in creation order: status label, result bar, suite
		// bar, then the tree/details sash.
		progressLabel = new Label(parent, SWT.HORIZONTAL);
		progressLabel
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressLabel.setBackground(successColor);

		// Create a progress bar for the results
		fResultProgressbar = new ProgressBar(parent, SWT.HORIZONTAL);
		fResultProgressbar
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create a progress bar for running test suites
		fSuiteProgressbar = new ProgressBar(parent, SWT.HORIZONTAL);
		fSuiteProgressbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		resultSash = new SashForm(parent, SWT.VERTICAL);

		ViewForm top = new ViewForm(resultSash, SWT.NONE);

		viewer = new TreeViewer(top, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);

		top.setContent(viewer.getControl());

		ViewForm bottom = new ViewForm(resultSash, SWT.BORDER);
		bottom.setLayoutData(new GridData(GridData.FILL_BOTH));

		detailsTextField = new Text(bottom, SWT.MULTI | SWT.READ_ONLY
				| SWT.V_SCROLL | SWT.H_SCROLL);
		detailsTextField.setText("Details...");
		detailsTextField.setBackground(whiteColor);

		bottom.setContent(detailsTextField);

		// The sash takes all remaining space, while the label and bars only fill horizontally.
		resultSash.setLayoutData(new GridData(GridData.FILL_BOTH));

		drillDownAdapter = new DrillDownAdapter(viewer);
		ViewContentProvider viewProvider = new ViewContentProvider();
		viewer.setContentProvider(viewProvider);
		viewer.setLabelProvider(new ViewLabelProvider(viewProvider));
		// Initial input is the view site, so the content provider shows "No tests" until
		// testRunStarted sets a provider.
		viewer.setInput(getViewSite());

		// Create the compare, terminate and double click actions
		makeActions();
		// makeActions must come before these calls, because the menus and toolbar add actions that
		// makeActions creates.
		hookContextMenu();
		hookDoubleClickAction();
		hookSingleClickAction();
		contributeToActionBars();
		// Hides the suite bar, since fIsTestSuite starts false.
		setTestSuite();

		// Registers for workbench selections, though selectionChanged ignores them.
		getSite().getPage().addSelectionListener(this);

		// A post-selection listener keeps the compare action's enabled state and
		// fSelectedTestFailure in step with the tree.
		viewer.addPostSelectionChangedListener(new SelectionChangeListener());

	}

	/**
	 * TestingView adapts to IShowInTarget so that you can ask for "show in
	 * testing view" on a source file and it will drill down to the test with
	 * that ID.
	 */
	public Object getAdapter(Class adapter) {
		// For "show in": builds the source model of the editor's file, takes the root expression
		// at the caret, reads its test id, and selects a TestSearcher for that file and id.
		if (IShowInTarget.class.equals(adapter)) {
			return new IShowInTarget() {

				public boolean show(ShowInContext context) {
					Object o = context.getInput();
					if (!(o instanceof FileEditorInput))
						return false;
					IFile file = ((FileEditorInput) o).getFile();
					MathematicaProjectModel projectModel = MathematicaProjectModelManager
							.getProjectForIProject(file.getProject());
					MathematicaSourceModel model = projectModel
							.createSourceModelForResource(file, true);
					ISelection sel = context.getSelection();
					if (sel instanceof ITextSelection) {
						ITextSelection tsel = (ITextSelection) sel;
						int offset = tsel.getOffset();
						Expression e = model.getRootExpressionForOffset(offset);
						// Compound expressions are unwrapped so that the test expression itself
						// supplies the id.
						e = ModelElement.skipCompoundExpression(e);
						if (e == null)
							return false;
						String testID = TestUtilities.getTestIDString(e
								.getRootNode());

						if (testID == null)
							return false;

						// Drops the project segment, e.g. "/Proj/Tests/A.mt" becomes "Tests/A.mt".
						String name = file.getFullPath().removeFirstSegments(1)
								.toString();
						TestSearcher s = new TestSearcher(name, testID);
						StructuredSelection selection = new StructuredSelection(
								s);
						// The tree is expanded first so that items inside collapsed branches exist
						// when the selection is applied.
						viewer.expandAll();
						viewer.setSelection(selection);
						return true;
					}
					return false;
				}

			};
		}
		// Every other adapter type returns null without delegating to the superclass.
		return null;
	}

	/**
	 * The suite bar is shown only during suite runs.
	 */
	private void setTestSuite() {
		fSuiteProgressbar.setVisible(fIsTestSuite);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied and refilled by fillContextMenu each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins contribute to the "additions" group.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(expressionCompareAction_);
		manager.add(new Separator());
	}

	private void fillContextMenu(IMenuManager manager) {

		manager.add(expressionCompareAction_);
		manager.add(new Separator());

		drillDownAdapter.addNavigationActions(manager);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));

	}

	private void fillLocalToolBar(IToolBarManager manager) {

		// Relies on makeActions having created fTerminateAction already.
		manager.add(fTerminateAction);
		manager.add(expressionCompareAction_);
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);

	}

	/**
	 * The label colour depends only on fHasFailures; the tree argument is not consulted.
	 */
	private void updateResultProgressBar(ViewContentProvider tree) {
		if (fHasFailures)
			progressLabel.setBackground(failureColor);
		else
			progressLabel.setBackground(successColor);
	}

	/**
	 * Touches widgets, so it must run on the UI thread; all callbacks reach it through syncExec.
	 */
	private void updateViewData() {
		ViewContentProvider tree = (ViewContentProvider) viewer
				.getContentProvider();
		viewer.refresh();
		setContentDescription(fDescription);
		updateResultProgressBar(tree);
	}

	private void makeActions() {
		// Reads fSelectedTestFailure, which is non-null whenever the action is enabled, because
		// only a TestFailure selection enables it.
		expressionCompareAction_ = new Action() {
			public void run() {

				ExpressionComparator comparator = new ExpressionComparator(
						"Test Failure Comparator", fShell,
						fSelectedTestFailure.getExpected(),
						fSelectedTestFailure.getActual());

				comparator.open();
			}
		};
		expressionCompareAction_.setEnabled(false);
		expressionCompareAction_.setText("Failure Compare");
		expressionCompareAction_
				.setToolTipText("Opens an expression comparator on the expected and actual results");

		// Falls back to the workbench info icon when the bundle icon URL cannot be built.
		ImageDescriptor actionIcon = PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK);

		if (fImageCache != null) {
			try {
				actionIcon = fImageCache.getDescriptor("/icons/compare.png");
			} catch (MalformedURLException e) {
				MEETPlugin.log(IStatus.INFO,
						"Image for MathematicaTestingView Failure Compare not found",
						e);
			}
		}

		expressionCompareAction_.setImageDescriptor(actionIcon);

		// Created here so that fillLocalToolBar, called later, finds a non-null action.
		createTerminateAction();

		doubleClickAction_ = new Action() {
			public void run() {
				// Casts the selection to IStructuredSelection, which is what the TreeViewer
				// supplies.
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				// A TestResult updates the details and jumps to its test; a run or result list
				// opens its definition file; a string opens a fixed coverage file when coverage is
				// on.
				if (obj instanceof TestResult) {
					// This means that either an error or a failure has happened
					// so the field is updated
					updateResultField(obj);
					// The file should also be opened at this point.

					jumpToTest((TestResult) obj);

				} else if (obj instanceof TestRun) {
					openFile((TestRun) obj);
				} else if (obj instanceof TestResultList) {
					openFile(((TestResultList) obj).getTestRun());
				} else if (obj instanceof String
						&& MathematicaTestingView.this.testingCoverageEnabled) {

					// For testing we will just load up "TestCoverage/Foo.m"
					// which will exist or not depending
					// on how the test was created
					IWorkspace w = ResourcesPlugin.getWorkspace();
					// Fixed workspace-relative path; the editor opens only if the file exists.
					IFile file = w.getRoot().getFile(
							new Path("TestCoverage/Foo.m"));
					IWorkbenchPage wp = MathematicaTestingToolsPlugin
							.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();

					try {
						IDE.openEditor(wp, file, true);
					} catch (PartInitException e) {

						// A failure to open the editor is silently ignored.
						return;
					}

				}
			}

			private void openFile(TestRun obj) {
				// open the testDefinition file
				IFile file = obj.getTestDefinitionFile();
				// Runs without a definition file, or whose file is missing, do nothing.
				if (file != null && file.exists()) {
					IWorkbenchPage wp = MathematicaTestingToolsPlugin
							.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					try {
						IDE.openEditor(wp, file, true);
					} catch (PartInitException e) {

						return;
					}
				}

			}

			// Opens the file, finds the test's line, then creates a temporary text marker over it
			// so gotoMarker can select the range, and deletes the marker right away.
			private void jumpToTest(TestResult obj) {

				IWorkspace w = ResourcesPlugin.getWorkspace();
				if (obj.getTestingDefinitionFile() == null)
					return;
				// Resolves the file through the workspace root using the definition file's full
				// path.
				IFile file = w.getRoot().getFile(
						obj.getTestingDefinitionFile().getFullPath());
				IWorkbenchPage wp = MathematicaTestingToolsPlugin.getDefault()
						.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage();
				try {
					if (file != null && file.exists()) {
						IEditorPart editorPart = IDE.openEditor(wp, file, true);
						int[] pos = findTestPosition(editorPart, obj
								.getTestId(), obj.getTestingDefinitionFile());
						IMarker mark = file
								.createMarker("org.eclipse.core.resources.textmarker");
						mark.setAttribute(IMarker.CHAR_START, pos[0]);
						// findTestPosition returns an inclusive end, while CHAR_END is exclusive;
						// e.g. a line at offset 100 with length 20 gives [100,119] and a marker
						// from 100 to 120.
						mark.setAttribute(IMarker.CHAR_END, pos[1] + 1);
						IDE.gotoMarker(editorPart, mark);
						mark.delete();
					} else {
						// When the file is not in the workspace, only a log entry is written.
						MEETPlugin.log(IStatus.ERROR, "Cannot find test file "
								+ obj.getTestingDefinitionFile().getFullPath(),
								null);
					}
				} catch (Exception e) {
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}

			}

			// Locates the char positions of the test given by testID in file
			private int[] findTestPosition(IEditorPart editorPart, String testID,
					IFile testFile) {
				// Positions can be found only in a MathematicaSourceEditor with a source model;
				// otherwise [0,0] is returned.
				if (editorPart instanceof MathematicaSourceEditor) {
					MathematicaSourceEditor mEditor = (MathematicaSourceEditor) editorPart;
					Object tempModel = mEditor
							.getAdapter(MathematicaSourceModel.class);
					if (tempModel instanceof MathematicaSourceModel) {
						MathematicaSourceModel model = (MathematicaSourceModel) tempModel;
						// find the expression with key TestID that matches
						// testID
						// The test may have an expression for it's value or a
						// string.
						// First assume a string value.
						int[] res = getPositionForRule(model, "TestID", testID,
								true);
						// If that doesn't match, look for things with expressions for the
						// test. This time we're forgiving on matching
						if (res == null) {
							// Then accepts StringJoin values whose leading string is a prefix of
							// testID.
							res = getPositionForRule(model, "TestID", testID,
									false);
						}
						if (res == null) {
							MEETPlugin.log(IStatus.WARNING, "Cannot find test "
									+ testID + " in  file " + testFile, null);
							// With [0,0], jumpToTest selects a one-character range at the start of
							// the file.
							return new int[2]; // return all 0's on failure
						}

						// The positions returned are absolute, but we want them
						// limited to the line so we use the doc to
						// normalize the position
						IDocumentProvider prov = mEditor.getDocumentProvider();
						if (prov != null) {
							IDocument doc = prov.getDocument(mEditor
									.getEditorInput());
							try {
								if (doc != null) {
									// Widens the key position to its whole line, e.g. a key at 150
									// on a line starting at 140 with length 30 gives [140,169].
									IRegion lineRegion = doc
											.getLineInformationOfOffset(res[0]);
									res[0] = lineRegion.getOffset();
									res[1] = res[0] + lineRegion.getLength()
											- 1;
								}
							} catch (BadLocationException e) {
								// If the offset is invalid, the key's own start and end offsets
								// are kept.
								e.printStackTrace();
							}
						}

						if (res != null) {
							return res;
						}
					}
				}
				return new int[2];
			}
		};
	}

	private void createTerminateAction() {
		// Kernel-quit action created with its own id string.
		QuitKernel tempAction = new QuitKernel("com.fenvetra.testing.QuitTest");

		try {
			tempAction.setImageDescriptor(this.fImageCache
					.getDescriptor("icons/terminate_co.gif"));
			tempAction.setDisabledImageDescriptor(fImageCache
					.getDescriptor("icons/ch_cancel.gif"));
		} catch (MalformedURLException e) {
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}

		// Registered as a launch listener here; dispose removes it.
		MEETPlugin.getDefault().addLaunchListener(tempAction);

		// Starts disabled; TestLaunchListener.launchAdded enables it.
		tempAction.setEnabled(false);
		fTerminateAction = tempAction;

	}
	// Returns an integer array (pos0, pos1)
	// where pos0 is the 0-based char offset of the "key" of the matching
	// rule and pos1 is the char offset of the end of that key.
	// (Recall that the key is the "foo" in "foo" -> "bar", a rule that
	// defines a property.)
	// This method returns null if no such match is found.
	// exactMatch = 'true' indicates exact value matches must be performed.
	// exactMatch = 'false' also allows a weaker "startsWith" match based on
	//            the TestNumber to locate the test. It is intended for use when
	//            the TestID in the file is an expression such as
	//            "TestC" <> ... whereas the value also has the test number
	//            (i.e. "TestC@4213"). These two fields should match in this case.
	int[] getPositionForRule(MathematicaSourceModel model, String key,
			String value, boolean exactMatch) {

		// Walks the whole root expression with the visitor and converts the first matching key's
		// token indices to character offsets.
		RulePositionVisitor visitor = new RulePositionVisitor(key, value,
				exactMatch);
		model.visitRootExpression(visitor);

		MExpr e = visitor.getResult();

		if (e == null)
			return null;

		int[] res = new int[2];

		// Start and end come from the key expression's tokens, not from the whole rule.
		res[0] = model.startPositionFromTokenIndex(e);
		res[1] = model.endPositionFromTokenIndex(e);

		return res;

	}

	/**
	 * Finds the first two-argument Rule whose key prints as fKey and whose value matches fValue,
	 * according to fExactMatch.
	 */
	class RulePositionVisitor extends AbstractASTVisitor {
		boolean fExactMatch; // indicates testNumbers must match too

		MExpr fRetValue; // The key/rule we'll eventually find

		String fKey; // The key against which we're matching

		String fValue; // The value against which we're matching

		RulePositionVisitor(String key, String value, boolean exactMatch) {
			fExactMatch = exactMatch;
			fKey = key;
			fValue = value;
			fRetValue = null;
		}

		MExpr getResult() {
			return fRetValue;
		}

		/**
		 * In exact mode only a string value counts; in relaxed mode only the leading string of a
		 * two-argument StringJoin counts; anything else yields null.
		 */
		String getTestIDString(MExpr e) {
			if (fExactMatch) {
				if (e instanceof MString)
					return ((MString) e).toJavaString();
				return null;
			}
			// in the weaker match case we're looking for a StringJoin of two
			// parts whose first part is a string, e.g. StringJoin["TestC", ...]
			// This unwraps that expression into "TestC"
			else {
				if (e instanceof MNormal && ((MNormal) e).length() == 2
						&& ((MNormal) e).head().sameQ(MExpr.STRINGJOINexpr)) {
					// part(1) is the first argument of the StringJoin.
					e = ((MNormal) e).part(1);
					if (e instanceof MString)
						return ((MString) e).toJavaString();
					return null;
				}
			}
			return null;
		}

		public boolean visit(MNormal e) {
			// Once a match is recorded, every later visit returns false straight away, so no
			// further subtree is searched.
			if (fRetValue != null)
				return false; // got our result
			// Only two-part expressions can be Rule[key, value]; others are searched deeper.
			if (e.length() != 2)
				return true;

			String headString = e.getHead().toString();
			MExpr firstPart = e.part(1);
			MExpr secondPart = e.part(2);
			String firstString = firstPart.toString();

			String secondString = getTestIDString(secondPart);

			if (headString.equals("Rule") && firstString.equals(fKey)
					&& secondString != null) {
				// In relaxed mode a prefix is enough: fValue "TestC@4213" matches
				// StringJoin["TestC", ...], whose leading string is "TestC".
				boolean match = (fExactMatch) ? fValue.equals(secondString)
						: fValue.startsWith(secondString);

				if (match) {
					// The key expression is stored, so the reported position points at the key,
					// e.g. TestID in TestID -> "T1".
					fRetValue = firstPart;
					return false;
				}
			}

			return true;
		}

	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click just delegates to the shared action.
				doubleClickAction_.run();
			}
		});
	}

	/**
	 * For a TestProblem, shows the failure message (if any) followed by the reason; any other
	 * element clears the pane.
	 */
	private void updateResultField(Object obj) {

		if (obj instanceof TestProblem) {

			TestProblem problem = (TestProblem) obj;

			String reason = "";

			if (problem.getTestFailureMessage() != null
					&& !("".equals(problem.getTestFailureMessage()))) {

				// E.g. message "bad" gives "Test Failure Message: bad\n\n" followed by the reason
				// text.
				reason = "Test Failure Message: "
						+ problem.getTestFailureMessage() + "\n\n";

			}

			reason += problem.getReason_();
			detailsTextField.setText(reason);
		} else {
			detailsTextField.setText("");
		}
	}

	private void hookSingleClickAction() {
		// Single selection updates the details only for TestResults; other selections leave the
		// text unchanged.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				if (obj instanceof TestResult) {
					updateResultField(obj);
				}
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Workbench selections are ignored.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

	}

	// Ensures that the Testing view is visible
	private void showTestResultsView() {
		// Asks the plugin to show the testing view and brings it to the top of the active page, if
		// there is one.
		IWorkbenchWindow window = this.getSite().getWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// Ensure the Testing view is visible
		MathematicaTestingView testRunner = null;
		if (page != null) {
			testRunner = MathematicaTestingToolsPlugin.showTestingView();
			if (testRunner != null)
				page.bringToTop(testRunner);
		}
	}

	/**
	 * Marks a run as active, rereads the marker preference (keeping the previous value if reading
	 * fails), and subscribes to the provider's test callbacks.
	 */
	public void testRunAdded(final ResultProvider prov) {
		fTestRunAdded = true;

		try {
			fMarkersForTests = MEETPlugin.getDefault().getPreferenceStore()
					.getBoolean("com.fenvetra.eclipse.testing.result.markers");
		} catch (Exception ex) {
			MEETPlugin.log(ex);
		}

		prov.addTestRunListener(this);

	}

	/**
	 * Outside a suite, resets the failure flag and description and clears old markers; then, on
	 * the UI thread, shows the provider and sizes the result bar.
	 */
	public void testRunStarted(final ResultProvider prov) {
		// If we are running a TestSuite, we don't want to change the progress
		// bar results view
		if (!fIsTestSuite) {
			fHasFailures = false;

			IFile testDefinitionFile = prov.getTestDefinitionFile();
			fDescription = "File: "
					+ ((testDefinitionFile == null) ? "" : testDefinitionFile
							.getName());

			// Clean up the testing markers from the previous test run
			if (testDefinitionFile != null)
				TestUtilities.clearTestMarkers(testDefinitionFile);

		}

		Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
				.getWorkbench().getDisplay();
		if (tempDisp != null) {
			tempDisp.syncExec(new Runnable() {
				public void run() {
					// Updates the suite bar's visibility, which testSuiteStarted may have changed.
					setTestSuite();
					viewer.setInput(prov);
					updateViewData();
					setupProgressBar(fResultProgressbar, prov
							.getNumberOfDeclaredTests());
					detailsTextField.setText("Details...");
					// Advances the suite bar once per run; outside a suite the bar is hidden, and
					// incrementProgressBar clamps it at its maximum.
					incrementProgressBar(fSuiteProgressbar);
					showTestResultsView();
				}
			});
		}
	}

	public void testCaseSuccess(TestResult test) {
		updateViewAndIncrementProgressOnEDT();
	}

	public void testCaseFailure(TestResult result) {
		// The flag is set before the UI update so the status strip turns red in the same refresh.
		fHasFailures = true;
		updateViewAndIncrementProgressOnEDT();
		// The marker goes at the first line containing the test id; a result with no definition
		// file keeps the counter at 0, and no marker is made.
		if (fMarkersForTests) {
			int lineCounter = lineNumberForTestId(result, result
					.getTestingDefinitionFile(), 0);
			if (lineCounter > 0) {
				TestUtilities.createTestMarker(result
						.getTestingDefinitionFile(), "Failure", result
						.getTestId(), lineCounter);
			}
		}
	}

	/**
	 * Adds one per line read to lineCounter and stops at the first line containing the test id,
	 * e.g. an id on the third line with a start of 0 gives 3; if the id is absent, the result is
	 * the start plus the file's line count.
	 */
	private int lineNumberForTestId(TestResult result, IFile file,
			int lineCounter) {
		if (file != null) {
			InputStream contents = null;
			try {
				// Passing true lets the contents be read even when the resource is out of sync
				// with the file system.
				contents = file.getContents(true);
				BufferedReader lines = new BufferedReader(
						new InputStreamReader(contents));
				String currLine = "";
				while ((currLine = lines.readLine()) != null) {
					lineCounter++;
					if (currLine.contains(result.getTestId()))
						break;
				}
			} catch (Exception e) {
				MEETPlugin.log(e);
			} finally {
				// The stream is closed in finally whether reading succeeds or throws.
				if (contents != null) {

					try {
						contents.close();
					} catch (IOException e) {
						MEETPlugin.log(e);
					}
				}
			}
		}

		return lineCounter;
	}

	/**
	 * Counts a fatal error as a failure, advances the view and shows an error dialog with the
	 * message.
	 */
	public void testFatal(String message) {
		fHasFailures = true;
		updateViewAndIncrementProgressOnEDT();
		MEETDialogs.errorDialog(fFatalErrorTitle, message);
	}

	private void setupProgressBar(ProgressBar bar, int numberOfDeclaredTests) {
		// The maximum is the declared test count; e.g. 4 declared tests need four increments to
		// fill the bar.
		bar.setMaximum(numberOfDeclaredTests);
		bar.setSelection(0);
	}

	private void finishProgressBar(ProgressBar bar) {
		bar.setSelection(bar.getMaximum());
	}

	private void incrementProgressBar(ProgressBar bar) {
		// Clamps at the maximum, e.g. selection 5 of maximum 5 stays 5.
		bar.setSelection(Math.min(bar.getSelection() + 1, bar.getMaximum()));
	}

	private void updateViewAndIncrementProgressOnEDT() {
		Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
				.getWorkbench().getDisplay();
		if (tempDisp != null) {
			tempDisp.syncExec(new Runnable() {
				public void run() {
					updateViewData();
					// A full bar is reset to its minimum before incrementing, so the bar keeps
					// moving when more cases are reported than declared, e.g. max 3, selection 3
					// goes to 0 and then 1.
					if (fResultProgressbar.getSelection() == fResultProgressbar
							.getMaximum()) {

						fResultProgressbar.setSelection(fResultProgressbar
								.getMinimum());
					}
					incrementProgressBar(fResultProgressbar);
					// Now update when failing

					ViewContentProvider tree = (ViewContentProvider) viewer
							.getContentProvider();
					updateResultProgressBar(tree);

					viewer.refresh();
				}
			});
		}
	}

	public void testCaseMessageFailure(TestResult result) {
		fHasFailures = true;

		updateViewAndIncrementProgressOnEDT();
	}

	public void testCaseError() {

		updateViewAndIncrementProgressOnEDT();
	}

	/**
	 * The flag is cleared before the UI update so that a kernel exit afterwards is not reported as
	 * an incomplete run.
	 */
	public void testRunFinished(ResultProvider result) {
		Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
				.getWorkbench().getDisplay();

		fTestRunAdded = false;
		if (tempDisp != null) {
			tempDisp.syncExec(new Runnable() {
				public void run() {

					updateViewData();
					showTestResultsView();
					// Fills the bar even when fewer cases were reported than declared.
					finishProgressBar(fResultProgressbar);

				}
			});
		}

	}

	/**
	 * Ignored; the bar's maximum comes from the declared test count at run start.
	 */
	public void testRunNumberOfTests(int count) {
	}

	/**
	 * Enters suite mode so that each testRunStarted keeps the failure flag and the suite
	 * description across the suite's runs.
	 */
	public void testSuiteStarted(final ResultProvider prov) {
		fTestSuiteLength = prov.getTestSuiteLength();
		fIsTestSuite = true;
		fHasFailures = false;
		fDescription = "TestSuite: " + prov.getTestSuiteName();
		Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
				.getWorkbench().getDisplay();
		if (tempDisp != null) {
			tempDisp.syncExec(new Runnable() {
				public void run() {
					setTestSuite();
					setupProgressBar(fSuiteProgressbar, fTestSuiteLength);
				}
			});
		}

	}

	/**
	 * Appends totals, e.g. "TestSuite: S - totals: passed = 7, failed = 1", then fills the suite
	 * bar.
	 */
	public void testSuiteFinished(ResultProvider prov) {
		fDescription = fDescription + " - totals: passed = "
				+ prov.getTotalPassed() + ", failed = "
				+ prov.getTotalFailed();

		Display tempDisp = MathematicaTestingToolsPlugin.getDefault()
				.getWorkbench().getDisplay();
		if (tempDisp != null) {
			tempDisp.syncExec(new Runnable() {
				public void run() {
					finishProgressBar(fSuiteProgressbar);
					updateViewData();
				}
			});
		}
		// Suite mode is left only after the UI update, which has already been completed by
		// syncExec.
		fIsTestSuite = false;
		fTestRunAdded = false;
	}

	class SelectionChangeListener implements ISelectionChangedListener {

		/**
		 * Non-structured selections disable compare; a TestFailure as first element records it and
		 * enables compare; anything else disables compare.
		 */
		public void selectionChanged(SelectionChangedEvent event) {

			ISelection selection = event.getSelection();
			if (!(selection instanceof IStructuredSelection)) {
				expressionCompareAction_.setEnabled(false);
				return;
			}

			IStructuredSelection tSelect = (IStructuredSelection) selection;

			Object obj = tSelect.getFirstElement();

			if (obj instanceof TestFailure) {

				fSelectedTestFailure = (TestFailure) obj;
				expressionCompareAction_.setEnabled(true);

			} else {
				expressionCompareAction_.setEnabled(false);

			}

		}

	}

	/**
	 * True only when the result bar exists and its selection equals its maximum; false before
	 * createPartControl has run.
	 */
	public boolean isProgressBarFinished() {
		if (fResultProgressbar != null) {
			if (fResultProgressbar.getSelection() == fResultProgressbar
					.getMaximum()) {
				return true;
			}
			return false;
		}
		return false;
	}

}
