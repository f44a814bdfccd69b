/*
 * Builds a source model from literal text with the flag set to true, passes it to the outline
 * content provider through inputChanged, and compares the label provider's text for the returned
 * elements. The first test expects the top-level definitions in source order, with the leading
 * comment not listed. The second walks down three levels: package, then context group, then the
 * definitions inside a group.
 */
package com.fenvetra.eclipse.MEET.outline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The outline page's content and label providers over the source model of a text.
 */
class SourceOutlineTest {

	/**
	 * Maps each element to its label in array order, so the assertions can compare plain lists of
	 * strings.
	 */
	static List labels(Object[] elements, SourceModelLabelProvider labels) {
		List result = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			result.add(labels.getText(elements[i]));
		}
		return result;
	}

	@Test
	void outlineListsTheTopLevelDefinitions() {
		MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl(
				"(* a comment *)\nsquare[x_] := x^2\n\ntotal[list_] := Module[{sum = 0}, Do[sum += square[i], {i, list}]; sum]\n"
						+ "result = total[{1, 2}]\n"), true);
		SourceModelContentProvider content = new SourceModelContentProvider();
		// The provider gets the model through inputChanged before it is asked for elements, in the
		// order a JFace viewer calls them.
		content.inputChanged(null, null, model);
		assertEquals(Arrays.asList(new String[] { "square[x_]", "total[list_]", "result" }),
				labels(content.getElements(model), new SourceModelLabelProvider(null)));
	}

	@Test
	void packageGroupsItsExpressionsByContext() {
		MathematicaSourceModel model = new MathematicaSourceModel(new StringSourceBufferImpl(
				"BeginPackage[\"Geometry`\"]\narea::usage = \"area[r] is the area\"\nBegin[\"`Private`\"]\n"
						+ "area[r_] := Pi r^2\nEnd[]\nEndPackage[]\n"), true);
		SourceModelContentProvider content = new SourceModelContentProvider();
		content.inputChanged(null, null, model);
		SourceModelLabelProvider labels = new SourceModelLabelProvider(null);
		// For package text the model's children are the packages, each labelled with its context
		// name.
		Object[] packages = content.getChildren(model);
		assertEquals(Arrays.asList(new String[] { "Package: Geometry`" }), labels(packages, labels));
		// The single package's children are the public group first, then a group named after the
		// context given to Begin.
		Object[] groups = content.getChildren(packages[0]);
		assertEquals(Arrays.asList(new String[] { "Public Expressions", "`Private`" }), labels(groups, labels));
		// The delayed definition made after Begin["`Private`"] sits under the second group, at
		// index 1.
		assertEquals(Arrays.asList(new String[] { "area[r_]" }), labels(content.getChildren(groups[1]), labels));
	}
}
