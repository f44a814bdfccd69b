/*
 * Filters a list of completion candidates by prefix, matching case-sensitively or not as set at
 * construction.
 */
package com.fenvetra.eclipse.MEET.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutoCompleteList
{
	private List data_;
	private boolean fCaseSensitive;
	
	
	public AutoCompleteList( boolean caseSensitive )
	{
		// Until setElements is called, every query yields an empty list.
		data_ = Collections.EMPTY_LIST;
		fCaseSensitive = caseSensitive;
	}
	
	public void setElements( List elements )
	{
		data_ = elements;
	}
	
	public List getElementsForPrefix( String prefix )
	{
		// An empty prefix returns the stored list itself, not a filtered copy.
		if( prefix.length() == 0 )
		{
			return data_;
		}

		List retVal = new ArrayList();
		boolean foundElements = false;
		for( Iterator iter = data_.iterator(); iter.hasNext(); )
		{
			// Elements are compared, and returned, as their toString text.
			String currElement = iter.next().toString();
			boolean match = false;
			
			if (fCaseSensitive)
				match = currElement.startsWith(prefix);
			else {
				// Both sides are lowercased, so prefix "pl" matches "Plot".
				String lowerCurrElement = currElement.toLowerCase();
				String lowerPrefix = prefix.toLowerCase();
				 match = lowerCurrElement.startsWith(lowerPrefix);
			}
			
			if( match )
			{
				foundElements = true;
				retVal.add( currElement );
			}
			
		}
		
		return retVal;
	} // getElementsForPrefix()
}
