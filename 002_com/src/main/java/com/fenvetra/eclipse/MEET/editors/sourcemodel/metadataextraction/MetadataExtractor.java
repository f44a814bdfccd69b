/*
 * Runs one extraction pass. For each input source from the iterator, it opens the source with the
 * collector, runs every handler on it in list order, then closes the source. It reports one unit
 * of progress per source.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.MetadataCollector;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataExtractor {
	private Iterator inputIterator_;
	private MetadataCollector collector_;
	private int size_;

	public MetadataExtractor(Iterator input, int size, MetadataCollector collector) {
		inputIterator_ = input;
		collector_ = collector;
		size_ = size;
	}
	
	public void startExtractionPass(List modelHandlers,IProgressMonitor monitor){
		// size_ is the total work given to the monitor; each source then adds one unit.
		if(monitor != null)
			monitor.beginTask("Extraction",size_);
		
		while(inputIterator_.hasNext()){
			InputSource inp = (InputSource)inputIterator_.next();
			collector_.beginInputSource(inp);
			Iterator iter = modelHandlers.iterator();
			while(iter.hasNext()){
				ModelHandler currHandler = (ModelHandler)iter.next();
				currHandler.handleModel(collector_,inp);
			}

			if(monitor != null){
				// Cancelling returns before endInputSource, so the collector sees a begin for the
				// current source with no matching end.
				if(monitor.isCanceled()){
					return;
				}
				monitor.worked(1);
			}
			collector_.endInputSource(inp);
		}
	}
}
