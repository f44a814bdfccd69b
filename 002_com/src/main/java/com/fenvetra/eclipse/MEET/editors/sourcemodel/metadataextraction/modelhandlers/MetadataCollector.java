/*
 * Receives the mappings that handlers extract. The extractor calls begin and end around each input
 * source, and the handlers make their add calls between them.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;

public interface MetadataCollector {
	void addSymbolToUsage(String token,String usage);

	void addSymbolToPackage(String token,String packageName);
	
	void addPackageNameToFileHandle(String packageName, Object fileHandle);
	
	/*
	 * Allows adding various custom mappings from keys to values
	 */
	void addCustomMapping(Object key, Object value);
	
	void beginInputSource(InputSource source);
	void endInputSource(InputSource source);
}
