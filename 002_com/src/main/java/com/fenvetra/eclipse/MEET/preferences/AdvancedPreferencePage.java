/*
 * Declares the preference keys for the Wolfram Language editor's advanced settings, seeds their
 * defaults, and shows them as a grid of field editors bound to the plugin's preference store.
 * setPluginDefaults is a static entry point that writes defaults into a core Preferences object.
 * init writes a few defaults again into the page's own store when the workbench opens the page.
 * The editors added in createFieldEditors load from and save to that store under the same key
 * strings, so other code reads these settings through the constants declared here.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AdvancedPreferencePage extends FieldEditorPreferencePage implements 
		IWorkbenchPreferencePage {

	/**
	 * Each key string is the name the value is saved under in the preference store; renaming one
	 * leaves values saved under the old name unread.
	 */
	public static final String P_ENABLE_AUTOCOMPLETE = "enableAutoComplete";
	public static final String P_ENABLE_ENHANCED_AUTOCOMPLETE = "enableEnhancedAutoComplete";
	public static final String P_MOUSE_EXPAND_SELECTION = "editor.mouse.expand_selection";
	
	public static final String P_MARK_WARNINGS = "editor.editordecorations.markwarnings";
	public static final String P_MARK_WARNINGS_CONTINUOUS = "editor.editordecorations.markwarnings.continuous";

	
	public static final String P_LIVE_MARK_OCCURENCES = "editor.markoccurences.livemode";
	
	public static final String P_EDITOR_DECORATORS = "editor.editordecorations.global_switch";
	
	public static final String P_LOCALVARIABLE_COLOR = "editor.local_variable.color";
	public static final String P_ENABLE_LIVE_BRACKET_MATCHING = "editor.live.bracketmatching";
	
	public static final String P_ENABLE_OUTLINE_SPEEDUP = "outline_speedup";
	
	public static final String P_ENABLE_CUSTOM_FUNCTIOM_TEMPLATE_CHECKING = "custom.functiom.template.checking";
	
	public static final String P_ENABLE_PRIVATE_SYMBOL_COLORING = "private.symbol.coloring";
	
	public static final String P_EDITOR_UPDATE_TIMEOUT = "EditorUpdateTimeout";
	/**
	 * Width, in characters, passed to the StringFieldEditor that holds the update delay.
	 */
	protected static final int W_EDITOR_UPDATE_TIMEOUT_WIDTH = 6;

	public static final String P_CUSTOM_TESTING_OUTLINE = "com.fenvetra.eclipse.testing.outline.custom";
	
    public static final String P_CUSTOM_TESTING_RESULT_MARKERS = "com.fenvetra.eclipse.testing.result.markers";

    public static final String P_EDITOR_SECTION_FOLDING = "com.fenvetra.eclipse.editor.folding.sections";

    public static final String P_STYLED_COMMENT_LAYOUT = "enable.styled.comment.formatting";

    public static final String P_EDITOR_SECTION_FOLDING_FOLD_CLOSED_SECTIONS_ON_OPEN = "com.fenvetra.eclipse.editor.folding.sections.fold.closed.sections";

    private BooleanFieldEditor customTestingOutline_; 
    
    public AdvancedPreferencePage() {
		// GRID style lays the field editors out in a shared grid whose column count is adjusted to
		// fit them.
		super(FieldEditorPreferencePage.GRID);
		// The store is set here, before createFieldEditors runs, so that each editor added by
		// addField is connected to the plugin's store.
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Wolfram Language source editor advanced settings");
	}

	
	/**
	 * Must run before these keys are read, so that a key the user never changed resolves to the
	 * value given here; the booleans default to true except continuous warning marking, test
	 * result markers, template checking and folding of closed sections on open.
	 */
	public static void setPluginDefaults(Preferences prefs) {
		prefs.setDefault(P_ENABLE_AUTOCOMPLETE, true);
		prefs.setDefault(P_ENABLE_ENHANCED_AUTOCOMPLETE, true);
		prefs.setDefault(P_MOUSE_EXPAND_SELECTION, true);
		prefs.setDefault(P_MARK_WARNINGS, true);
                prefs.setDefault(P_MARK_WARNINGS_CONTINUOUS, false);
                prefs.setDefault(P_CUSTOM_TESTING_RESULT_MARKERS, false);
		prefs.setDefault(P_LIVE_MARK_OCCURENCES, true);
		
		prefs.setDefault(P_EDITOR_DECORATORS, true);
		
		prefs.setDefault(P_LOCALVARIABLE_COLOR, true);
		prefs.setDefault(P_ENABLE_LIVE_BRACKET_MATCHING, true);
		
		prefs.setDefault(P_ENABLE_OUTLINE_SPEEDUP, true);
		
		prefs.setDefault(P_ENABLE_CUSTOM_FUNCTIOM_TEMPLATE_CHECKING, false);
		
		prefs.setDefault(P_ENABLE_PRIVATE_SYMBOL_COLORING, true);
		
		// Default delay of 500, matching the "(ms)" label on the editor field.
		prefs.setDefault(P_EDITOR_UPDATE_TIMEOUT, 500);
		
                prefs.setDefault(P_EDITOR_SECTION_FOLDING, true);
                prefs.setDefault(P_EDITOR_SECTION_FOLDING_FOLD_CLOSED_SECTIONS_ON_OPEN, false);
                
                prefs.setDefault(P_STYLED_COMMENT_LAYOUT, true);
	}
	
	@Override
	protected void createFieldEditors() {
		// The delay is edited as text in a field W_EDITOR_UPDATE_TIMEOUT_WIDTH characters wide and
		// saved under P_EDITOR_UPDATE_TIMEOUT.
		addField(new StringFieldEditor(P_EDITOR_UPDATE_TIMEOUT, "Editor update delay (ms)", W_EDITOR_UPDATE_TIMEOUT_WIDTH,
		        getFieldEditorParent()));
		
		// This key is written as a literal and gets no default in setPluginDefaults, so until the
		// user saves it a boolean read of it yields the store's built-in false.
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.editors.sourcemodel.incrementallexer", 
                "&Enable incremental lexing", getFieldEditorParent()));
		
		// P_CUSTOM_TESTING_OUTLINE likewise has no default set in setPluginDefaults or init.
		addField(new BooleanFieldEditor(P_CUSTOM_TESTING_OUTLINE, "Use custom Testing Outline", 
		        getFieldEditorParent()));
                
                addField(new BooleanFieldEditor(P_CUSTOM_TESTING_RESULT_MARKERS, "Indicate test failures in test file",
                        getFieldEditorParent()));
		
	    // The ampersand in a label marks the following letter as the checkbox's keyboard mnemonic.
	    addField(new BooleanFieldEditor(P_ENABLE_AUTOCOMPLETE, "&Enable AutoComplete (Content Assist) of symbols (Ctrl+Space)", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_ENABLE_ENHANCED_AUTOCOMPLETE, "E&nable Advanced AutoComplete. Note: this can slow down auto complete popup", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_MOUSE_EXPAND_SELECTION, "Expand Selection with clicking", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_MARK_WARNINGS, "Mark semantic problems", 
				getFieldEditorParent()));
                addField(new BooleanFieldEditor(P_MARK_WARNINGS_CONTINUOUS, 
                                "Update semantic problems continuously", 
                                getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_LIVE_MARK_OCCURENCES, "&Live Mark Occurences", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_LOCALVARIABLE_COLOR, "Color local variables", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_ENABLE_LIVE_BRACKET_MATCHING, "Live bracket matching", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_ENABLE_OUTLINE_SPEEDUP, "Enable Outline performance improvement", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_ENABLE_CUSTOM_FUNCTIOM_TEMPLATE_CHECKING, "Project Code Argument check (can cause slow downs)", 
				getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(P_ENABLE_PRIVATE_SYMBOL_COLORING, "Syntax coloring for Private` symbols", 
				getFieldEditorParent()));
                
                addField(new BooleanFieldEditor(P_EDITOR_SECTION_FOLDING, "Section folding", 
                                getFieldEditorParent()));
                
                addField(new BooleanFieldEditor(P_STYLED_COMMENT_LAYOUT, "Format Styled Comments", 
                                getFieldEditorParent()));
                addField(new BooleanFieldEditor(P_EDITOR_SECTION_FOLDING_FOLD_CLOSED_SECTIONS_ON_OPEN, "Fold 'Closed' sections when file is opened", 
                                getFieldEditorParent()));
	}

	/**
	 * Runs when the workbench creates the page and writes defaults straight into the page's store;
	 * for the update delay it gives 1000, whereas setPluginDefaults gives 500 through the core
	 * Preferences object.
	 */
	public void init(IWorkbench workbench) {
		// Prime initial editor update timeout
		getPreferenceStore().setDefault(P_EDITOR_UPDATE_TIMEOUT, 1000);
		
		getPreferenceStore().setDefault(P_EDITOR_SECTION_FOLDING_FOLD_CLOSED_SECTIONS_ON_OPEN, false);
		
		getPreferenceStore().setDefault(P_EDITOR_SECTION_FOLDING, true);
		
		getPreferenceStore().setDefault(P_STYLED_COMMENT_LAYOUT, true);
	}
	
}
