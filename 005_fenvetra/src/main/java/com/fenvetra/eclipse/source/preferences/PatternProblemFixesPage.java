/*
 * Edits the pattern problem warnings and fixes, and the detector switches, in two tabs. The
 * Warnings/Fixes tab loads contributed definitions plus the custom ones parsed from this page's
 * store. The Advanced tab shows one checkbox per problem detector, backed by the core plugin's
 * store. On OK, custom definitions are written back as PatternProblemAndFix[...] expressions,
 * disabled contributed ids go under a second key, and the static cache is replaced. Reads go
 * through getPatternProblemDefinitions, whose static cache is shared by every page instance and
 * caller. createContents and performOk use the store that init sets.
 */
package com.fenvetra.eclipse.source.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorDefinition;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorManager;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.eclipse.source.SourceRefactorPlugin;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PatternProblemFixesPage extends PreferencePage implements IWorkbenchPreferencePage 
{
    /**
     * Created in createContents and read back in performOk, so performOk depends on createContents
     * having run first.
     */
    private PatternProblemConfigurationComponent fEditor;

    private TabFolder fTabFolder;
   
    /**
     * Holds one BooleanFieldEditor per detector, in detector order. It stays null until
     * createContents builds the Advanced tab, which is why performDefaults checks it.
     */
    private List fFieldEditors;

    /**
     * The detector switches changed on the Advanced tab; the Problem Detectors page edits the same
     * preferences, so a switch left alone here is not stored over its change.
     */
    private Set fChangedEditors = new HashSet();

    /**
	 * Create the preference page
	 */
	public PatternProblemFixesPage() {
		super("Pattern Problem Preferences");
	}

	/**
     * Stores the edited pattern definitions and the detector settings.
     */
    public boolean performOk() 
    {
      
        // The returned list can mix contributed and custom definitions.
        // storePatternProblemDefinitions and the loop below both split them with isContributed.
        List updatedDefs = fEditor.collectData();
        storePatternProblemDefinitions (getPreferenceStore(), updatedDefs); 
        
        List tempCache = new ArrayList();
        
        Iterator iter = updatedDefs.iterator();
        while (iter.hasNext()) 
        {
            PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
            if (!currDef.isContributed())
                tempCache.add(currDef);
        }
        
        // Only custom definitions go into the cache, the same set getPatternProblemDefinitions
        // would parse from PATTERN_KEY, so later readers see the saved list without parsing the
        // store again.
        PatternProblemFixesPage.customPatternDefinitionsCache = tempCache;
        
        Iterator editorIter = fFieldEditors.iterator();
        while (editorIter.hasNext()) {
            FieldEditor editor = (FieldEditor) editorIter.next();
            if (fChangedEditors.contains(editor))
                editor.store();
        }
        
        return true;
    }
    
    @Override
    protected void performDefaults() {
      // loadDefault only updates the checkbox. Adding the editor to fChangedEditors is what makes
      // performOk write the default into the core store.
      if (fFieldEditors != null) {
        Iterator e = fFieldEditors.iterator();
        while (e.hasNext()) {
          FieldEditor pe = (FieldEditor) e.next();
          pe.loadDefault();
          fChangedEditors.add(pe);
        }
      }
      super.performDefaults();
    }

    /**
     * @param store
     * @param list
     */
    private void storePatternProblemDefinitions(IPreferenceStore store, List list) 
    {
        // Each custom definition becomes PatternProblemAndFix[PatternContent[...], Enabled[...],
        // FixTemplate["..."], RestrictWarningTo[...], Id["..."], WarningMessage["..."],
        // CategoryId[...]]. getPatternProblemDefinitionsFromString reads these heads back and
        // takes the first part of each. Template, id and message are wrapped in quotes that the
        // reader strips. Pattern and restriction are written as raw expression text.
        StringBuffer buf = new StringBuffer("");
        StringBuffer disabledContributedIds = new StringBuffer("");
        
        Iterator iter = list.iterator();
        while (iter.hasNext()) 
        {
            PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
            if (!currDef.isContributed())
            {
                buf.append("PatternProblemAndFix[\n");
                buf.append("PatternContent["); buf.append(currDef.getPattern()); buf.append("\n]," );
                buf.append("\nEnabled[");    buf.append(currDef.isEnabled()); buf.append("\n]," );
                buf.append("\nFixTemplate[");    buf.append("\"" + currDef.getTemplate() + "\""); buf.append("\n]," );
                buf.append("\nRestrictWarningTo[");    buf.append(currDef.getRestrictTo()); buf.append("\n]," );
                buf.append("\nId[");    buf.append("\"" + currDef.getId() + "\""); buf.append("\n]," );
                buf.append("\nWarningMessage[");    buf.append("\"" + currDef.getMessage() + "\""); buf.append("\n]," );
                // A null category is written as an empty CategoryId[] with no parts, which
                // getExpressionContent reads back as "".
                buf.append("\nCategoryId[");    buf.append(currDef.getCategory() != null ? currDef.getCategory(): ""); buf.append("\n]" );
                buf.append("\n] \n");
            }
            else
            {
                // Contributed definitions are not serialized. Only their disabled state is kept,
                // as ids each followed by a tab: disabled ids a and b give "a\tb\t".
                if (currDef.isEnabled() == false)
                {
                    disabledContributedIds.append(currDef.getId() + "\t");
                }
            }
        }
       
        // Both keys are overwritten whole, so a custom definition removed in the editor is gone
        // from the store after OK.
        store.setValue(PreferenceConstants.PATTERN_KEY, buf.toString());
        store.setValue(PreferenceConstants.DISABLED_CONTRIBUTED_PATTERN_PROBLEMS, disabledContributedIds.toString());
    }

    /**
     * Creates preference page contents
     */
    protected Control createContents(Composite parent) {
        
        fTabFolder = new TabFolder(parent, SWT.NULL);
        
        TabItem viewTab = new TabItem(fTabFolder, SWT.NONE);
        viewTab.setText("Warnings/Fixes");

        Composite composite = new Composite(fTabFolder, SWT.NONE);
        {
            composite.setLayout(new FillLayout());
        
            // The component is given this page's store, not the core plugin's store used by the
            // Advanced tab.
            fEditor = new PatternProblemConfigurationComponent(composite, SWT.NONE, this.getPreferenceStore());

            List patternProblemDefinitions = new ArrayList();
            // Contributed definitions come first and custom ones follow. performOk later splits
            // them again by isContributed.
            patternProblemDefinitions.addAll(PatternProblemDetector.getAllContributedPatternProblemDefinitions());
            // This goes through the static cache, so after an earlier OK it returns the cached
            // list rather than parsing PATTERN_KEY again.
            patternProblemDefinitions.addAll(PatternProblemFixesPage.getPatternProblemDefinitions (getPreferenceStore()));
            
            fEditor.setPatternData(patternProblemDefinitions);
        }
        viewTab.setControl(composite);

        TabItem modifyTab = new TabItem(fTabFolder, SWT.NONE);
        modifyTab.setText("Advanced");

        Composite advancedComposite = new Composite(fTabFolder, SWT.NONE);
        {
            advancedComposite.setLayout(new FillLayout());

            java.util.List allProblemDetectors = ProblemDetectorManager.getAllProblemDetectorDefinitions();

            fFieldEditors = new ArrayList();
            Iterator iter = allProblemDetectors.iterator();
            while (iter.hasNext()) {
                ProblemDetectorDefinition currDetector = (ProblemDetectorDefinition) iter.next();

                String problemID = currDetector.getProblemID();
                BooleanFieldEditor editor = new BooleanFieldEditor(problemID,
                        "Detector: " + currDetector.getName(),
                        advancedComposite);

                // Detector switches live in the core plugin's store, keyed by problem id, where
                // ProblemDetectorsPage edits the same values.
                IPreferenceStore meetPrefStore = MEETPlugin.getDefault().getPreferenceStore();
                editor.setPreferenceStore(meetPrefStore);

                boolean defaultValue = currDetector.getDefault();
                // Registering the detector's default lets loadDefault in performDefaults restore
                // it.
                meetPrefStore.setDefault(problemID, defaultValue);
                // set initial value if user never changed it
                if (!meetPrefStore.contains(problemID))
                {
                    meetPrefStore.setValue(problemID, defaultValue);
                }
                // the editor reads and writes the detector setting in the MEET preference store
                editor.setPreferenceName(problemID);
                editor.load();
                // BooleanFieldEditor reports a user toggle with itself as the event source. That
                // matches the entries of fFieldEditors that performOk tests.
                editor.setPropertyChangeListener(new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        fChangedEditors.add(event.getSource());
                    }
                });
                fFieldEditors.add(editor);
            }
        }
        modifyTab.setControl(advancedComposite);
                 
        // Index 0 is the Warnings/Fixes tab.
        fTabFolder.setSelection(0);

        return fTabFolder;
    }

    /**
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) 
    {
        // This store holds PATTERN_KEY and DISABLED_CONTRIBUTED_PATTERN_PROBLEMS. Detector
        // switches use the core plugin's store instead.
        setPreferenceStore(SourceRefactorPlugin.getDefault().getPreferenceStore());
    }

    
    private static List parsePatterns (String stringList)
    {
        StringSourceBufferImpl sourceBuffer = new StringSourceBufferImpl(stringList);
        
        MathematicaSourceModel model = new MathematicaSourceModel(sourceBuffer);
        
        // Syntax errors are only logged. The expressions the model could still build are returned.
        if (model.getErrors().size() > 0)
            MEETPlugin.log(IStatus.INFO, "Persisted list of PatternProblems string contains syntax errors.", null);

        return model.getAllExpressionsWithHead("PatternProblemAndFix");
    }
    /**
     * @param defsAsString persisted PatternProblemAndFix expressions
     * @return the pattern problem definitions parsed from the string
     */
    public static List getPatternProblemDefinitionsFromString(String defsAsString) 
    {
        List retValue = new ArrayList(); 
        List exprs = parsePatterns(defsAsString);
        Iterator iter = exprs.iterator();
        while (iter.hasNext()) 
        {
            Expression currExpr = (Expression) iter.next();
            
            // A definition with no Enabled[] element is read as disabled.
            boolean enabled = false;
            
            // Each lookup collects the matching elements under this expression.
            // getExpressionContent uses only the first match, so duplicates are ignored.
            List enabledNodes = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    return e.getHead().equals("Enabled");
                }});
            
            List patterns = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    String head = e.getHead();
                    // Both heads are accepted, but storePatternProblemDefinitions writes only
                    // PatternContent.
                    if (head.equals("Pattern") || head.equals("PatternContent"))                        
                        return true;
                    return false;
                }});
            
            List fix = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    return e.getHead().equals("FixTemplate");
                }});
            
            List id = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    return e.getHead().equals("Id");
                }});
            
            List restrictTo = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    String head = e.getHead();
                    return head.equals("RestrictWarningTo");
                }});
            
            List warningMessage = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    return e.getHead().equals("WarningMessage");
                }});
            
            List categoryId = currExpr.elementsForPredicate(new AbstractExpressionPredicate () {
                protected boolean evaluateForExpression(Expression e) {
                    return e.getHead().equals("CategoryId");
                }});
            
            enabled = false;
            if (enabledNodes.size() > 0)
            {
                String expressionContent = getExpressionContent(enabledNodes);
                // Matching is case-insensitive after trimming, so " TRUE " enables. Any other
                // text, such as "1" or "yes", leaves it disabled.
                enabled = expressionContent.trim().equalsIgnoreCase("true");
            }
            
            String patternText = getExpressionContent(patterns);
            // stripQuotes removes the quotes that storePatternProblemDefinitions wrapped around
            // the template, id and message.
            String fixText = StringUtilities.stripQuotes(getExpressionContent(fix));
            String idText =  StringUtilities.stripQuotes(getExpressionContent(id));
            String restrictToText = getExpressionContent(restrictTo);
            String warningMessageText = StringUtilities.stripQuotes(getExpressionContent(warningMessage));
            String categoryIdText = StringUtilities.stripQuotes(getExpressionContent(categoryId));
            
            
            // ID missing or generic, generate one based on its content
            if (idText.length() < 1 || "com.fenvetra.pattern.problems.id.custom".equals(idText)
                    || "com.fenvetra.eclipse.wolfram.patternproblem".equals(idText))
            {
                // The new id joins the generic prefix, the message and the pattern's hashCode.
                // Message "m" with a hash of -17 gives "com.fenvetra.pattern.problems.id.custom" +
                // "m-17". The category read from the string is dropped in this branch, and the
                // other branch passes it.
                retValue.add(new PatternProblemDefinition(patternText, 
                        "com.fenvetra.pattern.problems.id.custom" + warningMessageText + patternText.hashCode(), 
                        warningMessageText, 
                        "WARNING",
                        enabled ? "true": "false",
                        fixText, 
                        restrictToText,
                        false,
                        "",
                        ""));
            }
            else
            {
                retValue.add(new PatternProblemDefinition(patternText, 
                        idText, 
                        warningMessageText, 
                        "WARNING",
                        enabled ? "true": "false",
                        fixText, 
                        restrictToText,
                        false,
                        "",
                        categoryIdText));
            }
        }

        return retValue;
    }
    
    public static List getPatternProblemDefinitions (IPreferenceStore store)
    {
        // The cache is static, so the store argument only matters on the first call or after the
        // cache is replaced. Every later caller gets the same list object.
        if (customPatternDefinitionsCache == null)
        {
            String allDefinitions = store.getString(PreferenceConstants.PATTERN_KEY);
            // A null value is treated as an empty list string.
            if (allDefinitions == null)
                allDefinitions = "";
            List retValue = getPatternProblemDefinitionsFromString(allDefinitions);
            customPatternDefinitionsCache = retValue;
        }
        return customPatternDefinitionsCache;
    }
    
    
    
    /**
     * Holds custom definitions only. It is filled by the first getPatternProblemDefinitions call
     * and replaced by performOk.
     */
    private static List customPatternDefinitionsCache = null;
    
    private static String getExpressionContent (List patterns)
    {
        // Returns the text of the first part of the first matching expression, or "" when nothing
        // matched. For Id["abc"] it returns the quoted text, which callers strip.
        String content = "";
        if (patterns.size() > 0)
        {
            Expression enabledExpr = (Expression) patterns.get(0);
            // This guard keeps part(1) from being asked of an expression with no parts, such as an
            // empty CategoryId[].
            if (enabledExpr.length() > 0)
            {
                Expression setting = enabledExpr.part(1);
                content = setting.getText(true);
            }
        }
        return content;
    }
}
