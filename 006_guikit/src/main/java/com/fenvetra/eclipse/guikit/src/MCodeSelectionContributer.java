/*
 * Supplies a Mathematica source editor with a widget selection provider, but only when
 * GUIKitUtilities judges its source model to be a widget; otherwise it returns null.
 */
package com.fenvetra.eclipse.guikit.src;

import com.fenvetra.eclipse.MEET.editors.IMCodeSelectionContributer;
import com.fenvetra.eclipse.MEET.editors.ISelectionWatcher;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.guikit.GUIKitUtilities;

public class MCodeSelectionContributer implements IMCodeSelectionContributer{
	public ISelectionWatcher getSelectionProvider(MathematicaSourceEditor editor){
		// The model comes from the editor's adapter, and the widget check below decides on
		// whatever it returns.
		MathematicaSourceModel model = (MathematicaSourceModel) editor.getAdapter(MathematicaSourceModel.class);
		if(!GUIKitUtilities.isSourceModelAWidget(model))
			return null;
		return new WidgetSelectionProvider(editor);
	}

}
