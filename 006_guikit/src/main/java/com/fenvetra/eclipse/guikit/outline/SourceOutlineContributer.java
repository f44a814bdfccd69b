/*
 * Supplies an editor outline only when GUIKitUtilities judges the source model to be a widget
 * definition. For any other model, including null, it returns null, so no widget outline is shown.
 */
package com.fenvetra.eclipse.guikit.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.eclipse.MEET.outline.ISourceOutlineContributer;
import com.fenvetra.eclipse.guikit.GUIKitUtilities;

public class SourceOutlineContributer implements ISourceOutlineContributer {

    public ISourceOutline getSourceOutline(MathematicaSourceModel mathsourcemodel) {
        //return null if there is no outline
        if (!GUIKitUtilities.isSourceModelAWidget(mathsourcemodel)) {
            return null;
        }
        return new WidgetOutline(mathsourcemodel);
    }

}
