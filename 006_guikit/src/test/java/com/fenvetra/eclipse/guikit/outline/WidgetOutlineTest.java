/*
 * Builds the outline the contributer gives for a source file that builds widgets, and flattens its
 * tree into one line per node. Each line is indented two spaces per level and holds the node's
 * label and the text its source range covers. Files that do not build a widget tree get null,
 * which leaves the default outline.
 */
package com.fenvetra.eclipse.guikit.outline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The widget outline of a file that builds a GUIKit widget tree, as the outline page shows it:
 * the tree the contributed outline gives, each node's label and the code a click on it selects.
 */
class WidgetOutlineTest {

	static MathematicaSourceModel model(String text) {
		return new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
	}

	/** "label [selected code]" of each node, indented by depth */
	static void describe(WidgetOutline outline, Object[] nodes, String indent, String text, List result) {
		// The walk is depth-first: each node's line comes before those of its children, so the
		// list keeps the tree's order.
		for (int i = 0; i < nodes.length; i++) {
			int[] r = outline.getSourceRange(nodes[i]);
			// Source ranges end inclusively, hence the +1 in substring.
			result.add(indent + outline.getText(nodes[i]) + " [" + text.substring(r[0], r[1] + 1) + "]");
			if (outline.hasChildren(nodes[i]))
				describe(outline, outline.getChildren(nodes[i]), indent + "  ", text, result);
		}
	}

	@Test
	void aWidgetFileShowsItsWidgetTree() {
		String text = "Widget[\"Frame\", {\n"
				+ "  Widget[\"Button\", {\"text\" -> \"OK\", BindEvent[\"action\", Script[Print[1]]]}],\n"
				+ "  WidgetGroup[{Widget[\"Label\", {\"text\" -> \"Name:\"}], Widget[\"TextField\", {}]}]\n"
				+ "}]\n";
		WidgetOutline outline = (WidgetOutline) new SourceOutlineContributer().getSourceOutline(model(text));
		List result = new ArrayList();
		// The top-level nodes are the elements of the outline's own input.
		describe(outline, outline.getElements(outline.getInput()), "", text, result);
		// The Frame node covers the whole text less its final newline, which trim drops. An empty
		// property list, as in TextField, yields no child lines.
		assertEquals(Arrays.asList(new String[] {
				"widget: Frame [" + text.trim() + "]",
				"  widget: Button [Widget[\"Button\", {\"text\" -> \"OK\", BindEvent[\"action\", Script[Print[1]]]}]]",
				"    property: text [\"text\" -> \"OK\"]",
				"    bindevent: action [BindEvent[\"action\", Script[Print[1]]]]",
				"  widgetgroup: [WidgetGroup[{Widget[\"Label\", {\"text\" -> \"Name:\"}], Widget[\"TextField\", {}]}]]",
				"    widget: Label [Widget[\"Label\", {\"text\" -> \"Name:\"}]]",
				"      property: text [\"text\" -> \"Name:\"]",
				"    widget: TextField [Widget[\"TextField\", {}]]" }), result);
	}

	@Test
	void otherFilesKeepTheDefaultOutline() {
		// Both texts get null: the first defines a function before its Widget call, and the second
		// calls no Widget at all.
		assertNull(new SourceOutlineContributer().getSourceOutline(model("f[x_] := x^2\nWidget[\"Frame\", {}]\n")));
		assertNull(new SourceOutlineContributer().getSourceOutline(model("Button[\"OK\", Print[1]]\n")));
	}
}
