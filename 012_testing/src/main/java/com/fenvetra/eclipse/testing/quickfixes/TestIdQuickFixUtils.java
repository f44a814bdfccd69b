/*
 * Holds the edits shared by the TestID quick fixes. getEvalutatedValueForTemplate turns the
 * DefaultTestId template into text. handleEmptyTestId writes that text into an empty TestID value,
 * and handleMissingTestId appends a whole TestID option. Both edit methods return the length of
 * the text they write, which the multi-marker proposals add to later offsets, and return 0 when
 * the source model lacks the expected shape.
 */
package com.fenvetra.eclipse.testing.quickfixes;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.testing.TestUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MOperator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.persistence.TemplateStore;

public class TestIdQuickFixUtils {

	/**
	 * Uses the first template named templateName in the Mathematica context type, evaluated at
	 * offset with filename_with_extension set to the resource name, or to "filename" if there is
	 * no resource. If no template has that name or evaluation throws, defaultValue comes back
	 * unchanged.
	 */
	public static String getEvalutatedValueForTemplate(IResource resource, IDocument document, int offset, String templateName, String defaultValue) {
		TemplateContextType templateContextType =
			MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
		TemplateStore templateStore = MEETPlugin.getDefault().getTemplateStore();
		Template[] templates = templateStore.getTemplates("com.fenvetra.eclipse.MEET.templates.mathematica");
		Template defaultTemplate = null;
		for (int i = 0; i < templates.length; i++) {
			Template template = templates[i];
			if (templateName.equals(template.getName())) {
				defaultTemplate = template;
				break;
			}
		}
		String toInsert = defaultValue;
		if (defaultTemplate != null) {
			TemplateContext templateContext =
				new DocumentTemplateContext(templateContextType, document, offset, 0);
			String filename = "filename";
			if (resource != null) {
				filename = resource.getName();
			}
			templateContext.setVariable("filename_with_extension", filename);
			try {
				TemplateBuffer buffer = templateContext.evaluate(defaultTemplate);
				toInsert = buffer.getString();
			} catch (BadLocationException e) {
				MEETPlugin.log(Status.ERROR, e.toString(), e);
			} catch (TemplateException e) {
				MEETPlugin.log(Status.ERROR, e.toString(), e);
			}
		}
		return toInsert;
	}

	public static int handleEmptyTestId(IResource resource, MathematicaDocument document, int offset) {
		// First find the default testID template in the preferences
		String toInsert = getEvalutatedValueForTemplate(resource, document, offset, "DefaultTestId", "testId");
		MathematicaSourceModel sourceModel = document.getSourceModel();
		Expression testId = sourceModel.getExpressionForOffset(offset);
		// The offset may fall on the string, on a symbol inside a Rule (then the Rule's second
		// part is used), or on a Rule whose first part prints as TestID; any other shape returns 0
		// without editing.
		if (!testId.stringQ()) {
			if (testId.symbolQ()) {
				Expression parent = testId.getParent();
				if (!"Rule".equals(parent.getHead())) { return 0; }
				if (parent.length() < 2) { return 0; }
				testId = parent.part(2);
			} else {
				// Might be "TestID" -> "", look for that case
				if (testId.length() > 1) {
					if ("Rule".equals(testId.getHead()))  {
						if (!"TestID".equals(testId.part(1).toString())) {
							return 0;
						}
						testId = testId.part(2);
					} else {
						return 0;
					}
				} else {
					return 0;
				}
			}
		}
		// Now find the source range of the testId expression
		int start = testId.getSourceRange()[0];
		int end = testId.getSourceRange()[1];
		try {
			// An empty range means there is no string literal yet, so the value gets its own
			// quotes; otherwise only the text between the existing quotes is replaced.
			if (start == end) {
				toInsert = "\"" + toInsert + "\"";
				document.replace(start, 0, toInsert);
			} else {
				document.replace(start + 1, end -start - 1, toInsert);
			}
		} catch (BadLocationException e) {
			MEETPlugin.log(Status.ERROR, e.toString(), e);
		}
		// On the quoted path the count includes both quotes, so the default testId gives 8.
		return toInsert.length();
	}

	/**
	 * Appends a TestID option to the test expression at the given offset.
	 *
	 * @return number of characters added
	 */
	public static int handleMissingTestId(IDocument document,
																													MathematicaSourceModel sourceModel,
																													int offset,
																													IResource resource) {
		// Get the enclosing testexpr
		Expression currElement = sourceModel.getExpressionForOffset(offset);
		// The default is empty, so if no DefaultTestId template exists the option is written as
		// TestID->"".
		String toInsert = getEvalutatedValueForTemplate(resource, document, offset, "DefaultTestId", "");
		if (currElement != null) {
			// The marker offset may fall on a child of the test expression, so the parent is tried
			// once before returning 0.
			if (!TestUtilities.isTestExpression(currElement)) {
				currElement = currElement.getParent();
				if (!TestUtilities.isTestExpression(currElement)) {
					// The source model is out of sync and we should bail
					return 0;
				}
			}

			try {
				// Parts count from 1, as part(1) and part(2) of a Rule show, so part(length()) is
				// the last argument.
				Expression lastSibling = currElement.part(currElement.length());
				int lastIndex;
				String insertedString;
				MExpr eSibling = lastSibling.getRootNode();
				// The last child is an empty MOperator: append the testID
				// but do NOT add an extra comma
				if (eSibling.sameQ(MExpr.NULLexpr) && ((Object) eSibling instanceof MOperator)) {
					int[] sourceRange = currElement.getSourceRangeCorrect();
					if (sourceRange == null) {
						return 0;
					}
					// The insert point is the end of the whole test expression's range, not of its
					// empty last part.
					lastIndex = sourceRange[1];
					insertedString = "\tTestID->\"" + toInsert + "\"\n";
				} else {
					int[] sourceRange = lastSibling.getSourceRangeCorrect();
					if (sourceRange == null) {
						return 0;
					}
					// Otherwise the text goes one character past the last argument's range end,
					// after a comma on its own line; with an empty value this inserts 15
					// characters.
					lastIndex = sourceRange[1] + 1;
					insertedString  = "\n\t,\n\tTestID->\"" + toInsert + "\"";
				}
				document.replace(lastIndex,
												  0,
												  insertedString);
				// A null source range or an exception returns 0, so callers add nothing to their
				// delta.
				return insertedString.length();

			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.toString(), ex);
			}
		}
		return 0;
	}


}
