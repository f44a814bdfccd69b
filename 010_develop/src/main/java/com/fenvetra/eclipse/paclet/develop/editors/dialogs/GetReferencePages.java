/*
 * Lists the paclet's symbol items, each with a check box, and marks the ones that already have a
 * page. A further check box builds pages for all symbols of the package instead, and disables the
 * list. okPressed stores both the checked items and that choice, so the getters give the dialog's
 * result only after OK; before that they give an empty list and false.
 */
package com.fenvetra.eclipse.paclet.develop.editors.dialogs;

import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationGroup;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationItem;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the symbols to make reference pages for: some of the paclet's symbols, or all the
 * symbols of its package.
 */
public class GetReferencePages extends DocumentationItemsDialog {

	Button fFromPackage;
	/**
	 * Empty until OK. It then holds a copy of the checked elements, which stays readable after the
	 * table is disposed.
	 */
	List fSelected = new ArrayList();
	boolean fCreateFromPackage = false;

	public GetReferencePages(Shell shell, PacletModel model, DocumentationModel docModel) {
		super(shell, "Create Symbol Pages", model, docModel);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = createCheckList(parent, "Symbols of the paclet " + fModel.getName() + ":", new LabelProvider() {
			public String getText(Object element) {
				DocumentationItem item = (DocumentationItem) element;
				// Missing items, those without a page, show their bare name; all the others get
				// the suffix.
				return item.getMissing() ? item.getName() : item.getName() + " (has a page)";
			}
		});
		fViewer.setInput(getSymbolItems());
		fFromPackage = new Button(composite, SWT.CHECK);
		fFromPackage.setText("Create pages for all symbols of the package");
		fFromPackage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the table is disabled: its checks are kept and are still read in okPressed.
				fViewer.getTable().setEnabled(!fFromPackage.getSelection());
			}
		});
		return composite;
	}

	DocumentationItem[] getSymbolItems() {
		DocumentationGroup[] groups = fDocumentationModel.getDocumentationGroups();
		for (int i = 0; i < groups.length; i++) {
			DocumentationItem[] items = groups[i].getItems();
			// The first group whose first item is a symbol is taken as the symbol group. Empty
			// groups are skipped, and when no group matches, the list is empty.
			if (items.length > 0 && items[0].getType() == DocumentationItem.SYMBOL) {
				return items;
			}
		}
		return new DocumentationItem[0];
	}

	protected void okPressed() {
		fCreateFromPackage = fFromPackage.getSelection();
		fSelected = new ArrayList(Arrays.asList(fViewer.getCheckedElements()));
		super.okPressed();
	}

	/**
	 * The checked symbols, as DocumentationItems.
	 */
	public List getSelectedSymbols() {
		return fSelected;
	}

	public boolean getCreateFromPackage() {
		return fCreateFromPackage;
	}
}
