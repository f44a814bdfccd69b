package com.fenvetra.eclipse.MEET.editors.templates;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * The template context type of Mathematica source (com.fenvetra.eclipse.MEET.templates.mathematica,
 * registered in plugin.xml). It resolves ${cursor}, where the caret goes after a template is
 * inserted; MathematicaTemplateCompletion adds the file name, date and option resolvers.
 */
public class MathematicaContextType extends TemplateContextType {

	public MathematicaContextType() {
		addResolver(new GlobalTemplateVariables.Cursor());
	}
}
