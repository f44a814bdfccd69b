/*
 * Preference page for the source editor. Boolean switches cover folding, outline sorting,
 * non-ASCII warnings and several autocomplete behaviours, followed by colour pickers for
 * syntax-highlighting categories, all in a grid layout. Every editor is bound by key to the
 * plug-in preference store. Defaults come in two steps: setPluginDefaults writes the booleans and
 * the bracket-highlight colour into a Preferences object, while init registers the other syntax
 * colours on the page's store through PreferenceConverter. Each field editor then loads, resets
 * and saves its own key.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.IMathematicaColorConstants;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MEETEditorPreferencePage extends  FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	// syntax color preferences
	public static final String P_SYNTAX_COLORS_STRING_LITERAL = "syntaxcolor.string.literal";
	public static final String P_SYNTAX_COLORS_COMMENT = "syntaxcolor.comment";
	public static final String P_SYNTAX_COLORS_NUMBER_LITERAL = "syntaxcolor.number.literal";
	/**
	 * Going by its use, this key holds the colour labelled "Undefined identifier" on the page, and
	 * init gives it the UNDEFINED_IDENTIFIER default.
	 */
	public static final String P_SYNTAX_COLORS_PACKAGE_SYMBOL = "syntaxcolor.symbol.package";
	public static final String P_SYNTAX_COLORS_SYSTEM_SYMBOL = "syntaxcolor.symbol.system";
	public static final String P_SYNTAX_COLORS_LOCAL_VARIABLE = "syntaxcolor.symbol.local";
	public static final String P_SYNTAX_COLORS_CONFLICTLOCAL_VARIABLE = "syntaxcolor.symbol.conflict.local";
	public static final String P_SYNTAX_PUBLIC_NON_SYSTEM_SYMBOL = "syntaxcolor.public.non.system.symbols";
	public static final String P_SYNTAX_PRIVATE_NON_SYSTEM_SYMBOL = "syntaxcolor.private.non.system.symbol";
	public static final String P_COLORS_LIVE_BRACKET_MATCHING = "syntaxcolor.live.bracket.matching";

	// editor preferences
	public static final String P_ENABLE_AUTO_ACTIVATION = "com.fenvetra.eclipse.editor.autocomplete.autoActivation";
	public static final String P_DEFAULT_SORT_OUTLINE = "editor.default.sort.outline";
	public static final String P_EDITOR_FOLDING = "editor.editordecorations.folding";
	public static final String P_ENABLE_AUTOCOMPLETE_FOR_OPTIONS = "editor.autocomplete.showOptions";
	public static final String P_ENABLE_AUTOCOMPLETE_OPTION_VALUES = "editor.autocomplete.showOptions.optionValues";
	
	public static final String P_ENABLE_AUTOCOMPLETE_LOWERCASE_CAMELCASE = "editor.autocomplete.lowerCaseAndCamelCaseCompletion";
	public static final String P_ENABLE_WARN_NON_ASCII_CHARACTER = "enable.syntax.warn.non.ascii.character";
	/**
	 * This private key gets a false default in setPluginDefaults but has no field editor on this
	 * page, so it cannot be changed from here.
	 */
	private static final String P_ENABLE_ITERATOR_COMPLETION = "editor.autocomplete.iterator.spec";
	
	
	public MEETEditorPreferencePage() {
		super(GRID);
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Wolfram Language Source editor settings");
	}
	
	public static void setPluginDefaults(Preferences prefs){
		prefs.setDefault(P_DEFAULT_SORT_OUTLINE,false);
		prefs.setDefault(P_EDITOR_FOLDING,true);
		// The colour is stored as text: StringConverter.asString turns the RGB into a
		// comma-separated red,green,blue string. That is the same form ColorFieldEditor reads back
		// through PreferenceConverter.
		prefs.setDefault(P_COLORS_LIVE_BRACKET_MATCHING, StringConverter.asString(IMathematicaColorConstants.MATCHING_BRACKETS_HIGHLIGHT));
		prefs.setDefault(P_ENABLE_AUTOCOMPLETE_FOR_OPTIONS,false);
		prefs.setDefault(P_ENABLE_AUTOCOMPLETE_OPTION_VALUES,false);
		prefs.setDefault(P_ENABLE_WARN_NON_ASCII_CHARACTER,true);
		prefs.setDefault(P_ENABLE_AUTOCOMPLETE_LOWERCASE_CAMELCASE,false);
		prefs.setDefault(P_ENABLE_ITERATOR_COMPLETION,false);
	}
	/**
	 * Adds nothing to the base behaviour: each field editor is reset to its store default, so the
	 * colours registered in init reset to those values.
	 */
	@Override
	protected void performDefaults() {
		
		super.performDefaults();

	}

	public void createFieldEditors() {
		// Editors appear in the grid in the order they are added, so the boolean switches come
		// first, then the colours.
		addField(new BooleanFieldEditor(P_EDITOR_FOLDING,"Code &Folding",getFieldEditorParent()));
		addField(new BooleanFieldEditor(P_DEFAULT_SORT_OUTLINE,"&Sort outline view",getFieldEditorParent()));
		addField(new BooleanFieldEditor(P_ENABLE_WARN_NON_ASCII_CHARACTER,"Warnings for non-ascii characters",getFieldEditorParent()));
		
		// P_ENABLE_AUTO_ACTIVATION gets no default in setPluginDefaults, so this checkbox starts
		// from whatever default the store holds for that key.
		addField(new BooleanFieldEditor(P_ENABLE_AUTO_ACTIVATION,"Automatically Show AutoComplete",getFieldEditorParent()));
		addField(new BooleanFieldEditor(P_ENABLE_AUTOCOMPLETE_FOR_OPTIONS,"Propose option names for functions in AutoComplete",getFieldEditorParent()));
		addField(new BooleanFieldEditor(P_ENABLE_AUTOCOMPLETE_OPTION_VALUES,"Propose options values in AutoComplete",getFieldEditorParent()));
		addField(new BooleanFieldEditor(P_ENABLE_AUTOCOMPLETE_LOWERCASE_CAMELCASE,"CamelCase and case insensitive completion",getFieldEditorParent()));
		
		// Of all the colour keys, only the bracket-highlight one gets a default from
		// setPluginDefaults; the rest get theirs from init.
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_STRING_LITERAL,"&String",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_NUMBER_LITERAL,"&Literal number",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_COMMENT,"&Comment",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_SYSTEM_SYMBOL,"&System symbol",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_PUBLIC_NON_SYSTEM_SYMBOL,"&Public package symbol",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_PRIVATE_NON_SYSTEM_SYMBOL,"Private package definition",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_COLORS_LIVE_BRACKET_MATCHING,"&Matching brackets highlight",getFieldEditorParent()));

		addField(new ColorFieldEditor(P_SYNTAX_COLORS_PACKAGE_SYMBOL,"Undefined identifier",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_LOCAL_VARIABLE,"&Local variable",getFieldEditorParent()));
		addField(new ColorFieldEditor(P_SYNTAX_COLORS_CONFLICTLOCAL_VARIABLE,"&Local variable conflict",getFieldEditorParent()));
	}


	/**
	 * The workbench calls init before it builds the page's controls, so these defaults are already
	 * in place when the colour editors load. P_COLORS_LIVE_BRACKET_MATCHING is not set here; its
	 * default comes only from setPluginDefaults.
	 */
	public void init(IWorkbench workbench) {
		IPreferenceStore store = this.getPreferenceStore();
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_STRING_LITERAL,IMathematicaColorConstants.STRING_LITERAL);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_COMMENT,IMathematicaColorConstants.COMMENT);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_NUMBER_LITERAL,IMathematicaColorConstants.NUMERICAL_LITERAL);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_PACKAGE_SYMBOL,IMathematicaColorConstants.UNDEFINED_IDENTIFIER);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_SYSTEM_SYMBOL,IMathematicaColorConstants.SYSTEM_SYMBOL);
		PreferenceConverter.setDefault(store, P_SYNTAX_PUBLIC_NON_SYSTEM_SYMBOL,IMathematicaColorConstants.PUBLIC_NON_SYSTEM_SYMBOL);
		PreferenceConverter.setDefault(store, P_SYNTAX_PRIVATE_NON_SYSTEM_SYMBOL,IMathematicaColorConstants.PRIVATE_NON_SYSTEM_SYMBOL);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_LOCAL_VARIABLE,IMathematicaColorConstants.LOCAL_VARIABLE);
		PreferenceConverter.setDefault(store, P_SYNTAX_COLORS_CONFLICTLOCAL_VARIABLE,IMathematicaColorConstants.CONFLICTLOCAL_VARIABLE);
	}


	

}
