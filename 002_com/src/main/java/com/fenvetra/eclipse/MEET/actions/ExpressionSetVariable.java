/*
 * Adds or removes the VariableValue[...] wrapper around each selected watch expression that has a
 * debug target. selectionChanged stores the items of the last structured selection, and run walks
 * them and skips anything that is not a watch expression.
 */
package com.fenvetra.eclipse.MEET.actions;

import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ExpressionSetVariable implements IViewActionDelegate {
	
	/**
	 * Stays null until a structured selection arrives; run does nothing while it is null.
	 */
	Object[] fArray = null;

	public ExpressionSetVariable()
	{
		super();
	}

	/**
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view)
	{
	}

	/**
	 * @see IActionDelegate
	 */
	public void run(IAction action)
	{
		if (fArray == null)
			return;
		for (int i =0; i < fArray.length; i++)
		{
			if (fArray[i] instanceof IWatchExpression)
			{
				IWatchExpression watchexp = (IWatchExpression)fArray[i];
				// Watch expressions without a debug target are left unchanged.
				if (watchexp.getDebugTarget() != null)
				{
					String text = watchexp.getExpressionText().trim();
					// Example: "x" becomes "VariableValue[x]", and " VariableValue[x] " is trimmed
					// and unwrapped to "x". Running twice therefore gives back the original text,
					// apart from surrounding whitespace.
					boolean varIncluded = 
						text.startsWith("VariableValue[") && text.endsWith("]");
					if (varIncluded)
						text = text.substring("VariableValue[".length(), 
								text.length()-1);
					else
						text = "VariableValue["+text+"]";
					watchexp.setExpressionText(text);
				}
			}
		}
	}

	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// A non-structured selection keeps the previous array, so run still acts on the older
		// items.
		if (!(selection instanceof IStructuredSelection))
		{
			return;
		}
		IStructuredSelection struct_sel = (IStructuredSelection) selection;
		fArray = struct_sel.toArray();
	}

}
