/*
 * Turns structural patterns into problems on a Mathematica source model. Definitions come from two
 * sources. Contributed ones are read once from the extension registry into a static unmodifiable
 * list. User-defined ones are fetched from the preference page store on every detect call. detect
 * matches each enabled definition against the model and adds one problem per match, highlighting a
 * named capture or the whole matched expression. The enabled state of contributed definitions is
 * recomputed from two preference stores each time the list is built, and written back onto the
 * shared definition objects.
 */
package com.fenvetra.eclipse.source.problemdetectors.pattern;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.source.SourceRefactorPlugin;
import com.fenvetra.eclipse.source.preferences.PatternProblemFixesPage;
import com.fenvetra.mathematica.sourcemodel.matcher.Match;
import com.fenvetra.mathematica.sourcemodel.matcher.Pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;

public class PatternProblemDetector implements IProblemDetector {

	/**
	 * Holds one pattern rule: the pattern text, id, message, numeric severity, enabled flag,
	 * optional quick-fix template and the capture name that narrows the highlight.
	 */
	public static class PatternProblemDefinition {
		
		public static final String DEFAULT_PROBLEM_ID = "com.fenvetra.eclipse.wolfram.patternproblem";
		/** Start of the ids of patterns defined on the Pattern Problems page */
		static final String CUSTOM_PROBLEM_ID = "com.fenvetra.pattern.problems.id.custom";
		public static final String SEVERITY_LEVEL_WARNING = "WARNING";
		public static final String SEVERITY_LEVEL_ERROR = "ERROR";
		public static final String SEVERITY_LEVEL_SUGGESTION = "SUGGESTION";
		
		private String fPattern;
		private String fId;
		private String fMessage;
		/**
		 * Numeric scale passed to DefaultProblem: 10 for Error, 5 for Warning, 0 for Suggestion;
		 * an unrecognised or missing severity keeps 5.
		 */
		private int fSeverity = 5;
		private boolean fEnabled;
		private String fTemplate;
		/**
		 * Name of a pattern capture; when it captured an expression with a range, detect
		 * highlights that expression instead of the whole match.
		 */
		private String fRestrictTo;
		private final boolean fContributed;
		private String fCategoryId;
		private String fType;

		/**
		 * Object arguments are stored via toString, so a null pattern, id or message leaves the
		 * field null. Severity is compared case-sensitively. Enabled goes through Boolean.valueOf,
		 * so only a case-insensitive "true" enables it, and a null leaves it false.
		 */
		public PatternProblemDefinition(Object pattern, Object id, Object message, Object severity, Object enabled, String template, String restrictToText, boolean contributed, String type, String category) {
			fTemplate = template;
			fContributed = contributed;
			fType = type;
			fCategoryId = category;
			
			if (pattern != null)
				fPattern = pattern.toString();
			if (id != null)
				fId = id.toString();
			if (message != null)
				fMessage = message.toString();
			if (severity != null) {
				String sevString = severity.toString();
				if (sevString.equals("Error"))
					fSeverity = 10;
				else if (sevString.equals("Warning"))
					fSeverity = 5;
				else if (sevString.equals("Suggestion"))
					fSeverity = 0;
			}
			if (enabled != null) {
				String temp = enabled.toString();
				fEnabled = Boolean.valueOf(temp).booleanValue();
			}
			fRestrictTo = restrictToText;
		}
		
