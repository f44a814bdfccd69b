package com.fenvetra.eclipse.MEET.wizards.export;

import java.io.IOException;

/**
 * Writes the export into a tar file (gzip-compressed if asked) through the platform's tar
 * exporter, with entries and folders as ZipFileExporter writes them.
 */
public class TarFileExporter extends ZipFileExporter {

	/**
	 * Opens (creates or replaces) the archive; linked resources are exported with their contents.
	 */
	public TarFileExporter(String destination, boolean compress) throws IOException {
		// The platform class shares this simple name, so it is written out in full.
		super(new org.eclipse.ui.internal.wizards.datatransfer.TarFileExporter(destination, compress, true));
	}
}
