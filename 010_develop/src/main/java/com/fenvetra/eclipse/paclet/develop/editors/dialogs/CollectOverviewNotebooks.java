/*
 * Lists the paclet's tutorials, all checked at first, and on OK turns the checked ones into one
 * line of Mathematica input that getMInput returns. The tutorials come from every documentation
 * group, leaving out items marked missing. The input is built only in okPressed, so before OK, or
 * after cancel, getMInput gives the empty string.
 */
package com.fenvetra.eclipse.paclet.develop.editors.dialogs;

import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationGroup;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationItem;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the tutorial notebooks that the overview page of the paclet lists, and gives the input
 * that makes the overview in the Tutorials folder.
 */
public class CollectOverviewNotebooks extends DocumentationItemsDialog {

	/**
	 * Empty until OK is pressed; after that it holds the whole CreateOverview call.
	 */
	String fInput = "";

	public CollectOverviewNotebooks(Shell shell, PacletModel model, DocumentationModel docModel) {
		super(shell, "Create Overview", model, docModel);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = createCheckList(parent, "Tutorials that the overview of " + fModel.getName() + " lists:", new LabelProvider() {
			public String getText(Object element) {
				return ((DocumentationItem) element).getName();
			}
		});
		DocumentationItem[] tutorials = getTutorials();
		fViewer.setInput(tutorials);
		// Every listed tutorial starts checked, so OK with no changes lists all of them.
		fViewer.setAllChecked(true);
		return composite;
	}

	DocumentationItem[] getTutorials() {
		List res = new ArrayList();
		DocumentationGroup[] groups = fDocumentationModel.getDocumentationGroups();
		for (int i = 0; i < groups.length; i++) {
			DocumentationItem[] items = groups[i].getItems();
			for (int j = 0; j < items.length; j++) {
				// Items flagged missing are left out, which matters because okPressed reads the
				// file location of each checked item.
				if (items[j].getType() == DocumentationItem.TUTORIAL && !items[j].getMissing()) {
					res.add(items[j]);
				}
			}
		}
		return (DocumentationItem[]) res.toArray(new DocumentationItem[res.size()]);
	}

	/**
	 * DocumentationTools`CreateOverview[{notebook paths}, tutorials folder] for the checked
	 * tutorials.
	 */
	protected void okPressed() {
		Object[] checked = fViewer.getCheckedElements();
		StringBuffer buff = new StringBuffer("DocumentationTools`CreateOverview[{");
		for (int i = 0; i < checked.length; i++) {
			// A separator goes before every path but the first, so two tutorials give {p1, p2} and
			// none gives {}.
			if (i != 0) buff.append(", ");
			String path = ((DocumentationItem) checked[i]).getFile().getLocation().toOSString();
			buff.append(MathematicaDebug.toMathematicaInput(path));
		}
		buff.append("}, ");
		IFolder folder = fDocumentationModel.getDocumentationTutorialFolder(true);
		buff.append(MathematicaDebug.toMathematicaInput(folder.getLocation().toOSString()));
		buff.append("]");
		// Set before super.okPressed closes the dialog, so the caller can read it once open
		// returns.
		fInput = buff.toString();
		super.okPressed();
	}

	public String getMInput() {
		return fInput;
	}
}
