/*
 * Gathers the character ranges of semantic warning markers on a resource whose warning-ID
 * attribute equals a given problem ID, as a static helper shared by unused-element quick assists.
 */
package com.fenvetra.eclipse.source.quickassists.unusedlocals;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.ITextViewer;

public abstract class UnusedElementsQuickAssistBase
extends QuickAssistCompletionProposal {

	public UnusedElementsQuickAssistBase(ITextViewer viewer,
			String proposalDescription)
	{
		super(viewer, proposalDescription);
	}

	public static Collection findAllMarkerRangesFor(IResource resource, String problemID)
	{
		// Keyed by start offset, so markers sharing a start offset keep only the last one's range.
		Map markerStartPositions = new HashMap();
		try
		{
			// Passing false reads only markers of exactly this type, not subtypes.
			IMarker[] markers = resource.findMarkers( "com.fenvetra.eclipse.MEET.SemanticWarningMarker", false, IResource.DEPTH_ONE );
    	    if( markers != null )
    	    {
    	    	for( int i = 0 ; i < markers.length ; i++ )
    	    	{
					IMarker currMarker = markers[i];
					Object attribute = currMarker.getAttribute( "com.fenvetra.eclipse.MEET.warningIDs" );
					if( attribute != null && attribute.toString().equals(problemID) ) 
					{
						// A marker lacking charStart or charEnd gets -1 stored in that slot.
						int startOffset = currMarker.getAttribute( "charStart", -1);
						int endOffset = currMarker.getAttribute( "charEnd", -1);
						markerStartPositions.put( new Integer(startOffset), new int[] { startOffset, endOffset});
					}
    	    	}
    	    }
			
		}
		catch( Exception e )
		{
			// On failure, whatever ranges were gathered so far are still returned.
			MEETPlugin.log( IStatus.ERROR, e.toString(), e );
		}
		// Ranges come back in no set order, so callers must sort them.
		return markerStartPositions.values();	
	}
	
}
