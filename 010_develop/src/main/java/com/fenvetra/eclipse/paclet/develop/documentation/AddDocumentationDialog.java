package com.fenvetra.eclipse.paclet.develop.documentation;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new page of a documentation group and writes the page on OK.
 */
public class AddDocumentationDialog extends InputDialog {

	DocumentationGroup fGroup;
	DocumentationModel fModel;

	public AddDocumentationDialog(Shell shell, DocumentationGroup group, DocumentationModel model) {
		super(shell, "Add Page", "Name of the new page in " + group.getName() + ":", "", new NameValidator(group));
		fGroup = group;
		fModel = model;
	}

	public int open() {
		int res = super.open();
		if (res == Window.OK) {
			// The value is trimmed exactly as the validator checks it, so " Main " creates
			// Main.nb.
			fModel.createPage(fGroup, getValue().trim());
		}
		return res;
	}

	/**
	 * A page name is a file name without folders, not yet used in the group.
	 */
	static class NameValidator implements IInputValidator {
		DocumentationGroup fGroup;

		NameValidator(DocumentationGroup group) {
			fGroup = group;
		}

		public String isValid(String newText) {
			String name = newText.trim();
			if (name.length() == 0) {
				return "Enter a name.";
			}
			// Both separators are refused on every platform, because the name becomes a path below
			// the group folder.
			if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
				return "A page name cannot hold a folder.";
			}
			DocumentationItem[] items = fGroup.getItems();
			for (int i = 0; i < items.length; i++) {
				// Missing items do not block a name, so a symbol that has no page yet can be given
				// one.
				if (!items[i].getMissing() && items[i].getName().equals(name)) {
					return "A page with this name exists.";
				}
			}
			return null;
		}
	}
}
