package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;

import java.util.Collection;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The syntax errors of an editor's source model: where they are and on which line, as the
 * syntax-error detector hands them to the problem markers.
 */
class SyntaxErrorsTest {

	static MathematicaSourceModel modelOf(String text) {
		return new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
	}

	@Test
	void syntaxErrorIsFoundAtItsOffsetAndLine() {
		String text = "square[x_] := x^2\n\nbad = 1 + * 2\n\nafter = Length[{1, 2, 3}]\n";
		MathematicaSourceModel model = modelOf(text);
		Collection errors = model.getErrors();
		// One error only; the valid lines after it add none.
		assertEquals(1, errors.size());
		SyntaxError error = (SyntaxError) errors.iterator().next();
		assertFalse(error.isWarning());
		// Reported at the + that has no operand before the *.
		assertEquals(text.indexOf('+'), error.getCharStart());
		// Lines count from 0 here, so the third line is 2.
		assertEquals(2, model.getLineOfOffset(error.getCharStart()));
	}

	@Test
	void correctTextHasNoSyntaxErrors() {
		assertEquals(0, modelOf("f[x_] := Module[{y = x}, y + 1]\n(* done *)\n").getErrors().size());
	}
}
