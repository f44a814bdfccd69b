/*
 * Supplies the editor outline for a source model: a TestingOutline when the model holds at least
 * one expression matching TestUtilities.TestQ and the custom-outline preference is switched on.
 */
package com.fenvetra.eclipse.testing.outline;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.eclipse.MEET.outline.ISourceOutlineContributer;
import com.fenvetra.eclipse.testing.TestUtilities;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

public class SourceOutlineContributer implements ISourceOutlineContributer
{

	@Override
	public ISourceOutline getSourceOutline(MathematicaSourceModel model)
	{
		List allExpressionsWithHead = model.getAllExpressionsWith(TestUtilities.TestQ);
		if (allExpressionsWithHead.size() > 0)
		{
			IPreferenceStore preferenceStore = MEETPlugin.getDefault().getPreferenceStore();
			boolean useCustomOutline = preferenceStore.getBoolean("com.fenvetra.eclipse.testing.outline.custom");
			if (useCustomOutline)
				return new TestingOutline(model);
		}
		
		// Null is returned both when the model has no test expressions and when the preference is
		// off.
		return null;
	}

}
