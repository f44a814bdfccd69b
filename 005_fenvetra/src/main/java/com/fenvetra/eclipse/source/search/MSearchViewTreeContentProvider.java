package com.fenvetra.eclipse.source.search;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;

/**
 * Base class for tree viewer content providers.
 */
public abstract class MSearchViewTreeContentProvider implements ITreeContentProvider 
{
	
	/**
	 * Fake root element. Used to show matches as root elements.
	 */
	private static final String ROOT= "TreeRoot"; //$NON-NLS-1$

	/**
	 * The search result shown in the tree.
	 */
	protected AbstractTextSearchResult fResult;

	/*
	 * @see IContentProvider#dispose()
	 */
	public void dispose() 
	{
		// use empty implementation. Subclasses may override
	}

	/*
	 * @see ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) 
	{
		// Only resources have children, which are their matches; every other parent, or a missing
		// result, gives null.
		if (fResult != null) 
		{
			if (parentElement instanceof IResource) 
			{
				IResource res= (IResource) parentElement;
				return fResult.getMatches(res);
			}
		}
		return null;
	}

	/*
	 * @see ITreeContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) 
	{
		if (fResult != null)
			return fResult.getElements();
		
		// With no result a single empty string is shown as a placeholder row.
		return new Object[] { "" }; //$NON-NLS-1$
	}

	/*
	 * @see ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) 
	{
		if (element instanceof Match) 
		{
			Match currMatch= (Match)element;
			return currMatch.getElement();
		}
		// Matches hang under their file, every other element under the ROOT string, and ROOT has
		// no parent. The check is by identity, so only the constant itself counts as the root.
		if (element == ROOT )
			return null;
		return ROOT;
	}

	/*
	 * @see ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		if(element instanceof IResource) {
			return true;
		}
		return false;
	}

}
