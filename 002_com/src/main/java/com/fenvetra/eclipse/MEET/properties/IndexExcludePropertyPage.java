/*
 * Property page listing the paths excluded from code indexing; its default list is empty, and it
 * is first filled from the directories and files held by the resources property page passed in.
 */
package com.fenvetra.eclipse.MEET.properties;

import java.util.HashSet;

public class IndexExcludePropertyPage extends PathPropertyPage 
{
	MathematicaPathResourcesPropertyPage fResourcesPropertyPage;
	
	public IndexExcludePropertyPage (MathematicaPathResourcesPropertyPage propPage_)
	{
		super(propPage_,
				"Files and folders to exclude from code indexing", "Add", "Remove", "Select a file or folder to be exclude from code indexing", false, true);
		
		fResourcesPropertyPage = propPage_;
	}
	
	HashSet getDefaultPathList()
	{
		HashSet pathList = new HashSet(); 		//by default don't exclude anything 
		return pathList; 
	}
	
	void setInitialPathList()
	{
		//get the files and directories that represent paths to index exclude from fResourcesPropertyPage
		String[] dirs = fResourcesPropertyPage.getIndexExcludeDirs(); 
		String[] files = fResourcesPropertyPage.getIndexExcludeFiles(); 
		
		// Directories fill the first slots and files follow, offset by dirs.length; for example,
		// two directories and one file put the file at index 2.
		String[] newList = new String[ dirs.length + files.length ];
		 
		for (int i = 0; i < dirs.length; i++ )
			newList[i] = dirs[i]; 
		for (int i = 0; i < files.length; i++ )
			newList[i+dirs.length] = files[i];
		
		addStringsToPathList( newList ); 
	}
	
}
