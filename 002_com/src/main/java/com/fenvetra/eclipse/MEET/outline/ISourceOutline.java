package com.fenvetra.eclipse.MEET.outline;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Abstract interface to define the outline of an Expression language 
 * source file.  In particular, this interface defines the needed 
 * methods to provide an outline to a StructuredViewer, such as a ListViewer
 * or a TableViewer.
 *
 */
public interface ISourceOutline {
	public Object getInput();
	public IContentProvider getContentProvider();
	public ILabelProvider getLabelProvider();
	
	/** Returns the source range of the corresponding element that should be selected
	 * when that element is clicked on in the source outline (e.g. click on OutlineExpression
	 * and select code that corresponds to it.)
	 * @param element Element in the ISourceOutline that was selected	
	 * @return Source index range of the text that should be selected in the code
	 */
	public int[] getSourceRange(Object element);
}
