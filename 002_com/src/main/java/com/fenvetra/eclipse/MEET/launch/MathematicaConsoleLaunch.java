package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.debug.MscrapbookDebugTarget;
import com.fenvetra.eclipse.MEET.debug.SimpleSourceLocator;
import com.fenvetra.eclipse.MEET.launch.assistants.RemoteServicesLaunch;
import com.fenvetra.eclipse.MEET.launch.tabs.LaunchConfigurationTabGroup;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore;
import com.fenvetra.eclipse.MEET.properties.MLaunchPageProperties;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesGroup;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * This class is the entry point to a console session.
 * 
 */
public class MathematicaConsoleLaunch implements ILaunchConfigurationDelegate2 {

	/** Problem text for connecting to a non-existing project. */
	final static String fLaunchProblem = "Wolfram Engine Launch Problem";

	/** Problem text for connecting to a non-existing project. */
	final static String fLaunchProblemText1 = "Project, ";

	/** Problem text for connecting to a non-existing project. */
	final static String fLaunchProblemText2 = ", referenced by the launch cannot be located.\nContinue with the launch?";
	
	/**
	 * PROJECT_NOTEBOOK_DIRECTORY represents the folder which caches evaluation
	 * notebooks and Graphics3D files
	 * 
	 */
	public static final String PROJECT_NOTEBOOK_DIRECTORY = "ProjectNotebooks";

	private MscrapbookDebugTarget debugTarget_ = null;

	/** Identifier of the console launch type. */
	public static final String LAUNCH_TYPE_ID = "com.fenvetra.eclipse.MEET.debug.consolelaunch";

	/**
	 * Marker attribute that will appear on a launch when the executing thread
	 * has finished.
	 */
	public static final String RUN_DONE = "RUN_DONE";

	/**
	 * The text selected at the program launch time.
	 */
	public static final String SELECTION_TEXT = "SELECTION_TEXT";

	UnstructuredOutputHandler handler_;
	MessageConsoleStream msgStream_;
	LaunchJob launchJob;

	MathematicaLaunch fMathematicaLaunch;

	boolean wasLaunched_ = false;
	IResourceChangeListener resourceChangeListener;

	/**
	 * Handle Mathematica output that is not tagged with a packet number. Such
	 * output should be passed on to the user.
	 * 
	 */
	public class UnstructuredOutputHandler {

		private MessageConsoleStream msgStream_;

		/**
		 * Matches a backquoted run of digits such as `12`; group 1 is the digits alone, so "Value
		 * `1`" has one match with group "1".
		 */
		Pattern formatStringPattern = Pattern.compile("`(\\d\\d*)`");

		public UnstructuredOutputHandler(MessageConsoleStream msgStream) {
			msgStream_ = msgStream;
		}

		public void handleMessage(String KernelID, String message) {
			msgStream_.println(" ");
			msgStream_.println(message);
		}

		/**
		 * Replaces each `n` with args[n-1]. An index outside 1..args.length is written as the bare
		 * number without its backquotes, e.g. "a`3`b" with two args gives "a3b". An empty args
		 * array returns the input untouched, backquotes included.
		 */
		public String formatString(String formatString, String[] args) {
			// note, format strings have 1 based array indexing
			// `1` indicates the first arg, etc
			if (args.length < 1)
				return formatString;
			StringBuffer retVal = new StringBuffer();
			Matcher matcher = formatStringPattern.matcher(formatString);
			int prevSegmentEndIndex = 0;
			while (matcher.find()) {
				retVal.append(formatString.substring(prevSegmentEndIndex, matcher.start()));
				String currIndexString = matcher.group(1);
				try {
					// The pattern only admits digits, so a NumberFormatException here comes from a
					// value too large for an int; that case falls back to the raw digits like an
					// out-of-range index.
					int currIndex = Integer.parseInt(currIndexString.trim());
					if (currIndex >= 1 && currIndex <= args.length) {
						retVal.append(args[currIndex - 1]);
					} else {
						retVal.append(currIndexString);
					}
				} catch (NumberFormatException e) {
					retVal.append(currIndexString);
				}
				prevSegmentEndIndex = matcher.end();
			}
			// Appends the tail after the last match, or the whole string when nothing matched.
			retVal.append(formatString.substring(prevSegmentEndIndex, formatString.length()));
			return retVal.toString();
		}

