package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;

/**
 * helper so contributers can provide their own selection model/providers
 * and also notify the selection listeners in the editor of any changes
 */
public interface ISelectionWatcher extends ISelectionProvider, ISelectionChangedListener
{
}
