/*
 * Takes a new page name, checked only for being non-empty and free of folder separators, and on OK
 * moves the notebook within its own folder.
 */
package com.fenvetra.eclipse.paclet.develop.documentation;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a new name of a documentation page and renames its notebook on OK; the tree follows
 * through the resource change.
 */
public class RenameDocumentationDialog extends InputDialog {

	DocumentationItem fItem;

	public RenameDocumentationDialog(Shell shell, DocumentationItem item) {
		super(shell, "Rename Page", "New name of the page " + item.getName() + ":", item.getName(), new IInputValidator() {
			public String isValid(String newText) {
				String name = newText.trim();
				if (name.length() == 0) {
					return "Enter a name.";
				}
				if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
					return "A page name cannot hold a folder.";
				}
				return null;
			}
		});
		fItem = item;
	}

	public int open() {
		int res = super.open();
		String name = getValue();
		// Nothing happens on cancel or when the trimmed name equals the old one; the dialog's
		// result is returned in every case.
		if (res != Window.OK || name == null || name.trim().equals(fItem.getName())) {
			return res;
		}
		IFile file = fItem.getFile();
		// A missing item has no notebook yet, so there is nothing to rename.
		if (!file.exists()) {
			return res;
		}
		try {
			// The target keeps the folder and adds .nb, e.g. Symbols/Foo.nb renamed to Bar becomes
			// Symbols/Bar.nb; a failed move, such as onto an existing file, is only logged.
			file.move(file.getFullPath().removeLastSegments(1).append(name.trim() + ".nb"), true, null);
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot rename the page " + file.getFullPath(), e);
		}
		return res;
	}
}
