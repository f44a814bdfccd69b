/*
 * Records which .m and .wl files workspace resource-change events removed, added or changed in
 * content, by walking each event's delta with an inner visitor into two sets. Callers drain the
 * sets through filesRemoved and filesUpdated; each hands over what was gathered and starts an
 * empty set. The increment passed in is only stored and returned.
 */
package com.fenvetra.eclipse.MEET.codeindex;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Collects the .m and .wl files removed or updated by resource changes.
 */
public class FindDefinitionManager implements IResourceChangeListener
{	  
    // the visitor does the work.
    DefinitionChangeVisitor visitor = new DefinitionChangeVisitor();
    /**
     * Both sets hold IFile handles, so a file changed several times between drains is recorded
     * once.
     */
    HashSet                 filesRemoved = new HashSet();
    HashSet                 filesUpdated = new HashSet();
    
    int                     resourceFileIncrement;

    public FindDefinitionManager( int resourceFileIncrement )
    {
    	this.resourceFileIncrement = resourceFileIncrement;
    }
    
    public int getResourceFileIncrement()
    {
    	return resourceFileIncrement;
    }
    
    public Collection filesRemoved()
    {
        // Swapping in a new set rather than clearing it keeps later events out of the returned
        // collection, so each call yields only the changes since the previous call.
        HashSet old = filesRemoved;
        filesRemoved = new HashSet();
        return old;
    }
    
    public Collection filesUpdated()
    {
        HashSet old = filesUpdated;
        filesUpdated = new HashSet();
        return old;
    }
    
    public void resourceChanged( IResourceChangeEvent event )
    {
    	IResourceDelta delta = event.getDelta();

        try
        {
        	// If the walk throws, files visited before the failure stay recorded and the rest of
        	// this event is lost.
        	delta.accept(visitor);
        }
        catch( CoreException e )
        {
        }
    }

    // The visitor checks the state of the file system and resources
    class DefinitionChangeVisitor implements IResourceDeltaVisitor
	{
        public boolean visit( IResourceDelta delta )
    	{
    		//  only examine IFile instances
    		IResource res = delta.getResource();
    		
    		// Returning true lets the walk descend through the root, projects and folders to reach
    		// their files.
    		if (!( res instanceof IFile ))
    			return true;
    		
    		IFile fileres = ( IFile ) res;
				
			//  only interested in those in the source set
			
				if (! ("m".equals( fileres.getFileExtension() ) ||
					   "wl".equals( fileres.getFileExtension() )	))
				{
					// Files with no extension give null, match neither string and are skipped too.
					return false;
				}
				
			int kind = delta.getKind();
			int type = delta.getFlags();
			
			// Only the content flag is kept, so a CHANGED delta for markers or other properties
			// alone leaves type at zero and records nothing.
			type &= IResourceDelta.CONTENT;
			
			if( kind == IResourceDelta.REMOVED  )
			{
				filesRemoved.add( fileres );
				return false;
			}
			
			if ( kind == IResourceDelta.ADDED )
			{
				filesUpdated.add( fileres );
				return false;
			}
			
			if (type != 0)
			{
				filesUpdated.add( fileres );
				return false;
			}

			return false;
    	}  
	}  
}
