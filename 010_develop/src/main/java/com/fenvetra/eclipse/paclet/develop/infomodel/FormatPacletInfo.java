package com.fenvetra.eclipse.paclet.develop.infomodel;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.ToStringBufferVisitor;

/**
 * Writes a Paclet expression in input form with one argument a line, and each extension of the
 * Extensions list on a line of its own, e.g.
 * <pre>
 * Paclet[
 *     Name -> "Foo",
 *     Extensions -> {
 *         {"Documentation", Language -> "English"}
 *     }
 * ]
 * </pre>
 * Everything below that is written as InputFormVisitor writes it.
 */
public class FormatPacletInfo extends ToStringBufferVisitor {

	static final String INDENT = "    ";

	public boolean visit(MNormal e) {
		// Only a Paclet head gets this layout. Nested expressions go to the superclass.
		if (!e.head().sameQ(PacletModelUtilities.PacletExpr)) {
			return super.visit(e);
		}
		addOutput("Paclet[\n");
		for (int i = 1; i <= e.length(); i++) {
			addOutput(INDENT);
			MExpr arg = e.part(i);
			// isValidRule is checked first, so part(1) and part(2) are only read from a rule. A
			// non-list Extensions value is written like any other rule.
			if (PacletModelUtilities.isValidRule(arg) && arg.part(1).sameQ(PacletModelUtilities.ExtensionsExpr)
					&& arg.part(2).listQ()) {
				writeExtensions(arg.part(2));
			} else {
				arg.accept(this);
			}
			// No comma after the last argument. An empty Paclet[] gives "Paclet[\n]".
			addOutput(i < e.length() ? ",\n" : "\n");
		}
		addOutput("]");
		return false;
	}

	void writeExtensions(MExpr list) {
		addOutput("Extensions -> {\n");
		for (int i = 1; i <= list.length(); i++) {
			addOutput(INDENT + INDENT);
			list.part(i).accept(this);
			addOutput(i < list.length() ? ",\n" : "\n");
		}
		// The closing brace is indented one level, under the Extensions rule.
		addOutput(INDENT + "}");
	}
}
