package com.fenvetra.eclipse.MEET.editors.templates;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * The template context type of Mathematica source (com.fenvetra.eclipse.MEET.templates.mathematica,
 * registered in plugin.xml). It resolves ${cursor}, where the caret goes after a template is
 * inserted, and what the default test ID template (DefaultTestId, from the testing plug-in) needs:
 * the file name without its extension from the context's filename_with_extension variable, the
 * date and a random part; MathematicaTemplateCompletion adds the editor's file name, the other
 * date and the option resolvers.
 */
public class MathematicaContextType extends TemplateContextType {

	/**
	 * Every instance gets the same four resolvers.
	 */
	public MathematicaContextType() {
		// Resolvers are kept by variable type, so adding another resolver of the same type
		// replaces the earlier one.
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new MathematicaTemplateCompletion.FilenameWithoutExtensionResolver());
		addResolver(new MathematicaTemplateCompletion.TestRandomStringResolver());
		addResolver(new MathematicaTemplateCompletion.TightFormattedDateResolver());
	}
}
