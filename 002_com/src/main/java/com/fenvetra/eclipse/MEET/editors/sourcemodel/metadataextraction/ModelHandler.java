/*
 * One extraction step: it reads an input source and records what it finds into the collector.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.MetadataCollector;

public interface ModelHandler {
	void handleModel(MetadataCollector collector,InputSource inp);
}
