package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Scanner for the comment partition: the whole partition gets the comment colour.
 */
public class MathematicaCommentScanner extends RuleBasedScanner {

	public MathematicaCommentScanner(ColorManager manager) {
		// No rules are set, so every character gets this default token and the partition is
		// coloured alike.
		setDefaultReturnToken(new Token(new TextAttribute(manager.getColor(IMathematicaColorConstants.COMMENT))));
	}
}