		/**
		 * Identity is the id alone, so the receiver must have a non-null id.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof PatternProblemDefinition) {
				PatternProblemDefinition def = (PatternProblemDefinition)obj;
				
				return fId.equals(def.getId());
			}
			
			return false;
		}
		
		public String getId() {
			return fId;
		}
		
		public boolean isContributed() {
			return fContributed;
		}
		
		public String getMessage() {
			return fMessage;
		}
		
		public String getType() {
			return fType;
		}
		
		public String getCategory() {
			return fCategoryId;
		}
		
		public int getSeverity() {
			return fSeverity;
		}
		
		public boolean isEnabled() {
			return fEnabled;
		}
		
		public String getTemplate() {
			return fTemplate;
		}
		
		public static PatternProblemDefinition createEmptyPatternProblemDefinition() {
			// SEVERITY_LEVEL_WARNING is "WARNING", which does not match "Warning"; the new
			// definition keeps the default severity 5, a warning all the same. Each new definition
			// gets its own id in the custom form, so two added patterns never share one.
			return new PatternProblemDefinition("_", CUSTOM_PROBLEM_ID + "Message Here" + System.nanoTime(), "Message Here", SEVERITY_LEVEL_WARNING, "true", "", "", false, "", "");
		}
		
		public String getPattern() {
			return fPattern;
		}

		public void setPattern(String pattern) {
			this.fPattern = pattern;
		}
		
		public void setCategoryId(String category) {
			fCategoryId = category;
		}
		
		public void setType(String type) {
			fType = type;
		}
		
		public void setEnabled(boolean enabled) {
			fEnabled = enabled;
		}
		
		public void setId(String id) {
			fId = id;
		}
		
		public void setMessage(String message) {
			this.fMessage = message;
			updateId();
		}
		
		/**
		 * Only a definition still carrying DEFAULT_PROBLEM_ID is renamed, to the custom prefix
		 * plus message plus the template's hash; a null template hashes as the empty string,
		 * giving 0. Example: message "Bad" and template "x" give the prefix followed by "Bad120".
		 */
		private void updateId() {
			// check if id is default asigned for patterns with no explicit id
			if (DEFAULT_PROBLEM_ID.equals(fId)) {				
				String template = getTemplate();
				if (template == null)
					template = "";
				setId(CUSTOM_PROBLEM_ID + getMessage() + template.hashCode());	
			}
		}
		
		public void setSeverity(int severity) {
			this.fSeverity = severity;
		}

		/**
		 * A null or blank template is ignored, so both the old template and the id stay as they
		 * were.
		 */
		public void setTemplate(String template) {
			if (template != null && template.trim().length() > 0) {
				this.fTemplate = template;
				updateId();
			}
		}
		
		public String getRestrictTo() {
			return fRestrictTo;
		}
		
		public void setRestrictTo(String text) {
			fRestrictTo = text;
		}
	}
	
	public static class DisabledContributedPatterns {
		
		/**
		 * True only when the id is absent from the disabledList string and the core store either
		 * has no entry for it or holds true.
		 */
		public static boolean isEnabled(IPreferenceStore store, PatternProblemDefinition def) {
			String prefs = store.getString("disabledList");
			// Plain substring search over the stored list, so an id contained in a longer disabled
			// id also counts as disabled. The Problem Detectors page switches a contributed
			// pattern off under its id in the core plugin's store.
			IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
			return prefs.indexOf(def.getId()) < 0 && (!meetPrefs.contains(def.getId()) || meetPrefs.getBoolean(def.getId()));
		}
		
		
		
	}
	
	/**
	 * Triggers the one-time load first; the empty list covers a load that never assigned the
	 * field.
	 */
	public static List getAllContributedPatternProblemDefinitions() {
		initialize();
		
		if (fPatternDefinitions == null)
			return Collections.EMPTY_LIST;
		
		return fPatternDefinitions;
	}
		
