package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.buildtools.PacletToolsView;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A form page of the PacletInfo editor, working on the paclet model the editor sets.
 */
public abstract class PacletInfoEditorPage extends FormPage {

	/**
	 * Null until the editor calls setPacletModel. Pages read it when their form content is made.
	 */
	protected PacletModel fModel;

	public PacletInfoEditorPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	public void setPacletModel(PacletModel model) {
		fModel = model;
	}

	/**
	 * A link that opens the paclet tools view, where the documentation is built and the paclet
	 * deployed.
	 */
	void addOpenBuildLink(Composite parent) {
		// Uses getManagedForm, so call this only from createFormContent, once the form exists.
		Hyperlink link = getManagedForm().getToolkit().createHyperlink(parent, "Open the Paclet Tools view to build and deploy", SWT.NONE);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				try {
					getSite().getPage().showView(PacletToolsView.Name);
				} catch (PartInitException ex) {
					// A view that cannot open is logged, and the page stays usable.
					PacletDevelopPlugin.log(IStatus.ERROR, "Cannot open the Paclet Tools view", ex);
				}
			}
		});
	}
}
