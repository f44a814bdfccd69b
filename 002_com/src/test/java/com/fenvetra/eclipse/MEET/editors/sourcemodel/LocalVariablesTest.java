/*
 * Builds a source model over a string buffer and lists its local variables in the model's order.
 * describe turns each into its name plus flags, and the list is compared with the expected one.
 * One test edits the buffer and reparses to show that the list is rebuilt.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Local variables as the editor colours and completes them: pattern names, slots and the variables
 * of a Module or Function, each tied to the root expression it is local to.
 */
class LocalVariablesTest {

	/**
	 * Each variable becomes its name, plus " declared" for the declaring occurrence and "
	 * conflict" when flagged. For example, the shadowing Module variable becomes "x declared
	 * conflict".
	 */
	static List describe(MathematicaSourceModel model) {
		List result = new ArrayList();
		for (Object v : model.getLocalVariables()) {
			VariableData data = (VariableData) v;
			result.add(data.fOrigName + (data.fDeclareQ ? " declared" : "") + (data.fConflict ? " conflict" : ""));
		}
		return result;
	}

	@Test
	void moduleAndPatternVariablesAreLocalToTheirDefinition() {
		MathematicaSourceModel model = new MathematicaSourceModel(
				new StringSourceBufferImpl("total[list_] := Module[{sum = 0}, sum += Length[list]; sum]\nother = sum\n"), true);
		// The order is: list_ declares list, "sum = 0" declares sum, then the uses sum in "sum
		// +=", list, and the final sum. The sum in "other = sum" on the next line is not listed.
		// All five are tied to the first root expression.
		assertEquals(Arrays.asList(new String[] { "list declared", "sum declared", "sum", "list", "sum" }), describe(model));
		Object root = ((Expression) model.getAllRootExpressions().get(0)).getRootNode();
		for (Object v : model.getLocalVariables()) {
			assertEquals(root, ((VariableData) v).fRoot);
		}
	}

	@Test
	void moduleVariableShadowingAnArgumentIsAConflict() {
		MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl("f[x_] := Module[{x = 1}, x]\n"), true);
		// The Module's x shadows the pattern x_, so its declaration carries the conflict flag; the
		// body's x is listed once.
		assertEquals(Arrays.asList(new String[] { "x declared", "x declared conflict", "x" }), describe(model));
	}

	@Test
	void functionVariablesSlotsAndRulePatternsAreLocal() {
		MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl("{Function[{u}, u + v], #1 + 1 &, a /. a_ -> a}\n"), true);
		// v is not listed because Function does not declare it. #1 is a slot with no declaration.
		// a_ declares a for the rule's right side, and the a before /. is not listed.
		assertEquals(Arrays.asList(new String[] { "u declared", "u", "#1", "a declared", "a" }), describe(model));
	}

	@Test
	void localVariablesFollowAnEdit() {
		StringSourceBufferImpl buffer = new StringSourceBufferImpl("f[x_] := x\n");
		MathematicaSourceModel model = new MathematicaSourceModel(buffer, true);
		assertEquals(Arrays.asList(new String[] { "x declared", "x" }), describe(model));
		buffer.replace(0, buffer.getLength(), "g[y_] := y\n");
		// The whole text is replaced, and after a forced reparse only the new definition's
		// variables remain.
		model.forceReparse(false, false);
		assertEquals(Arrays.asList(new String[] { "y declared", "y" }), describe(model));
	}
}
