/*
 * Source tab of the project's path and resources page, listing folders for the Wolfram Engine
 * path. By default the list holds only the project. Its initial entries come from the owning
 * page's source folders, and the string "~" is used when that list is empty.
 */
package com.fenvetra.eclipse.MEET.properties;

import java.util.HashSet;

public class MathematicaPathPropertyPage extends PathPropertyPage
{
    MathematicaPathResourcesPropertyPage fResourcesPropertyPage;

    public MathematicaPathPropertyPage(MathematicaPathResourcesPropertyPage propPage_)
    {
        super(propPage_
                , "Folders to include on the Wolfram Engine path"
                , "Add"
                , "Remove"
                , "Select a folder to add to the Wolfram Engine path"
                , true
                , false );
        fResourcesPropertyPage = propPage_;
    }

    /**
     * Get the default path list, which holds the project itself.
     * @return The default path list
     */
    @Override
    HashSet getDefaultPathList() {
        HashSet pathList = new HashSet();
        // The default list holds only the owning page's project, so getProject must already have a
        // valid element.
        pathList.add( fResourcesPropertyPage.getProject() );
        return pathList;
    }

    @Override
    void setInitialPathList() {
        String [] list = fResourcesPropertyPage.getMathematicaSourceDirs();
        // The owner already returns { "~" } for an empty list, so this branch covers only an empty
        // array returned in some other way.
        if (list.length == 0) {
            addStringsToPathList( new String [] { "~" } );
        } else {
            addStringsToPathList( list );
        }
    }
}
