package com.fenvetra.eclipse.source.refactor.unusedlocals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.source.refactor.refactorings.patternreplace.DocumentSourceBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.TextEdit;

public class UnusedExpressionRemove {

	/**
	 * Each element must be an int[] whose first value is an offset into doc. Returns one
	 * DeleteEdit per position inside a Module variable list and skips the rest. All edits use
	 * offsets of the unmodified document.
	 */
	public static List removeLocalVariables(Document doc, Collection markerPositions) {
		List retValue = new ArrayList();
		MathematicaSourceModel sourceModel = new MathematicaSourceModel(new DocumentSourceBuffer(doc));
		for (Iterator iterator = markerPositions.iterator(); iterator.hasNext(); ) {
			int[] currRange = (int[]) iterator.next();
			TextEdit edit = createEditToRemoveLocalVariableDefinition(sourceModel, currRange);
			if (edit != null) retValue.add(edit);
		}
			
		return retValue;
	}

	/**
	 * Creates a TextEdit to be used for deleting a local variable definiiton.
	 */
	public static TextEdit createEditToRemoveLocalVariableDefinition(MathematicaSourceModel sourceModel, int[] currRange) {
		Expression currExpression = sourceModel.getExpressionForOffsetCorrect(currRange[0]);
		
		// The expression is either the variable name symbol or the 
		// 	local variable defn in a set expression.
		
		Expression parent = currExpression.getParent();
		// A definition such as x = 1 is a Set node; step up so the whole definition is deleted,
		// not just x.
		if (!parent.listQ() && "Set".equals(parent.getHead())) {
			currExpression = parent;
			parent = parent.getParent();
		}
		// At this point parent is the enclosing list node.
		Expression grandParent = parent.getParent();
		// Only Module local lists are edited; any other context returns null.
		if (parent.listQ() && "Module".equals(grandParent.getHead())) {
			int[] currExprRange = currExpression.getSourceRangeCorrect();
			int[] replaceRange = new int[]{currExprRange[0], currExprRange[1]};
			int exprPosition = currExpression.getArgumentNumber();
			// A later argument is removed together with the comma before it, and the first
			// together with the comma after it, so the list stays well formed. For example,
			// removing b from {a, b, c} deletes ", b".
			if (exprPosition > 1) {
				// Need to get range from point before prev comma to the end of this expression.
				replaceRange = updateReplaceRange(sourceModel.findPreviousComma(currExpression.getRootNode()), replaceRange[1]);
			} else {
				//Remove portion of string from this point to point before next comma.
				Expression nextSibling = currExpression.getNextSibling();
				if (nextSibling != null) {
					replaceRange = updateReplaceRange(replaceRange[0], sourceModel.findPreviousComma(nextSibling.getRootNode()));
				}
			}
			// The range end is inclusive, hence the +1 on the length.
			return new DeleteEdit(replaceRange[0], replaceRange[1] - replaceRange[0] + 1);
			
		}
		return null;
	}

	private static int[] updateReplaceRange(int newStart, int end) {
		return new int[] { newStart, end };
	}
	
	
}