		public void handlePrint(String KernelID, String msg) {
			msgStream_.println(msg);
		}

	}

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// Reset first so a failed or throwing launchOperation leaves wasLaunched() false and the
		// finally block undoes the launched flag.
		wasLaunched_ = false;
		// Set Mathematica Launch straightaway, this will get ActionRun commands
		// disabled.
		// Even if launch is mis-configured or fails, the user is best warned
		// that any subsequent
		// commands may not run as expected.
		// This variable will be cleared if we come out of launchOperation ==
		// false
		MEETPlugin.getDefault().setMathematicaLaunched();
		debugTarget_ = null;
		try {
			wasLaunched_ = launchOperation(configuration, mode, launch, monitor);
		} catch (Exception e) {
			MEETPlugin.log(IStatus.ERROR, "Exception thrown launching", e);
		} finally {
			// Any failure, including an exception already logged above, clears the plugin-wide
			// launched flag and drops the launch created by getLaunch, so the next launch starts
			// from a clean state.
			if (!wasLaunched_) {
				if (fMathematicaLaunch != null) {
					fMathematicaLaunch.setTerminated(true);
					fMathematicaLaunch = null;
					handler_ = null;
					launchJob = null;
					resourceChangeListener = null;
				}
				MEETPlugin.getDefault().clearMathematicaLaunched();
			}
		}
	}

	public boolean launchOperation(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint[] points = reg.getExtensionPoints("com.fenvetra.eclipse.MEET");
		// Assumes the plugin declares at least one extension point under this id; an empty array
		// would throw here and be caught and logged by launch.
		IExtension exts[] = points[0].getExtensions();

		MathematicaLaunchCommand launchCommand = null;
		if (exts.length > 0) {
			launchCommand = handleLaunchCommandExtension(mode, launch, configuration, exts);
		}

		String project = configuration.getAttribute("launch.config.project.name", "");
		String attachLaunch = configuration.getAttribute("launch.config.attach.launch", "");
		String defaultJVMConfig = configuration.getAttribute(LaunchConfigurationTabGroup.WORKBENCH_DEFAULT_JVM, "");
		String linkName = configuration.getAttribute("launch.config.link.name", "");
		String linkProtocol = configuration.getAttribute("launch.config.link.protocol", "");
		String fullFileName = configuration.getAttribute("launch.config.file.fullname", "");
		String selectionText = configuration.getAttribute(SELECTION_TEXT, "");
		String remoteServicesServer = configuration.getAttribute(LaunchConfigurationTabGroup.REMOTE_SERVICES_SERVER, "");
		String mathematicaInstallationName = configuration.getAttribute(LaunchConfigurationTabGroup.MATHEMATICA_INSTALLATION_NAME, "");


		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();

		// The console is created before any validation so error dialogs and failure messages below
		// have a stream to write to.
		MessageConsoleStream msgStream = getStreamForMessageView(mode, project, fullFileName);

		String filename = "";
		String osFilename = "";
		String filelocation = "";
		boolean attach = false;

		boolean defaultJVM = "true".equals(defaultJVMConfig);
		boolean inProject = true;
		boolean createLinksOnWB = true;

		// first handle the "Remote Services" option
		if (remoteServicesServer.length() > 0) {
			RemoteServicesLaunch rsLaunch = new RemoteServicesLaunch();
			linkName = rsLaunch.getLinkName(msgStream, remoteServicesServer, linkProtocol);
			// A null link name means the server could not be reached; returning false lets launch
			// clean up.
			if (linkName == null) {
				return false; // can't connect to Services server
			}
			
			attachLaunch = "";
			createLinksOnWB = false;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject proj = workspace.getRoot().getProject(project);
		IResource res = proj.findMember(fullFileName);

		// Resolution order: a file in the project, then attach with no file, then a selection,
		// then a path outside the workspace. An empty file name that matches none of these
		// continues with no file at all.
		if (res != null && res instanceof IFile) {
			filename = res.getName();
			osFilename = res.getLocation().toOSString();
			filelocation = res.getLocation().toString();
		} else if ("true".equals(attachLaunch)) {
			//
			// This allows us to do "Attach" with just the link object
			// and no file name or evaluation "program".
			//
			attach = true;
			filelocation = "";
			filename = "";
			osFilename = "";
		} else if (selectionText.length() >= 1) {
			filelocation = "";
			filename = "";
			osFilename = "";
		} else {
			File file = new File(fullFileName);
			if (file.exists()) {
				inProject = false;
				filelocation = fullFileName;
				filename = fullFileName;
				osFilename = fullFileName;
			} else if (fullFileName.length() > 0) {
				errorDialog("The launch file, " + fullFileName + ", cannot be found.");
				return false;
			}
		}

		// Ensure that the extension is .m, .wl, .nb or .mscrapbook
		if (linkName.length() == 0) {
			// don't enforce in cases where a connection should already be made
			// (with or without a launch command) (e.g. Remote mode or service launch)
			if ((launchCommand == null) || launchCommand.getLaunchNeedsFile()) {
				// also don't enforce if using the selection
				if ((filename.length() > 0) && !filename.endsWith(".mscrapbook")
						&& !filename.endsWith(".nb") && !filename.endsWith(".m") && !filename.endsWith(".wl")
						&& (selectionText.length() < 1)) {
					String txt = "The selected file is not a Wolfram source, notebook or scrapbook file.\nPlease make sure that a file with extension .m, .wl, .nb or .mscrapbook \nis selected, and then try the run again.";
					errorDialog(txt);
					return false;
				}
			}
		}

		boolean runMode = mode.equals(ILaunchManager.RUN_MODE);
		msgStream_ = msgStream;

		msgStream.println("-------------------");
		msgStream.println("Start" + (runMode ? " Run " : " Debug ") + "Session");
		IMathematicaInstallation mathematicaInstallation;
		InterpreterLink link;
		try {
			mathematicaInstallation = determineMathematicaInstallation(mathematicaInstallationName, proj);
			InterpreterLinkArguments args = null;
			// With no link name a local kernel is started; it is a direct launch for anything but
			// a .nb file or when selection text is present.
			if (linkName == null || linkName.length() == 0) {
				boolean directlaunch = (filename != null && !filename.endsWith(".nb"))
						|| (selectionText != null && selectionText.length() > 0);
				args = new InterpreterLinkArguments(meetPrefs, linkProtocol, proj, directlaunch, mathematicaInstallation);

			} else {
				// With a link name the kernel already exists, so the link connects to it instead
				// of launching one.
				args = new InterpreterLinkArguments(" -linkmode connect -linkname " + linkName, linkProtocol, true,
						attach);
				if (defaultJVM) {
					args.setWorkbenchDefaultJVM(defaultJVM);
				}
			}
			args.setCreateLinksInWB(createLinksOnWB);
			args.setLaunchConfiguration(configuration);
			link = InterpreterLink.createInterpreterLink(args, msgStream, osFilename, mathematicaInstallation);
		} catch (KernelLaunchException e) {
			// The exception may have shown its own dialog already; only show one here if it did
			// not, to avoid two dialogs for one failure.
			if (!e.hasDialogIssued()) {
				errorDialog(e.getMessage());
			}
			msgStream.println("Terminated");
			return false;
		}
		if (link == null) {
			msgStream.println("Failed to create a connection to the specified Wolfram Kernel.");
			msgStream.println("Hint: The path to the Wolfram Kernel might be wrong; check the preferences. \n");
			return false;
			// connection was not made. Luckily, no cleanup is needed
		} else {
			msgStream.println("Connected");
		}

		// TODO do we still need to set up debugging stuff?
		link.evaluateSendObject("MEET`SetOutputHandler",
				new UnstructuredOutputHandler(msgStream));
		link.evaluateSendObject("MEET`SetWorkbenchCallHandler", WorkbenchCallHandler.getInstance(link));

		MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();

		MathematicaResourcesGroup mResources = manager.getMathematicaResourcesGroup(proj);
		IResource[] paths = mResources.getMathematicaSourceFolders();
		// If link is shared, set the path
		if (link.isSharedFileSystem()) {
			// If the kernel was already set up when the notebook opened, source and Java paths are
			// not added again. GUI paths are added in either case.
			boolean kernelWasSetup = filename.endsWith(".nb")
					&& meetPrefs.getBoolean("com.fenvetra.eclipse.setup.kernel.notebook.open");
			if (!kernelWasSetup) {
				for (int i = 0; i < paths.length; i++) {
					IPath path = paths[i].getLocation();
					if (path != null) {
						link.addDirectory(path.toString());
					}
				}

				IResource[] jpaths = mResources.getJavaFolders();
				for (int i = 0; i < jpaths.length; i++) {
					link.addJavaPath(jpaths[i].getLocation().toString());
				}
			}
			IResource[] gpaths = mResources.getGUIFolders();
			for (int i = 0; i < gpaths.length; i++) {
				link.addGUIPath(gpaths[i].getLocation().toString());
			}
		} else {
			// this is not a shared-filesystem case; do all the work of
			// copying the files
			String projName = proj.getName();
			// Sets the remote project base before copying so the copied files land under this
			// project name.
			link.evaluateVoidAtomic("MEET`RemoteFiles`SetProjectBase[ \"" + projName + "\"]");
			copyFilesToRemote(link, proj);
			copyLaunchCommandFiles(launchCommand, link, proj);
		}

		String buildCommand = mResources.getExecutionBuildCommand();
		try {
			// Attach overrides any extension-provided command with one that only names the
			// project.
			if (attach) {
				// Just attach the front end and do nothing...
				launchCommand = new MathematicaLaunchCommand(project);
			} else if (launchCommand != null) {
				// The build command is set on extension commands so project resources load before
				// the command runs.
				launchCommand.setBuildCommand(buildCommand); // make sure all
																// project
																// resources are
																// loaded
				launchCommand.setFileName(filename, filelocation);
			} else if (selectionText.length() <= 0) {
				if (fullFileName.length() > 0) {
					boolean isNotebook = filename.endsWith(".nb");
					// Notebooks get an empty command and are opened through the front end; other
					// files are read with Get on their OS path.
					String command = isNotebook ? "" : "Get[ " + MathematicaDebug.toMathematicaInput(osFilename) + "]";

					launchCommand = new MathematicaLaunchCommand(project, command, null, buildCommand);
					launchCommand.setFileName(filename, filelocation);
				} else {
					// Console is launched from the start menu
					launchCommand = new MathematicaLaunchCommand(project, "", null, buildCommand);
					launchCommand.setFileName(filename, filelocation);
				}
			} else {
				selectionText = configuration.getAttribute(SELECTION_TEXT, "");
				if (selectionText.length() < 1) {
					monitor.done();
				} else {
					launchCommand = new MathematicaLaunchCommand(project, selectionText, null, buildCommand);
				}
			}
			launchCommand.finalizeLaunch(workspace, meetPrefs, fullFileName, inProject);
			launchMathematica(link, mode, launch, msgStream, launchCommand, paths);

			return true;
		} catch (CoreException e) {
			// A CoreException after the link is connected must close that link and remove the
			// breakpoint listener, because launch only resets fields.
			link.shutdownLink();
			unregisterFromEventSources();
			return false;
		}
	}

	/**
	 * Lookup order: the installation named in the configuration, then the project's installation,
	 * then the store default.
	 */
	private IMathematicaInstallation determineMathematicaInstallation(String mathematicaInstallationName, IProject proj) {
		MathematicaInstallationsStore mis = new MathematicaInstallationsStore(MEETPlugin.getDefault().getPreferenceStore());
		IMathematicaInstallation installation = mis.getInstallation(mathematicaInstallationName);
		if (installation != null) {
			return installation;
		} // TODO What if the name is specified in launch config, but
			// there is no installation registered under that name?
		if (proj != null) {
			// return installation specified by project
			return MEETPlugin.getDefault().getMathematicaInstallation(proj);
		} else {
			return mis.getDefaultInstallation(); // TODO should we use MEETPlugin.getDefault().getMathematicaInstallation(proj)
													// instead?
		}
	}

	/**
	 * 
	 * @param command
	 * @param link
	 * @param proj
	 * @throws CoreException
	 */
	void copyLaunchCommandFiles(MathematicaLaunchCommand command, InterpreterLink link, IProject proj)
			throws CoreException {
		if (command == null)
			return;

		// Each entry is taken to be an IPath; any other element type causes a ClassCastException.
		List remoteFiles = command.getRemoteFiles();
		if (remoteFiles == null)
			return;

		for (int i = 0; i < remoteFiles.size(); i++) {
			IPath res = (IPath) remoteFiles.get(i);
			File file = new File(res.toOSString());
			copyFilesToRemote(proj, link, file);
		}
	}

	/**
	 * 
	 * @param proj
	 * @param link
	 * @param file
	 */
	void copyFilesToRemote(IProject proj, InterpreterLink link, File file) {
		if (file.isFile()) {
			String fName = file.toString();
			if (fName.endsWith("m") || fName.endsWith("wl")
					|| fName.endsWith("mt") || fName.endsWith("mt0") || fName.endsWith("wlt")) {
				link.copyFileToRemote(proj, file);
			}
		} else if (file.isDirectory()) {
			// listFiles can return null, for example for an unreadable directory; that would throw
			// here.
			File[] members = file.listFiles();
			for (int i = 0; i < members.length; i++) {
				copyFilesToRemote(proj, link, members[i]);
			}
		}
	}

	/**
	 * Copies all mathematica resources to remote file system
	 * 
	 * @param link
	 * @param resource
	 * @throws CoreException
	 */
	void copyFilesToRemote(InterpreterLink link, IResource resource) throws CoreException {
		if (resource instanceof IFile) {
			IFile file = (IFile) resource;
			String ext = file.getFileExtension();
			if ("m".equals(ext) || "wl".equals(ext)
					|| "mt".equals(ext) || "mt0".equals(ext) || "wlt".equals(ext)) {
				link.copyFileToRemote(file);
			}
		} else if (resource instanceof IContainer) {
			IContainer cont = (IContainer) resource;
			IResource[] members = cont.members();
			for (int i = 0; i < members.length; i++) {
				copyFilesToRemote(link, members[i]);
			}
		}
	}

	/**
	 *
	 * @return the {@link MathematicaLaunchCommand} if any of the launch command
	 *         providers provide a non-null launch command. If there is no
	 *         {@link MathematicaLaunchCommand} implementation, this method will
	 *         return null
	 */
	private MathematicaLaunchCommand handleLaunchCommandExtension(String mode, ILaunch launch,
			ILaunchConfiguration configuration, IExtension[] exts) {

		ILaunchCommandProvider[] launchProviders = MEETPlugin.getDefault().getLaunchCommandProviders();

		String launchCmdFilename;
		try {
			launchCmdFilename = configuration.getAttribute("launch.config.file.fullname", (String) null);

			String extension = "";
			if (launchCmdFilename != null) {
				int extensionOffset = launchCmdFilename.lastIndexOf('.');
				// With no dot, lastIndexOf returns -1, so the offset is 0 and the whole file name
				// counts as the extension.
				extension = extensionOffset + 1 < launchCmdFilename.length() ? launchCmdFilename
						.substring(extensionOffset + 1) : "";
			}

			for (int i = 0; i < launchProviders.length; i++) {
				MathematicaLaunchCommand cmd = launchProviders[i].getCommandForFileExtension(mode, launch,
						configuration, extension, launchCmdFilename);
				if (cmd != null) {
					return cmd;
				}
			}
		} catch (CoreException e) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}
		return null;
	}

	/**
	 * The console name is keyed on mode, project and file, so relaunching the same configuration
	 * replaces its old console instead of adding another one.
	 */
	private MessageConsoleStream getStreamForMessageView(String mode, String project, String fullFileName) {
		final String conName = "Wolfram [" + mode + " " + project + ":" + fullFileName + "]";
		MessageConsole msgConsole = new MConsole(conName, null);
		IConsoleManager conManager = ConsolePlugin.getDefault().getConsoleManager();
		IConsole[] existingCons = conManager.getConsoles();
		for (int i = 0; i < existingCons.length; i++) {
			if (conName.equals(existingCons[i].getName())) {
				conManager.removeConsoles(new IConsole[] { existingCons[i] });
			}
		}
		conManager.addConsoles(new IConsole[] { msgConsole });
		conManager.showConsoleView(msgConsole);

		MessageConsoleStream msgStream = msgConsole.newMessageStream();
		return msgStream;
	}

	protected void launchMathematica(InterpreterLink link, String mode, ILaunch launch, MessageConsoleStream msgStream,
			MathematicaLaunchCommand launchCommand, IResource[] paths) {

		boolean debug;

		if (mode.equals(ILaunchManager.RUN_MODE)) {
			debug = false;
		} else {
			debug = true;
		}

		// retrieve all the settings from the launch command
		String name = launchCommand.getLaunchName();

		String projectName = launchCommand.getProjectName();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		launchCommand.setMathematicaSourceFilesToLoad(project, paths);

		if (debug == true) {
			Collection toLoadInitial = launchCommand.getInitialLoadFiles();
			// The debug target is created and registered before SetupIDE is sent, so breakpoint
			// and create events are in place when the kernel starts debugging.
			debugTarget_ = new MscrapbookDebugTarget(launch, projectName, name, new String[] {}, link, msgStream_,
					toLoadInitial);
			launch.addDebugTarget(debugTarget_);
			launch.setSourceLocator(new SimpleSourceLocator(project));

			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			breakpointManager.addBreakpointListener(debugTarget_);
			fireEvent(new DebugEvent(debugTarget_, DebugEvent.CREATE));
			try {
				// Assumes the target exposes at least one thread, the main thread.
				fireEvent(new DebugEvent(debugTarget_.getThreads()[0], DebugEvent.CREATE));
			} catch (DebugException e1) {
				MEETPlugin.getDefault().getLog()
						.log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
			}
			int variableSizeLimit = launchCommand.getVariableSizeLimit();
			int variableDepthLimit = launchCommand.getVariableDepthLimit();
			int variableLengthLimit = launchCommand.getVariableLengthLimit();
			boolean enableBPs = launchCommand.getEnableBreakpointsDuringGet();

			// Sends SetupIDE with the breakpoint flag and the variable size, depth and length
			// limits taken from the launch command, e.g. "MEET`SetupIDE[ True,
			// False,1000,5,100];".
			link.evaluateMainLoop("MEET`SetupIDE[ True, " + (enableBPs ? "True" : "False") + "," + variableSizeLimit
					+ "," + variableDepthLimit + "," + variableLengthLimit + "];");
			debugTarget_.initializeMainThread();
		} else {
			link.evaluateMainLoop("MEET`SetupIDE[ False];");
		}

		launchJob = new LaunchJob(link, launchCommand, launch, project);
		ResultJob resultJob = new ResultJob(launchJob, msgStream);

		// ResultJob joins launchJob, so scheduling order does not matter for correctness.
		launchJob.schedule();
		if (resultJob != null)
			resultJob.schedule();

		//
		// Hook up a listener such that when a Wolfram file is changed,
		// the file is reloaded into Mathematica.
		//
		resourceChangeListener = new ReloadResourceChangeListener(link, projectName, launchCommand);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener,
				IResourceChangeEvent.POST_CHANGE);
		return;
	}

	public Job getLaunchJob() {
		return launchJob;
	}

	public MessageConsoleStream getMessageStream() {
		return msgStream_;
	}

	public class ReloadResourceChangeListener implements IResourceChangeListener {

		private HashMap sourceFileMap_;
		private InterpreterLink link_;
		private String project_;
		private MathematicaLaunchCommand launchCommand_;

		public ReloadResourceChangeListener(InterpreterLink link, String project, MathematicaLaunchCommand launchCommand) {
			link_ = link;
			project_ = project;
			launchCommand_ = launchCommand;
			sourceFileMap_ = launchCommand.getSourceFileMap();
		}

		/**
		 * Reloads changed source files of the launched project while the session runs.
		 */
		public void resourceChanged(IResourceChangeEvent event) {

			IResourceDelta delta = event.getDelta();

			// This visitor reloads the changed source files
			// used in the project.
			//
			IResourceDeltaVisitor deltaVisitor = new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) throws CoreException {

					IResource res = null;
					if ((res = delta.getResource()) != null) {
						if (res instanceof IWorkspaceRoot) {
							return true;
						} else if (res instanceof IProject) {
							// Only the launched project is descended into; the name match ignores
							// case. Other projects fall through to return true below.
							if (res.getName().equalsIgnoreCase(project_)) {
								return true; // visit this project
							}
						} else if (res instanceof IFile) {
							// Marker-only or other non-content changes are ignored.
							if ((delta.getFlags() & IResourceDelta.CONTENT) == 0) {
								// not of interest - not a content change...
								return false;
							}
							// we're changed content - so we reload it
							// we do this trivially for now, maybe optimize
							// later
							IFile file = (IFile) res;
							// Only files that were loaded at launch, i.e. those in the source file
							// map, are reloaded.
							String name = (String) sourceFileMap_.get(file);
							if (name != null) {
								// copy the changed file to the remote side
								// first when the file system is not shared
								if (!link_.isSharedFileSystem()) {
									link_.copyFileToRemote(file);
								}
								String buildCommand = launchCommand_.getBuildCommand();
								// When a build command exists, the whole build is rerun instead of
								// loading the single file.
								if (buildCommand != null && buildCommand.length() != 0) {
									msgStream_.println(buildCommand);
									link_.evaluateVoidAtomic(buildCommand);
								} else {
									link_.loadSourceFiles(name, false);
								}
							}
							return false;
						}
					}
					return true;
				}
			};

			try {
				// Derived resources are skipped.
				delta.accept(deltaVisitor, IContainer.EXCLUDE_DERIVED);
			} catch (CoreException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
			}

			return;
		}
	}

	protected void unregisterFromEventSources() {
		try {
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			// Removes the breakpoint listener added in launchMathematica. Errors are only logged,
			// since this runs in cleanup paths.
			final MscrapbookDebugTarget dt = this.debugTarget_;
			if (dt != null && breakpointManager != null) {
				breakpointManager.removeBreakpointListener(debugTarget_);
			}
		} catch (Exception ex) {
			MEETPlugin.log(IStatus.INFO, ex.getMessage(), ex);
		}
	}

	/**
	 * Job representing the execution of an arbitrary script
	 */
	class LaunchJob extends Job {

		MathematicaLaunchCommand command_;
		InterpreterLink link_;
		String result_ = null;
		private ILaunch launch_;
		private IProject project_;

		public LaunchJob(InterpreterLink link, MathematicaLaunchCommand command, ILaunch launch, IProject project) {
			super("Mathematica Launch Job");
			this.command_ = command;
			this.link_ = link;
			this.launch_ = launch;
			this.project_ = project;
			// Notebook launches run as system jobs, hidden from the progress UI.
			this.setSystem(command_.isNotebook());
		}

		public IStatus run(IProgressMonitor monitor) {

			try {
				// Run init routine, build project, evaluate init notebook, etc.
				preEvaluateProject(link_, command_, project_);

				// Check whether we enter the pause loop
				boolean runningFlag = true;
				// Sets the launch-setup flag before the command runs, so the session sees it from
				// the start.
				link_.evaluateOnEvaluationLink("Workbench`$LaunchSetup = True");
				String command = command_.getLaunchCommand();

				// If there isn't a command to evaluation, we wait
				// It makes sense not to wait if we are evaluating a file
				if (command == null || command.length() == 0) {
					// With no command the job waits for the reader to die, checking every 100 ms
					// so that cancelling can end the wait.
					while (runningFlag && link_.waitForReaderToDie(100)) {
						// poll the cancel state (do not hang the scheduler
						// thread)
						if (monitor.isCanceled()) {
							runningFlag = false;
						}
					}
				} else {
					result_ = link_.evaluateOnEvaluationLink(command);
				}

				return Status.OK_STATUS;
			} finally {
				if (fMathematicaLaunch != null) {
					fMathematicaLaunch.setTerminated(true);
					fMathematicaLaunch = null;
				}
				MEETPlugin.getDefault().clearMathematicaLaunched();
				if (resourceChangeListener != null)
					ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
				if (launch_ != null) {
					// Threads waiting on the launch object are woken once RUN_DONE is set, so they
					// must synchronize on the same object.
					synchronized (launch_) {
						launch_.setAttribute(RUN_DONE, "DONE");
						launch_.notifyAll();
					}
				}
				unregisterFromEventSources();
				// Explicitly clear references, just to make sure everthing
				// is quite ok.
				launchJob = null;
				resourceChangeListener = null;
				handler_ = null;
				link_ = null;
				launch_ = null;
				command_ = null;
			}
		}

		public void terminate() {
			link_.shutdownLink();
		}

		public boolean isNotebook() {
			return command_.isNotebook();
		}
	}

	/**
	 * Job which marshals returning the result of the execution of an arbitrary
	 * script
	 */
	class ResultJob extends Job {
		LaunchJob launchJob_;
		private MessageConsoleStream msgStream_;
		private InterpreterLink link_;

		public ResultJob(LaunchJob launchJob, MessageConsoleStream msgStream) {
			super("Wolfram Result Job");
			launchJob_ = launchJob;
			msgStream_ = msgStream;
			link_ = launchJob.link_;
			setSystem(launchJob_.isNotebook());
		}

		public IStatus run(IProgressMonitor monitor) {
			try {
				// Waits for the launch job so its result and cleanup are complete before the
				// session is reported over.
				launchJob_.join();

				String result = null;
				if (launchJob_.result_ == null) {
					// A null result prints as a single space.
					result = " ";
				} else {
					result = launchJob_.result_;
				}

				if (!msgStream_.isClosed()) {
					msgStream_.println("End Session");
					msgStream_.println("-------------------\n");
					msgStream_.println(result);
				}

				if (debugTarget_ != null) {
					try {
						fireEvent(
								new DebugEvent(debugTarget_.getThreads()[0], DebugEvent.TERMINATE));
						debugTarget_.terminate();
					} catch (DebugException e1) {
						MEETPlugin.getDefault().getLog().log(
								new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
					}
					fireEvent(new DebugEvent(debugTarget_, DebugEvent.TERMINATE));
					debugTarget_ = null;
				}

				// The link is taken when this job is created, because LaunchJob's finally block
				// clears its own reference before this point.
				if (link_ != null) {
					// Note: some threads running in this link may have
					// terminated with exceptions
					link_.shutdownLink();
				}
				return Status.OK_STATUS;
			} catch (InterruptedException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				return Status.CANCEL_STATUS;
			}
		}
	}

	/**
	 * Dialog designed to provide progress information about loading Mathematica
	 * source files
	 * 
	 */
	class LoadFilesWithProgress implements IRunnableWithProgress {

		Collection toLoad;
		InterpreterLink link;
		boolean cancelled = false;

		LoadFilesWithProgress(Collection toLoad_, InterpreterLink link_) {
			this.toLoad = toLoad_;
			this.link = link_;
		}

		/**
		 * Loads one file per unit of work; cancelling stops the load after the current file and
		 * throws InterruptedException.
		 */
		public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
			String txt = "Project file loading: please wait.\n"
					+ "(Loading time can be improved by not loading all source files.)";
			pm.beginTask(txt, toLoad.size());
			for (Iterator iter = toLoad.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				pm.subTask(name);
				link.loadSourceFiles(name);
				pm.worked(Math.round(1f));
				if (pm.isCanceled()) {
					cancelled = true;
					throw new InterruptedException();
				}
			}
			return;
		}
	}

	/**
	 * <p>
	 * Sets up this thread so that all the project files are loaded into the
	 * connected instance of Mathematica
	 * </p>
	 * <p>
	 * Evaluates the extra evaluation text, then either runs the build command
	 * or loads the project source files, and for a notebook attaches the
	 * front end and evaluates the notebook as configured for the launch file.
	 * </p>
	 * 
	 * @param link
	 *            the mathematica kernel connection that we are loading within
	 * @param launchCommand
	 *            the launch command describing what to load and evaluate
	 * @param project
	 *            the project being launched
	 */
	private void preEvaluateProject(InterpreterLink link, MathematicaLaunchCommand launchCommand, IProject project) {

		String evalTxt = launchCommand.getExtraEvaluationText();
		if (evalTxt != null) {
			link.evaluateMainLoop(evalTxt);
		}

		String buildCommand = launchCommand.getBuildCommand();
		// A build command replaces loading the individual source files.
		if (buildCommand != null && buildCommand.length() != 0) {
			msgStream_.println(buildCommand);
			link.evaluateMainLoop(buildCommand);
		} else {

			// Loading many source files takes time, so larger sets are
			// loaded with a progress dialog.
			Collection toLoad = launchCommand.getSourceFileMap().values();

			if (!toLoad.isEmpty() && msgStream_ != null) {
				msgStream_.println("Loading");
			}

			// Five or fewer files load without a dialog; larger sets go through a cancellable
			// progress dialog on the UI thread.
			if (toLoad.size() <= 5) {
				for (Iterator iter = toLoad.iterator(); iter.hasNext();) {
					String name = (String) iter.next();
					link.loadSourceFiles(name);
				}
			} else {
				final LoadFilesWithProgress loader = new LoadFilesWithProgress(toLoad, link);
				try {
					// This needs to be synchronously invoked since we may
					// attempt to cancel the
					// evaluation prematurely.
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						public void run() {
							try {
								PlatformUI.getWorkbench().getProgressService().run(true, true, loader);
							} catch (InvocationTargetException e) {
								errorDialog("Error loading files.");
							} catch (InterruptedException e) {
								MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
							}
						}
					});
				} catch (OperationCanceledException e) {
					// no action, this is a valid user interaction, just get
					// what we've got
				}
			}
		}

		// Attach the front end when the launch command is a notebook.
		if (launchCommand.isNotebook()) {

			// We don't have the evaluation mode state locally, so get
			// them from the project
			String evalNotebook = "none";
			// If the property cannot be read, or is unset and null, no notebook evaluation
			// happens.
			try {
				IFile runFile = project.getFile(launchCommand.getRelativeFileName());
				evalNotebook = runFile.getPersistentProperty(MLaunchPageProperties.EVAL_NOTEBOOK_PROP);
			} catch (CoreException e) {
			}

			link.evaluateVoidAtomic("MEET`AttachFrontEnd" + "["
					+InterpreterLink.toMathematicaInput(launchCommand.getFullFileName()) + "]");

			// "all" evaluates the whole notebook and "init" only its initialization cells.
			if ("all".equals(evalNotebook)) {
				FrontEndLink.evaluateNotebook(project, launchCommand.getFullFileName(), false);
			} else if ("init".equals(evalNotebook)) {
				FrontEndLink.evaluateNotebook(project, launchCommand.getFullFileName(), true);
			}
		}

		if (msgStream_ != null) {
			msgStream_.println("Initialization Complete");
			if (launchCommand != null) {
				String txt = launchCommand.getLaunchText();
				if (txt != null)
					msgStream_.println(txt);
			}
		}
	}

	protected void fireEvent(DebugEvent event) {
		DebugPlugin manager = DebugPlugin.getDefault();
		if (manager != null) {
			manager.fireDebugEventSet(new DebugEvent[] { event });
		}
	}

	void errorDialog(String text) {
		MEETDialogs.errorDialog("Wolfram Console Launch", text, msgStream_);
	}

	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) {
		try {
			String projectName = config.getAttribute("launch.config.project.name", "");
			if (projectName != null && projectName.length() != 0) {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject proj = root.getProject(projectName);
				// getProject never returns null, so for a nonexistent project this check passes
				// and the loop handles its references.
				if (proj == null) {
					return true;
				}
				IProject[] projs = proj.getReferencedProjects();
				for (int i = 0; i < projs.length; i++) {
					IProject testProj = projs[i];
					// Each missing referenced project asks the user; declining any one cancels the
					// launch.
					if (!testProj.exists()) {
						boolean cont = MEETDialogs.confirmDialog(fLaunchProblem,
								fLaunchProblemText1 + testProj.getName() + fLaunchProblemText2);
						if (!cont) {
							return false;
						}
					}
				}
				return true;
			}
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}
		return true;
	}

	public boolean finalLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) {
		return true;
	}

	public boolean buildForLaunch(ILaunchConfiguration config, String mode, IProgressMonitor monitor) {
		// Returning false means the workbench does not build before this launch.
		return false;
	}

	public ILaunch getLaunch(ILaunchConfiguration config, String mode) {
		// Each launch replaces the stored launch, so this delegate tracks only the most recent
		// one.
		this.fMathematicaLaunch = new MathematicaLaunch(config, mode, null);
		fMathematicaLaunch.setMathematicaConsoleLaunch(this);
		return this.fMathematicaLaunch;
	}

	/**
	 * Terminates the Mathematica session: through the debug target when
	 * debugging, otherwise by shutting down the link of the launch job.
	 */
	public void terminateMathematica() {
		// In run mode there is no debug target, so the session is ended by shutting down the
		// launch job's link. That fails if launchJob is already null, and the error is only
		// logged.
		if (debugTarget_ == null) {
			try {
				launchJob.terminate();
			} catch (RuntimeException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				return;
			}
		} else {
			try {
				debugTarget_.terminate();
			} catch (DebugException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

	}

	/**
	 * Aborts the current computation of the debug target, if there is one.
	 * 
	 */
	public void abortComputation() throws DebugException {
		if (debugTarget_ == null)
			return;
		debugTarget_.abortComputation();
	}

	public boolean wasLaunched() {
		return wasLaunched_;
	}
}
