/*
 * Maps the package name of each input source to that source's file handle in the collector.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.ModelHandler;

public class PackageNameToFilenameHandler implements ModelHandler{

	public void handleModel(MetadataCollector collector, InputSource inp) {
		Package pack = inp.getPackage();
		// Sources whose model is not a package, or could not be read, have no package and are
		// skipped.
		if(pack == null) return;
		
		String packageName = pack.getPackageName();
		collector.addPackageNameToFileHandle(packageName, inp.getInputFileHandle());
	}

}