	/**
	 * Guarded by the class lock in initialize; the flag is set before loading, so a load that
	 * fails is never retried.
	 */
	private static boolean fInitialized = false;
	private static List fPatternDefinitions;
	
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel, ProblemDetectorEvent event) {
		
		initialize();
		
		List problems = new ArrayList();
		
		// Contributed definitions that are disabled are already dropped here; the check below
		// still filters custom definitions from the preference page.
		List arrayList = getPatternDefinitions();
		for (Iterator iter = arrayList.iterator(); iter.hasNext();) {
			PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
			if (!currDef.isEnabled())
				continue;
			
			// Each definition's pattern text is compiled anew on every call.
			Pattern p = Pattern.create(currDef.getPattern());
			List list = p.match(model);
			if (list.size() > 0) {
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					Match currMatch = (Match) iterator.next();
					
					int[] problemHighlightRange = null;
					// A capture name that matched nothing, or matched an expression without a
					// range, falls back to the range of the whole match.
					if (currDef.getRestrictTo() != null) {
						List capture = currMatch.getCapture(currDef.getRestrictTo().trim());
						if (capture.size() > 0) {
							Expression expr = (Expression)capture.get(0);
							problemHighlightRange = expr.getSourceRangeCorrect();
						}
					}
					
					if (problemHighlightRange == null) {
						problemHighlightRange = currMatch.getExpression().getSourceRangeCorrect();
					}
					// Matches without a source range produce no problem. The start offset picks
					// the line, and the message serves as both short and long text.
					if (problemHighlightRange != null) {
						int line = model.getSourceBuffer().getLineOfOffset(problemHighlightRange[0]);
						problems.add(new DefaultProblem(currDef.getId(), problemHighlightRange, currDef.getMessage(), currDef.getMessage(), currDef.getSeverity(), line));
					}
				}
				
			}
		}

		
		return problems;
	}


	/**
	 * Builds a fresh list on each call. Enabled contributed definitions come first, then every
	 * custom definition from the preference page, whatever its flag. setEnabled changes the shared
	 * contributed objects, so getAllContributedPatternProblemDefinitions also sees the latest
	 * state.
	 */
	private List getPatternDefinitions() {
		initialize();
		List retVal = new ArrayList();
		IPreferenceStore prefStore = SourceRefactorPlugin.getDefault().getPreferenceStore();
		
		for (Iterator iter = fPatternDefinitions.iterator(); iter.hasNext();) {
			PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
			boolean enabled = DisabledContributedPatterns.isEnabled(prefStore, currDef);
			currDef.setEnabled(enabled);
			if (enabled)
				retVal.add(currDef);
			
		}
		retVal.addAll(PatternProblemFixesPage.getPatternProblemDefinitions(SourceRefactorPlugin.getDefault().getPreferenceStore()));
		return retVal;
	}
	
	/**
	 * Loads contributed definitions once per class load, from the extension point with the given
	 * unique id among this plugin's points. Each extension supplies one definition from its first
	 * configuration element. An extension that throws while being read, for instance one with no
	 * elements, is logged and skipped while the rest still load.
	 */
	private static synchronized void initialize() {
		if (fInitialized == true) {
			return;
		}
		
		fInitialized = true;
		
		List tempPatterns = new ArrayList();
		
		//
		// Load the contributed pattern problem definitions
		//

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint points[] = reg.getExtensionPoints("com.fenvetra.eclipse.source");

		IExtension exts[] = null;
		for (int i = 0; i < points.length; i++) {
			IExtensionPoint point = points[i];
			if (point.getUniqueIdentifier().equals("com.fenvetra.eclipse.source.PatternProblemDetector")) {
				exts = point.getExtensions();
			}
		}

		if (exts != null) {
			for (int i = 0; i < exts.length; i++) {
				IExtension currExtension = exts[i];
				IConfigurationElement currElement[] = currExtension.getConfigurationElements();

				try{
					Object pattern = currElement[0].getAttribute("pattern");
					Object id = currElement[0].getAttribute("problemID");
					Object message = currElement[0].getAttribute("message");
					Object severity = currElement[0].getAttribute("severity");
					Object enabled = currElement[0].getAttribute("enabled");
					
					Object type = currElement[0].getAttribute("type");
					if (type == null)
						type = "";
					
					Object categoryId = currElement[0].getAttribute("categoryId");
					if (categoryId == null)
						categoryId = "";
					
					
					// Only the first templateQuickFix child supplies the template; without one it
					// stays null.
					IConfigurationElement[] children = currElement[0].getChildren("templateQuickFix");
					String template = null;
					if (children != null && children.length > 0) {
						template = children[0].getValue();
					}
					
					// Contributed definitions get an empty, not null, restrictTo and are marked
					// contributed.
					PatternProblemDefinition def = new PatternProblemDefinition(pattern, id, message, severity, enabled, template, "", true, type.toString(), categoryId.toString());
					tempPatterns.add(def);
					IPreferenceStore prefStore = SourceRefactorPlugin.getDefault().getPreferenceStore();
					def.setEnabled(DisabledContributedPatterns.isEnabled(prefStore, def));
				} catch (Exception e) {
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				}
			} // end for
		}
		
		// Callers of the list cannot add or remove entries, though the definitions inside stay
		// mutable.
		fPatternDefinitions = Collections.unmodifiableList(tempPatterns);
	}

	/**
	 * Linear search by id over contributed definitions only, returning null when none matches. It
	 * does not call initialize, so it relies on an earlier load.
	 */
	public static PatternProblemDefinition getContributedPatternProblemDefinitionById(String currId) {
		for (Iterator iter = fPatternDefinitions.iterator(); iter.hasNext();) {
			PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
			if (currDef.getId().equals(currId)) {
				return currDef;
			}
		}
		
		return null;
		
	}
}
