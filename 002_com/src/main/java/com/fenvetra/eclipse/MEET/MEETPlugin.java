/*
 * Serves as the plug-in's activator and shared service hub. The framework constructs it once, the
 * constructor publishes it through the static getDefault accessor, and start and stop bracket its
 * active life. Most other methods are lazy getters: each builds a helper or scans one extension
 * point on first call, then returns the cached result. Installation lookups follow one path: read
 * the per-project store, and if its override flag is on, resolve the named installation from the
 * workbench-level installations store, otherwise fall back to the workbench default. Launch state,
 * build watchers, test dialog answers and a free-form property map are in-memory state shared by
 * every caller of the single instance.
 */
package com.fenvetra.eclipse.MEET;

import com.fenvetra.eclipse.MEET.actions.IDefinitionFinder;
import com.fenvetra.eclipse.MEET.codeindex.CodeIndexerJob;
import com.fenvetra.eclipse.MEET.editors.AutoCompleteList;
import com.fenvetra.eclipse.MEET.editors.IMCodeSelectionContributer;
import com.fenvetra.eclipse.MEET.editors.OpenFileRegistry;
import com.fenvetra.eclipse.MEET.launch.ILaunchCommandProvider;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndParticipant;
import com.fenvetra.eclipse.MEET.outline.ISourceOutlineContributer;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore;
import com.fenvetra.eclipse.MEET.resources.ResourceLocatorManager;
import com.fenvetra.eclipse.MEET.utilities.EventWatcher;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.wizards.exts.IApplicationWizardContributor;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributorFactory;
import com.fenvetra.eclipse.MEET.wizards.exts.IPacletContributor;
import com.fenvetra.eclipse.MEET.wizards.exts.IProjectExportPageProvider;
import com.fenvetra.jlink.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class MEETPlugin extends AbstractUIPlugin {
	/**
	 * Singleton reference assigned in the constructor; it stays null until the framework
	 * instantiates the class, so every static helper that goes through getDefault depends on that
	 * having happened.
	 */
	private static MEETPlugin plugin;
	/**
	 * Null when the properties bundle could not be found, which getResourceString handles by
	 * answering the key itself.
	 */
	private ResourceBundle resourceBundle;
	public static final String MEET_ID = "com.fenvetra.eclipse.MEET";

	/**
	 * Preference key under which the contribution template store persists user-edited templates,
	 * built by concatenating the plug-in identifier with fixed suffixes.
	 */
	private static final String CUSTOM_TEMPLATES_MATHEMATICA_KEY = MEET_ID + ".editor.templates" + ".MathematicaTemplatePreferencesPage";
	public static final String P_PROJECT_SETTING = "UseWorkbenchLocationSetting";
	public static final String P_KERNEL_LOCATION = "MathematicaKernelLocation";
	public static final String P_FRONTEND_LOCATION = "NotebookFrontEndLocation";
	public static final String P_PROJECT_INSTALLATION_NAME = "NameOfMathematicaInstallationDefinitionThatOverridesGlobals";
	public static final String P_MATHEMATICA_INSTALL_LOCATION = "MathematicaInstallationLocation";
	public static final String P_ADVANCED_LOCATION = "AdvancedLocationSpecification";
	public static final String P_LINK_HOST = "com.fenvetra.Link.Host";
	public static final String P_DIALOG_BREAKPOINT = "com.fenvetra.DialogBreakpoint";
	public static final String P_QUIT_FRONTEND = "com.fenvetra.QuitFrontEnd";
	public static final String P_ONLY_SYSTEM_ERRORS = "com.fenvetra.eclipse.only.system.errors";
	public static final String P_ENABLE_SMARTINDENTING = "com.fenvetra.eclipse.smartindenting.enable";
	public static final String P_INDENT_WITH_SPACES = "com.fenvetra.eclipse.indentwithspaces";
	public static final String P_INDENT_EXTRA_AFTER_OPENBRACE = "com.fenvetra.eclipse.indent.extra.afteropenbrace";
	public static final String P_INDENT_EXTRA_AFTER_OPENBRACKET = "com.fenvetra.eclipse.indent.extra.afteropenbracket";
	public static final String P_INDENT_CLOSEBRACE_TO_OPEN = "com.fenvetra.eclipse.indent.closebrace.toopen";
	public static final String P_INDENT_CLOSEBRACKET_TO_OPEN = "com.fenvetra.eclipse.indent.closebracket.toopen";
	public static final String P_INCREMENTAL_LEXER = "com.fenvetra.eclipse.editors.sourcemodel.incrementallexer";
	public static final String P_ENABLE_ASSERTS = "com.fenvetra.eclipse.rundebug.enable.asserts";
	public static final String P_ENABLE_SYSTEM_ASSERTS = "com.fenvetra.eclipse.rundebug.enable.system.asserts";
	public static final String P_ENABLE_ADVANCED_FEATURES = "com.fenvetra.eclipse.enable.advanced.features";
	public static final String P_SORT_VARIABLES_IN_VARAIABLES_VIEW = "com.fenvetra.eclipse.sort.variables.in.variables.view";
	public static final String P_ADD_PACLET_DIRECTORY = "com.fenvetra.metadata.add_paclet_directory";

	public static QualifiedName SESSION_PROPERTY_SYMBOLS_LIST = new QualifiedName("meet", "symbols_list");
	public static QualifiedName FIND_DEFINITION_MANAGER = new QualifiedName("meet", "find_definition_manager");
	public static WordRule identifierWordRule;
	/**
	 * One completion list created at class load and shared by every caller through this static
	 * field.
	 */
	public static AutoCompleteList autoCompleteList = new AutoCompleteList(true);

	public static final String MEET_NATURE_ID = MEET_ID + ".SimpleMathematicaNature";
	public static final String MEET_BASIC_NATURE_ID = MEET_ID + ".BasicProject";
	public static final String MEET_APPLICATION_NATURE_ID = MEET_ID + ".ApplicationProject";
	public static final String MEET_PACKAGE_NATURE_ID = MEET_ID + ".PackageProject";
	public static final String MEET_PROJECT_BUILDER = MEET_ID + ".MathematicaProjectBuilder";
	public static final String EDITOR_ID = MEET_ID + ".editors.MathematicaSourceEditor";
	public static final String SEMANTIC_WARNING_MARKER = MEET_ID + ".SemanticWarningMarker";
	public static final String SYNTAX_REBUILD_WARNING_MARKER = MEET_ID + ".SyntaxRebuildWarningMarker";
	public static final String SYNTAX_ERROR_MARKER = MEET_ID + ".SyntaxErrorMarker";
	public static final String SYNTAX_REBUILD_ERROR_MARKER = MEET_ID + ".SyntaxRebuildErrorMarker";
	public static final String SUGGESTION_MARKER = MEET_ID + ".SuggestionMarker";
	public static final String WARNING_MISSING_ARGUMENTS = "Missing arguments";
	public static final String WARNING_EXTRA_ARGUMENTS = "Extra arguments";
	public static final String WARNING_WORKBENCH_ID = "Workbench";
	public static final String SOURCE_FOLDERS_RESOURCE = MEET_ID + ".source.folders.resource";

	private TemplateStore templateStore_;
	private ContributionContextTypeRegistry contextTypeRegistry_;
	/**
	 * Changed only under the instance monitor in setMathematicaLaunched and
	 * clearMathematicaLaunched, so only one caller can flip it from false to true and fire the add
	 * event.
	 */
	private boolean fIsMathematicaLaunched = false;
	/**
	 * Raw list of ILaunchListener objects that allows duplicates: a listener added twice receives
	 * each event twice, and one remove call takes out only its first occurrence.
	 */
	private List launchListeners_;
	/**
	 * Lazily created map from IProject to its scoped store; entries are never removed, so each
	 * project's store stays cached as long as the plug-in lives.
	 */
	private HashMap fPreferenceStoreMap = null;
	/**
	 * Created on the first setProperty; until then getProperty answers null for every name.
	 */
	private HashMap fPropertyStore = null;
	private ISourceOutlineContributer[] fOutlineContributers = null;
	private IDefinitionFinder[] fFindDefinitionContributers = null;
	private IMCodeSelectionContributer[] fMCodeSelectionContributers = null;
	private ILaunchCommandProvider[] fLaunchProviders = null;
	private IFrontEndParticipant[] fFrontEndParticipants = null;
	private IApplicationWizardContributor[] fApplicationWizardParticipants = null;
	private IPacletContributor fPacletContributor = null;
	/**
	 * Kept separate from fPacletContributor because null is a legitimate cached answer when no
	 * contributor is registered; without this flag every call would rescan the registry.
	 */
	private boolean fIsPacletContributorSet = false;
	private IMResourcesContributorFactory[] fMResourcesContributorFactories = null;
	private ResourceLocatorManager fResourceLocatorManager = null;
	private OpenFileRegistry fOpenFileRegistry;

	/**
	 * The constructor.
	 */
	public MEETPlugin() {
		super();
		// Publishing the instance first lets getDefault, log and getResourceString work from any
		// code reached during or after construction.
		plugin = this;
		launchListeners_ = new ArrayList();
		fOpenFileRegistry = new OpenFileRegistry();
		try {
			// Loaded by base name from the classpath; a missing bundle is tolerated and leaves the
			// field null.
			resourceBundle = ResourceBundle.getBundle("com.fenvetra.eclipse.MEET.MEETPluginResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
		// Set the system properties accordingly
		if (Platform.OS_LINUX.equals(Platform.getOS())) {
			// Only on Linux, sets the system property SWT consults for its default browser engine,
			// so Browser widgets created later default to that engine.
			System.setProperty("org.eclipse.swt.browser.DefaultType", "mozilla");

		}
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		// The superclass start runs first so the bundle is fully started before anything is
		// logged.
		super.start(context);
		Dictionary headers = context.getBundle().getHeaders();
		StringBuffer msg = new StringBuffer();
		// Joins every manifest header value (values only, not header names), each followed by ';',
		// into a single INFO log entry.
		for (Enumeration en = headers.elements(); en.hasMoreElements();) {
			msg.append(en.nextElement().toString()).append(';');
		}
		log(IStatus.INFO, "Headers: " + msg.toString(), null);
		// getLastModified returns milliseconds since the epoch; wrapping it in a Date makes the
		// log entry readable.
		log(IStatus.INFO, "Installed at: " + new Date(context.getBundle().getLastModified()), null);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		try {
			IPreferenceStore store = getPreferenceStore();
			// The preference is read as a string and lowercased, so "TRUE" and "true" both close
			// the front ends; any other value leaves them running.
			final String killFE = store.getString(MEETPlugin.P_QUIT_FRONTEND).toLowerCase();
			if (killFE.equals("true")) {
				FrontEndLink.closeAllFrontEnds();
			}
		} finally {
			// In a finally block so the superclass always stops, even when reading the store or
			// closing the front ends throws.
			super.stop(context);
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static MEETPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Requires the instance to exist; before construction getDefault returns null and this
		// line throws a NullPointerException.
		ResourceBundle bundle = MEETPlugin.getDefault().getResourceBundle();
		try {
			// Both fallbacks answer the key itself: a null bundle, and a key absent from the
			// bundle, e.g. getResourceString("foo") with no "foo" entry yields "foo".
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public static Status makeStatus(int errorLevel, String message, Throwable e) {
		// The same errorLevel serves as both severity and status code, e.g. IStatus.WARNING
		// produces a status whose code equals the WARNING constant.
		return new Status(errorLevel, MEET_ID, errorLevel, message, e);
	}

	public static void log(int errorLevel, String message, Throwable e) {
		try {
			// Builds the plug-in's own status type rather than calling makeStatus; any exception
			// while logging, including the NullPointerException raised when no instance exists
			// yet, is swallowed so logging never makes a caller fail.
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(errorLevel, message, e));
		} catch (Exception ex) {
			;
		}

	}

	public static void log(Throwable e) {
		// Records the throwable at ERROR severity with no message text of its own.
		MEETPlugin.log(IStatus.ERROR, "", e);
	}

	public TemplateStore getTemplateStore() {
		if (templateStore_ == null) {
			// Built on first call from the context-type registry and the plug-in's preference
			// store, so contributed templates and user-edited ones saved under
			// CUSTOM_TEMPLATES_MATHEMATICA_KEY come through one store.
			templateStore_ = new ContributionTemplateStore(getContextTypeRegistry(), getPreferenceStore(), CUSTOM_TEMPLATES_MATHEMATICA_KEY);
			try {
				templateStore_.load();
			} catch (IOException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				// The IOException is logged and then rethrown unchecked, so callers see a
				// RuntimeException rather than a checked exception.
				throw new RuntimeException(e);
			}
		}
		return templateStore_;
	}

	public ContextTypeRegistry getContextTypeRegistry() {
		if (contextTypeRegistry_ == null) {
			contextTypeRegistry_ = new ContributionContextTypeRegistry();
			// Only this one context type id is registered, so templates must declare it to have a
			// context type here.
			contextTypeRegistry_.addContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
		}
		return contextTypeRegistry_;
	}

	public void addLaunchListener(ILaunchListener listener) {
		launchListeners_.add(listener);
	}

	public void removeLaunchListener(ILaunchListener listener) {
		launchListeners_.remove(listener);
	}

	/**
	 * Each listener's launchAdded receives null rather than a launch object, so listeners
	 * registered here must treat the call as a bare signal; the list is walked by index in
	 * registration order.
	 */
	private void fireAddLaunchEvent() {
		List listeners = launchListeners_;
		for (int i = 0; i < listeners.size(); i++) {
			ILaunchListener currListener = (ILaunchListener) listeners.get(i);
			currListener.launchAdded(null);
		}
	}

	/**
	 * Mirrors fireAddLaunchEvent, calling launchRemoved with null on each listener in registration
	 * order.
	 */
	private void fireRemoveLaunchEvent() {
		List listeners = launchListeners_;
		for (int i = 0; i < listeners.size(); i++) {
			ILaunchListener currListener = (ILaunchListener) listeners.get(i);
			currListener.launchRemoved(null);
		}
	}

	/**
	 * Returns whether the event was sent (if the event was already sent, it won't be sent again).
	 */
	public boolean setMathematicaLaunched() {
		// Check and set share one lock, so when two threads race only the first sees false and
		// goes on to fire; the second returns false and fires nothing.
		synchronized (this) {
			if (fIsMathematicaLaunched) {
				return false;
			}
			fIsMathematicaLaunched = true;
		}
		// Fired after the lock is released, so listeners run without holding the plug-in's
		// monitor.
		fireAddLaunchEvent();
		return true;
	}

	public boolean isMathematicaLaunched() {
		return fIsMathematicaLaunched;
	}

	public void clearMathematicaLaunched() {
		synchronized (this) {
			fIsMathematicaLaunched = false;
		}
		// Unlike setMathematicaLaunched, clearing fires launchRemoved on every call, even when the
		// flag was already false.
		fireRemoveLaunchEvent();
	}

	/**
	 * One store per project, cached for the life of the plugin. The node name is MEET_ID plus ":"
	 * plus the project name, so project "Foo" uses "com.fenvetra.eclipse.MEET:Foo". A renamed
	 * project gets a fresh node.
	 */
	public IPreferenceStore getPreferenceStore(IProject proj) {
		if (fPreferenceStoreMap == null) {
			fPreferenceStoreMap = new HashMap();
		}
		// proj must not be null: a null key passes the map lookup, but proj.getName() below then
		// throws a NullPointerException.
		IPreferenceStore store = (IPreferenceStore) fPreferenceStoreMap.get(proj);
		if (store != null) {
			return store;
		}
		store = new ScopedPreferenceStore(new InstanceScope(), MEET_ID + ":" + proj.getName());
		fPreferenceStoreMap.put(proj, store);
		return store;
	}

	private MathematicaInstallationsStore getInstallationsStore(IPreferenceStore store) {
		return new MathematicaInstallationsStore(store);
	}

	/**
	 * Resolution order: with the override flag on and a name such as "v1" registered in the
	 * workbench installations store, that installation's kernel executable is returned; if "v1" is
	 * not registered, the project's own P_KERNEL_LOCATION string is used; with the flag off, the
	 * workbench default installation's kernel is used.
	 */
	public String getKernelLocation(IProject proj) {
		IPreferenceStore store = getPreferenceStore(proj);
		boolean projectSetting = store.getBoolean(MEETPlugin.P_PROJECT_SETTING);
		if (projectSetting) {
			// need to get installation from installations store
			String name = store.getString(MEETPlugin.P_PROJECT_INSTALLATION_NAME);
			// Named installations live in the workbench-wide store, not in the project store, so
			// the project only records the name.
			MathematicaInstallationsStore mis = getInstallationsStore(getPreferenceStore());
			// find the one with 'name' set for name
			IMathematicaInstallation def = mis.getInstallation(name);
			if (def != null) {
				return def.getKernelExecutable();
			} else {
				// We didn't find it, so use the project's own setting
				return store.getString(MEETPlugin.P_KERNEL_LOCATION);
			}
		} else {
			return getMathKernelExecutable();
		}
	}

	/**
	 * Same three-way resolution as getKernelLocation, yielding front-end executables and falling
	 * back to the project's P_FRONTEND_LOCATION string when the named installation is unknown.
	 */
	public String getFrontEndLocation(IProject proj) {
		IPreferenceStore store = getPreferenceStore(proj);
		boolean projectSetting = store.getBoolean(MEETPlugin.P_PROJECT_SETTING);
		if (projectSetting) {
			// need to get installation from installations store
			String name = store.getString(MEETPlugin.P_PROJECT_INSTALLATION_NAME);
			MathematicaInstallationsStore mis = getInstallationsStore(getPreferenceStore());
			// find the one with 'name' set for name
			IMathematicaInstallation def = mis.getInstallation(name);
			if (def != null) {
				return def.getFrontendExecutable();
			} else {
				// We didn't find it, so use the project's own setting
				return store.getString(MEETPlugin.P_FRONTEND_LOCATION);
			}
		} else {
			return getFrontEndLocation();
		}
	}

	public String getSystemFilesDirectory(IProject proj) {
		// Delegates to getInstallation(IProject), which falls back to the workbench default
		// instead of the project's own location strings.
		return getInstallation(proj).getSystemFiles();
	}

	public String getSystemFilesDirectory() {
		return getInstallation().getSystemFiles();
	}

	/**
	 * When the project's installation is null, the workbench default is tried next, which can
	 * itself yield null.
	 */
	public String getInstallationDirectory(IProject proj) {
		IMathematicaInstallation inst = getInstallation(proj);
		if (inst != null) {
			return inst.getInstallationDirectory();
		} else {
			return getInstallationDirectory();
		}
	}

	public String getInstallationDirectory() {
		IMathematicaInstallation inst = getInstallation();
		if (inst != null) {
			return inst.getInstallationDirectory();
		}
		return null;
	}

	/**
	 * Same three-way resolution again, returning getInstallationPath and falling back to the
	 * project's P_MATHEMATICA_INSTALL_LOCATION string.
	 */
	public String getMathematicaInstallDirectory(IProject proj) {
		IPreferenceStore store = getPreferenceStore(proj);
		boolean projectSetting = store.getBoolean(MEETPlugin.P_PROJECT_SETTING);
		if (projectSetting) {
			// need to get installation from installations store
			String name = store.getString(MEETPlugin.P_PROJECT_INSTALLATION_NAME);
			MathematicaInstallationsStore mis = getInstallationsStore(getPreferenceStore());
			// find the one with 'name' set for name
			IMathematicaInstallation def = mis.getInstallation(name);
			if (def != null) {
				return def.getInstallationPath();
			} else {
				// We didn't find it, so use the project's own setting
				return store.getString(MEETPlugin.P_MATHEMATICA_INSTALL_LOCATION);
			}
		} else {
			return getMathematicaInstallDirectory();
		}
	}

	public String getFrontEndLocation() {
		// Each call builds a fresh installations store over the workbench preference store, so the
		// answer always reflects current preferences and nothing is cached.
		return new MathematicaInstallationsStore(getPreferenceStore()).getDefaultInstallation().getFrontendExecutable();
	}

	public String getMathKernelExecutable() {
		return new MathematicaInstallationsStore(getPreferenceStore()).getDefaultInstallation().getKernelExecutable();
	}

	public String getMathematicaInstallDirectory() {
		return new MathematicaInstallationsStore(getPreferenceStore()).getDefaultInstallation().getInstallationPath();
	}

	/**
	 * Package-private accessor for the workbench default installation, used as the fallback by
	 * getInstallation(IProject) and getInstallationDirectory.
	 */
	IMathematicaInstallation getInstallation() {
		return new MathematicaInstallationsStore(getPreferenceStore()).getDefaultInstallation();
	}

	public IMathematicaInstallation getInstallation(String name) {
		return new MathematicaInstallationsStore(getPreferenceStore()).getInstallation(name);
	}

	/**
	 * Unlike getKernelLocation, an unknown installation name here falls back to the workbench
	 * default rather than to the project's own location strings.
	 */
	public IMathematicaInstallation getInstallation(IProject proj) {
		IPreferenceStore store = getPreferenceStore(proj);
		boolean projectSetting = store.getBoolean(MEETPlugin.P_PROJECT_SETTING);
		if (projectSetting) {
			// need to get installation from installations store
			String name = store.getString(MEETPlugin.P_PROJECT_INSTALLATION_NAME);
			MathematicaInstallationsStore mis = getInstallationsStore(getPreferenceStore());
			// find the one with 'name' set for name
			IMathematicaInstallation def = mis.getInstallation(name);
			if (def != null) {
				return def;
			} else {
				return getInstallation();
			}
		} else {
			return getInstallation();
		}
	}

	public String getLinkHost() {
		IPreferenceStore store = getPreferenceStore();
		String linkhost = store.getString(MEETPlugin.P_LINK_HOST);
		// Blank or whitespace-only values become null, e.g. "  " yields null, while "host1" is
		// returned as stored, untrimmed.
		if (linkhost.trim().length() == 0) {
			return null;
		}
		return linkhost;
	}

	/**
	 * Titles queued as pre-answered dialog responses; being a Set, adding the same title twice
	 * still answers only one query.
	 */
	Set fTestModal = null;

	public void setTestModalResponse(String title) {
		if (fTestModal == null) {
			fTestModal = new HashSet();
		}
		fTestModal.add(title);
	}

	public boolean getTestModalResponse(String title) {
		if (fTestModal == null) {
			return false;
		}
		// Removing the title makes each answer one-shot: after setTestModalResponse("Save"), the
		// first query for "Save" returns true and the second returns false.
		return fTestModal.remove(title);
	}

	public void clearTestModalResponse() {
		// Dropping the set discards all pending answers; the next setTestModalResponse creates a
		// fresh one.
		fTestModal = null;
	}

	private CodeIndexerJob fCodeIndexerJob;

	public CodeIndexerJob getCodeIndexerJob() {
		// Created on first request and reused afterwards, so every caller shares one job instance.
		if (fCodeIndexerJob == null) {
			fCodeIndexerJob = new CodeIndexerJob();
		}
		return fCodeIndexerJob;
	}

	/**
	 * The result, including an empty array after a failure, is cached for the plug-in's lifetime,
	 * so the registry is scanned at most once.
	 */
	public ISourceOutlineContributer[] getSourceOutlineContributers() {
		if (fOutlineContributers != null) {
			return fOutlineContributers;
		}
		try {
			List contributers = new ArrayList();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.SourceOutlineContributer");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					// Only configuration elements named "contributer" are instantiated; other
					// element kinds in the same extension are skipped.
					if ("contributer".equals(elements[j].getName())) {
						// createExecutableExtension instantiates the class named by the "class"
						// attribute; a class not implementing the interface raises
						// ClassCastException, which the broad catch below handles.
						ISourceOutlineContributer contributer = (ISourceOutlineContributer) elements[j].createExecutableExtension("class");
						contributers.add(contributer);
					}
				}
			}
			fOutlineContributers = (ISourceOutlineContributer[]) contributers.toArray(new ISourceOutlineContributer[contributers.size()]);
		} catch (Exception ex) {
			// Any failure discards contributers already created, so one bad extension leaves the
			// whole result empty.
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
			// Don't rethrow exception, just forget about extensions.
			fOutlineContributers = new ISourceOutlineContributer[0];
		}
		return fOutlineContributers;
	}

	/**
	 * Same scan-and-cache as getSourceOutlineContributers over the DefinitionFinder point,
	 * including the element-name filter and the all-or-nothing failure handling.
	 */
	public IDefinitionFinder[] getDefinitionFinders() {
		if (fFindDefinitionContributers != null) {
			return fFindDefinitionContributers;
		}
		try {
			List contributers = new ArrayList();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.DefinitionFinder");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					if ("contributer".equals(elements[j].getName())) {
						IDefinitionFinder contributer = (IDefinitionFinder) elements[j].createExecutableExtension("class");
						contributers.add(contributer);
					}
				}
			}
			fFindDefinitionContributers = (IDefinitionFinder[]) contributers.toArray(new IDefinitionFinder[contributers.size()]);
		} catch (Exception ex) {
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
			// Don't rethrow exception, just forget about extensions.
			fFindDefinitionContributers = new IDefinitionFinder[0];
		}
		return fFindDefinitionContributers;
	}

	/**
	 * Same scan-and-cache over the MCodeSelectionContributer point, again filtering on
	 * "contributer" elements and discarding everything on any failure.
	 */
	public IMCodeSelectionContributer[] getMCodeSelectionContributers() {
		if (fMCodeSelectionContributers != null) {
			return fMCodeSelectionContributers;
		}
		try {
			List contributers = new ArrayList();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.MCodeSelectionContributer");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					if ("contributer".equals(elements[j].getName())) {
						IMCodeSelectionContributer contributer = (IMCodeSelectionContributer) elements[j].createExecutableExtension("class");
						contributers.add(contributer);
					}
				}
			}
			fMCodeSelectionContributers = (IMCodeSelectionContributer[]) contributers.toArray(new IMCodeSelectionContributer[contributers.size()]);
		} catch (Exception ex) {
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
			// Don't rethrow exception, just forget about extensions.
			fMCodeSelectionContributers = new IMCodeSelectionContributer[0];
		}
		return fMCodeSelectionContributers;
	}

	/**
	 * Unlike the three scanners above, every element is instantiated whatever its name, and only
	 * registry and core exceptions are caught; providers created before such a failure are kept,
	 * while any other runtime exception propagates and nothing is cached.
	 */
	public ILaunchCommandProvider[] getLaunchCommandProviders() {
		if (fLaunchProviders != null) {
			return fLaunchProviders;
		}
		List providers = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.LaunchCommandProvider");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					ILaunchCommandProvider provider = (ILaunchCommandProvider) elements[j].createExecutableExtension("class");
					providers.add(provider);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		// Cached even when partial or empty, so a failed scan is not retried.
		fLaunchProviders = (ILaunchCommandProvider[]) providers.toArray(new ILaunchCommandProvider[providers.size()]);
		return fLaunchProviders;
	}

	/**
	 * Same partial-keeping scan as getLaunchCommandProviders, over the FrontEnd point.
	 */
	public IFrontEndParticipant[] getFrontEndParticipants() {
		if (fFrontEndParticipants != null) {
			return fFrontEndParticipants;
		}
		List providers = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.FrontEnd");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IFrontEndParticipant provider = (IFrontEndParticipant) elements[j].createExecutableExtension("class");
					providers.add(provider);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		fFrontEndParticipants = (IFrontEndParticipant[]) providers.toArray(new IFrontEndParticipant[providers.size()]);
		return fFrontEndParticipants;
	}

	/**
	 * Same partial-keeping scan over the ApplicationWizard point.
	 */
	public com.fenvetra.eclipse.MEET.wizards.exts.IApplicationWizardContributor[] getApplicationWizardParticipants() {
		if (fApplicationWizardParticipants != null) {
			return fApplicationWizardParticipants;
		}
		List providers = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.ApplicationWizard");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IApplicationWizardContributor provider = (IApplicationWizardContributor) elements[j].createExecutableExtension("class");
					providers.add(provider);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		fApplicationWizardParticipants = (IApplicationWizardContributor[]) providers.toArray(new IApplicationWizardContributor[providers.size()]);
		return fApplicationWizardParticipants;
	}

	/**
	 * Same partial-keeping scan over the MResourcesContributorFactory point.
	 */
	public IMResourcesContributorFactory[] getMResourcesContributorFactories() {
		if (fMResourcesContributorFactories != null) {
			return fMResourcesContributorFactories;
		}
		List contributors = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.MResourcesContributorFactory");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IMResourcesContributorFactory contributor = (IMResourcesContributorFactory) elements[j].createExecutableExtension("class");
					contributors.add(contributor);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		fMResourcesContributorFactories = (IMResourcesContributorFactory[]) contributors.toArray(new IMResourcesContributorFactory[contributors.size()]);
		return fMResourcesContributorFactories;
	}

	/**
	 * Scans the PacletContributor point once: zero contributors cache null, several log an INFO
	 * entry, and the first one found is kept.
	 */
	public IPacletContributor getPacletContributer() {
		if (fIsPacletContributorSet) {
			return fPacletContributor;
		}
		List providers = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.PacletContributor");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IPacletContributor provider = (IPacletContributor) elements[j].createExecutableExtension("class");
					providers.add(provider);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		// Set before the list is examined so that even a null outcome is cached and the registry
		// is not scanned again.
		fIsPacletContributorSet = true;
		if (providers.size() == 0) {
			return fPacletContributor;
		}
		if (providers.size() > 1) {
			getLog().log(new MathematicaStatus(IStatus.INFO, "Multiple paclet contributers", null));
		}
		// The first provider in registry order wins; any others are discarded.
		fPacletContributor = (IPacletContributor) providers.get(0);
		return fPacletContributor;
	}

	/**
	 * The first system-ID entry naming Windows or a Mac platform decides the result; when no entry
	 * does, a hidden directory under the user's home is used.
	 */
	public String getUserBaseApplications() {
		String homeDir = System.getProperty("user.home");
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				String path;
				// os.version is parsed as a float, e.g. "5.1" gives 5.1 < 6.0 and the path under
				// the home directory, while "6.1" or "10.0" use the APPDATA environment variable.
				float version = Float.parseFloat(System.getProperty("os.version"));
				if (version < 6.0) {
					path = homeDir + "\\" + "Application Data\\Mathematica\\Applications";
				} else {
					path = System.getenv("APPDATA") + "\\" + "Mathematica\\Applications";
				}
				return path;
			} else if (isMacOSX(sysID[i])) {
				return homeDir + "/Library/Mathematica/Applications";
			}
		}
		return homeDir + "/.Mathematica" + "/Applications";
	}

	/**
	 * True when any entry of the system ID passes isMacOSX(String).
	 */
	public boolean isMacOSX() {
		String[] sysID = Utils.getSystemID();
		for (String sys : sysID) {
			if (isMacOSX(sys)) {
				return true;
			}
		}
		return false;
	}

	boolean isMacOSX(String tst) {
		// Exact match for "Darwin", prefix match otherwise, e.g. "MacOSX-x86-64" qualifies.
		if (tst.equals("Darwin") || tst.startsWith("MacOSX")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Machine-wide counterpart of getUserBaseApplications, with the same Windows version split: a
	 * fixed drive path before 6.0, the ProgramData environment variable from 6.0 on, a fixed
	 * system path on Mac and a path under /usr/share elsewhere.
	 */
	public String getBaseApplications() {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				String path;
				float version = Float.parseFloat(System.getProperty("os.version"));
				if (version < 6.0) {
					path = "C:\\" + "Documents and Settings\\All Users\\" + "Application Data\\Mathematica\\Applications";
				} else {
					path = System.getenv("ProgramData") + "\\" + "Mathematica\\Applications";
				}
				return path;
			} else if (isMacOSX(sysID[i])) {
				return "/Library/Mathematica/Applications";
			}
		}
		return "/usr/share/Mathematica/Applications";
	}

	/**
	 * Only touched inside the two synchronized methods; null until the first watcher is added.
	 */
	List fBuildWatchers = null;

	public synchronized void addBuildWatcher(EventWatcher watcher) {
		if (fBuildWatchers == null) {
			fBuildWatchers = new ArrayList();
		}
		fBuildWatchers.add(watcher);
	}

	public synchronized List getBuildWatchers() {
		if (fBuildWatchers == null) {
			// Returns null, not an empty list, when no watcher was ever added; otherwise a
			// snapshot copy, so callers can iterate while other threads add watchers.
			return null;
		}
		List copy = new ArrayList();
		copy.addAll(fBuildWatchers);
		return copy;
	}

	IProjectExportPageProvider[] fProjectExportPageProvider = null;

	/**
	 * Same partial-keeping scan and caching over the ExportWizard point.
	 */
	public IProjectExportPageProvider[] getProjectExportPageProviders() {
		if (fProjectExportPageProvider != null) {
			return fProjectExportPageProvider;
		}
		List providers = new ArrayList();
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.fenvetra.eclipse.MEET.ExportWizard");
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IProjectExportPageProvider provider = (IProjectExportPageProvider) elements[j].createExecutableExtension("class");
					providers.add(provider);
				}
			}
		} catch (InvalidRegistryObjectException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		} catch (CoreException e1) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
		}
		fProjectExportPageProvider = (IProjectExportPageProvider[]) providers.toArray(new IProjectExportPageProvider[providers.size()]);
		return fProjectExportPageProvider;

	}

	public Object getProperty(String name) {
		if (fPropertyStore == null) {
			return null;
		}
		// Answers null both for a name never set and for one explicitly set to null.
		return fPropertyStore.get(name);
	}

	public void setProperty(String name, Object value) {
		if (fPropertyStore == null) {
			fPropertyStore = new HashMap();
		}
		// A later value replaces the earlier one stored under the same name.
		fPropertyStore.put(name, value);
	}

	public OpenFileRegistry getOpenFileRegistry() {
		return fOpenFileRegistry;
	}

	/**
	 * Accepts a null project and returns the workbench default; for a project, an unknown override
	 * name also falls back to the default rather than to project strings.
	 */
	public IMathematicaInstallation getMathematicaInstallation(IProject proj) {
		if (proj == null) {
			return getInstallationsStore(getPreferenceStore()).getDefaultInstallation();
		}
		IPreferenceStore store = getPreferenceStore(proj);
		boolean projectSetting = store.getBoolean(MEETPlugin.P_PROJECT_SETTING);
		if (projectSetting) {
			// need to get installation from installations store
			String name = store.getString(MEETPlugin.P_PROJECT_INSTALLATION_NAME);
			MathematicaInstallationsStore mis = getInstallationsStore(getPreferenceStore());
			// find the one with 'name' set for name
			IMathematicaInstallation def = mis.getInstallation(name);
			if (def != null) {
				return def;
			}
		}
		return getInstallationsStore(getPreferenceStore()).getDefaultInstallation();
	}

	/**
	 * Static cache of the reflection probe shared by all callers; null means not probed yet.
	 */
	static Boolean fDoesMouseEventHaveCountField = null;

	/**
	 * Checks by reflection whether the loaded SWT MouseEvent class exposes a public field named
	 * count, so callers can use that field only where it exists.
	 */
	public static boolean doesMouseEventHaveCountField() {
		if (fDoesMouseEventHaveCountField == null) {
			// Set to FALSE before scanning so that a completed probe with no match is cached as
			// false.
			fDoesMouseEventHaveCountField = Boolean.FALSE;
			Field[] fields = MouseEvent.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field currField = fields[i];
				if ("count".equals(currField.getName())) {
					fDoesMouseEventHaveCountField = Boolean.TRUE;
					break;
				}
			}
		}
		return fDoesMouseEventHaveCountField.booleanValue();
	}

	public ResourceLocatorManager getResourceLocatorManager() {
		// Created on first request and reused, so all callers share one manager.
		if (fResourceLocatorManager == null) {
			fResourceLocatorManager = new ResourceLocatorManager();
		}
		return fResourceLocatorManager;
	}

	public static boolean hasMathematicaNature(IProject proj) {
		try {
			if (!proj.isOpen()) { // to avoid exception in subsequent calls
				// ensure we don't break if the related project is closed
				return false;
			}
			// The project counts when it has any one of the four nature IDs.
			return proj.hasNature(MEETPlugin.MEET_NATURE_ID) | proj.hasNature(MEETPlugin.MEET_BASIC_NATURE_ID) | proj.hasNature(MEETPlugin.MEET_APPLICATION_NATURE_ID) | proj.hasNature(MEETPlugin.MEET_PACKAGE_NATURE_ID);
		} catch (CoreException e) {
			// A CoreException is logged and the project is then treated as lacking the nature.
			MEETPlugin.log(e);
		}
		return false;
	}

	/**
	 * Simple accessor to return the value of the {@link #P_ENABLE_ADVANCED_FEATURES} preference
	 * 
	 * @return true if the user wishes to enable advanced feature in the IDE
	 */
	public static boolean areAdvancedFeaturesEnabled() {
		// Reads the workbench-level store, not any project store.
		return MEETPlugin.getDefault().getPreferenceStore().getBoolean(P_ENABLE_ADVANCED_FEATURES);
	}

	/**
	 * Simple accessor to return the value of the {@link #P_SORT_VARIABLES_IN_VARAIABLES_VIEW} preference
	 * 
	 * @return true if the user wishes to enable sorting of variables (if variables are displayed or not in the first place are
	 *         a separate issue)
	 */
	public static boolean shouldSortVariablesView() {
		// Reads the workbench-level store like areAdvancedFeaturesEnabled, with the same caveat
		// that getDefault must not be null.
		return MEETPlugin.getDefault().getPreferenceStore().getBoolean(P_SORT_VARIABLES_IN_VARAIABLES_VIEW);
	}

	/**
	 * Simple accessor to return the value of the {@link #P_ADD_PACLET_DIRECTORY} preference
	 * 
	 * @return true if the preference is set to true
	 */
	public static boolean addPacletDirectory() {
		// Workbench-level boolean read as well; an unset preference reads as false.
		return MEETPlugin.getDefault().getPreferenceStore().getBoolean(P_ADD_PACLET_DIRECTORY);
	}
}
