package com.fenvetra.eclipse.paclet.develop.documentation;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Before symbol pages are made, asks the user whether existing pages may be written over: those
 * of the selected symbols, or with createFromPackage every page in ReferencePages/Symbols.
 */
public class CheckSymbolPages {

	IFolder fDocFolder;
	List fSymbols;
	boolean fCreateFromPackage;

	public CheckSymbolPages(IFolder docFolder, List symbolsSelected, boolean createFromPackage) {
		fDocFolder = docFolder;
		fSymbols = symbolsSelected;
		fCreateFromPackage = createFromPackage;
	}

	/**
	 * True if no page would be written over, or the user agrees to it.
	 */
	public boolean testDocs() {
		List existing = new ArrayList();
		IFolder folder = fDocFolder.getFolder(new Path("ReferencePages/Symbols"));
		// With createFromPackage, every notebook already in the folder counts, whatever symbols
		// are selected.
		if (fCreateFromPackage) {
			if (folder.exists()) {
				try {
					IResource[] members = folder.members();
					for (int i = 0; i < members.length; i++) {
						// Folders have no file extension, so they never match here.
						if ("nb".equals(members[i].getFileExtension())) {
							existing.add(members[i].getName());
						}
					}
				} catch (CoreException e) {
					// nothing can be listed, so nothing is written over
				}
			}
		} else {
			for (int i = 0; i < fSymbols.size(); i++) {
				DocumentationItem item = (DocumentationItem) fSymbols.get(i);
				// The file is checked even for items that are not missing, since a page may have
				// been removed after the last listing.
				if (!item.getMissing() && item.getFile().exists()) {
					existing.add(item.getFile().getName());
				}
			}
		}
		// When nothing would be written over, no dialog is shown.
		if (existing.size() == 0) {
			return true;
		}
		StringBuffer text = new StringBuffer("These symbol pages exist and will be replaced:\n");
		for (int i = 0; i < existing.size(); i++) {
			text.append("\n  " + existing.get(i));
		}
		text.append("\n\nShould they be replaced?");
		return MEETDialogs.confirmDialog("Symbol Pages", text.toString());
	}
}
