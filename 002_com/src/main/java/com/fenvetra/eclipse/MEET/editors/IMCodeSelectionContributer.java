package com.fenvetra.eclipse.MEET.editors;

/**
 * proxy interface for plugins that contribute 
 * IMCode selections to Mathematica source editors
 */
public interface IMCodeSelectionContributer {
    /**
     * returns a selection provider for this editor
     */
    public ISelectionWatcher getSelectionProvider(MathematicaSourceEditor editor);
}
