/*
 * Builds the Overview form page of the paclet info editor, with text fields for the paclet's name,
 * creator, version, Wolfram version and description, plus create, install and uninstall buttons
 * for models that are not version 6. Each field edit goes through TextListener into the matching
 * setter on the shared fModel and marks the page dirty once. When format checking is on, the edit
 * is also validated against the rule named by the element name stored in the field's data. Errors
 * reach the form's message manager by reflection, and only when IManagedForm declares
 * getMessageManager.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.buildtools.PacletToolsView;
import com.fenvetra.eclipse.paclet.develop.create.PacletBuilder;
import com.fenvetra.eclipse.paclet.develop.create.PacletInstaller;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class OverviewPage extends PacletInfoEditorPage implements SelectionListener {
	
	/**
	 * Field widgets stay null until createFormContent creates them; setText and
	 * checkAndReportErrors skip null controls.
	 */
	Text textName;
	Text textVersion;
	Text textWolframVersion;
	Text textRoot;
	Text textDescription;
	Text textCreator;
		
	/**
	 * Created only for models that are not version 6; widgetSelected compares event sources
	 * against these fields.
	 */
	Button buttonCreate;
	Button buttonInstall;
	Button buttonUninstall;
	
	/**
	 * True from the first edit after activation until doSave, so modifyText notifies the form only
	 * on the clean-to-dirty transition.
	 */
	boolean fDirty = false;
	
	/**
	 * While true, modifyText ignores changes, so setText calls from the model neither write back
	 * into it nor mark the page dirty. createFormContent leaves it true, and only setActive(true)
	 * clears it.
	 */
	boolean fUpdatingFields = false;

	public OverviewPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}
	
	/**
	 * Queried on each call rather than cached, so the current answer applies to every edit and
	 * every activation.
	 */
	boolean isFormatCheckingEnabled() {
		return PacletDevelopPlugin.validatePacletEditor();
	}
	
	protected void createFormContent(IManagedForm managedForm) {
		// Read before any widget is built: version 6 models get the text fields and build link,
		// but no create, install or uninstall buttons.
		boolean isVersion6 = fModel.isVersion6();
		
		ScrolledForm form = managedForm.getForm();		
		FormToolkit toolkit = managedForm.getToolkit();
		
		Composite parent = form.getBody();
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);
		
		form.setText("Overview");
		
		toolkit.createLabel(parent,
				"This section provides general information about this paclet:");
				
		Composite group = new Composite(parent, SWT.LEFT);
		group.setBackground(parent.getBackground());
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 20;
		group.setLayout(layout);
			
		TextListener listener = new TextListener();
		// Suppresses modifyText while createText fills each field with its model value.
		fUpdatingFields = true;		
		
		textName = createText(toolkit, group, "Name:", fModel.getName(), listener, "PacletName");		
		textCreator = createText(toolkit, group, "Creator:", fModel.getCreator(), listener, "PacletCreator");
		textVersion = createText(toolkit, group, "Version:", fModel.getVersion(), listener, "PacletVersion");
		textWolframVersion = createText(toolkit, group, "Wolfram Version:", fModel.getWolframVersion(), listener, "WolframVersion");
		// The final true selects the multi-line, wrapping layout, which only the description uses.
		textDescription = createText(toolkit, group, "Description:", fModel.getDescription(), listener, "Description", true);
		
		Label l = new Label(parent, SWT.NONE); // get the grid used uniformly
		
		// Returns early, so the button fields stay null for version 6 models and widgetSelected
		// never matches a source.
		if (isVersion6) {
			addOpenBuildLink(parent);
			fUpdatingFields = true;
			return;
		}
		
		// The button row is nested inside the two-column field grid and spans both of its columns.
		Composite buttonGroup = new Composite(group, SWT.LEFT);
		buttonGroup.setBackground(group.getBackground());
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.horizontalSpacing = 0;
		buttonGroup.setLayout(layout);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		buttonGroup.setLayoutData(data);
		
		buttonCreate = toolkit.createButton(buttonGroup, "Create Paclet", SWT.PUSH | SWT.FLAT);
		buttonCreate.setToolTipText(PacletToolsView.fTooltipCreate);
		buttonCreate.addSelectionListener(this);
		
		buttonInstall = toolkit.createButton(buttonGroup, "Install Paclet", SWT.PUSH | SWT.FLAT);
		buttonInstall.addSelectionListener(this);
		buttonInstall.setToolTipText(PacletToolsView.fTooltipInstall);
		
		buttonUninstall = toolkit.createButton(buttonGroup, "Uninstall Paclet", SWT.PUSH | SWT.FLAT);		
		buttonUninstall.addSelectionListener(this);
		buttonUninstall.setToolTipText(PacletToolsView.fTooltipUninstall);
		
		addOpenBuildLink(parent);
		
		fUpdatingFields = true;
	}	
	
	void setPageError() {
	}
	
	/**
	 * One instance serves every text field. modifyText maps the event source to its model setter,
	 * so a new field needs both a createText call and a branch here.
	 */
	class TextListener implements FocusListener, ModifyListener {
		public void modifyText(ModifyEvent e) {
			// The flag is set during createFormContent and during setActive refills, so text
			// changes driven by the model are not echoed back into it.
			if (fUpdatingFields) return;
			Object src = e.getSource();
			
			// Validation runs before the model update, and the value is stored in the model even
			// when it fails the rule.
			if (isFormatCheckingEnabled()) {
				if (src instanceof Text) {
					checkAndReportErrors((Text) src);
				}
			}
			
			if (src == textName) {
				String newname = textName.getText();
				fModel.setName(newname);
			} else if (src == textVersion) {
				String newname = textVersion.getText();
				fModel.setVersion(newname);
			} else if (src == textCreator) {
				String newname = textCreator.getText();
				fModel.setCreator(newname);
			} else if (src == textWolframVersion) {
				String newname = textWolframVersion.getText();
				fModel.setWolframVersion(newname);
			} else if (src == textRoot) {
				String newname = textRoot.getText();
				fModel.setRoot(newname);
			} else if (src == textDescription) {
				String newname = textDescription.getText();
				fModel.setDescription(newname);
			}
			// Only the first edit after a save calls dirtyStateChanged; later edits find fDirty
			// already true and return here.
			if (fDirty) return;
			fDirty = true;
			IManagedForm form = getManagedForm();
			if (form != null) form.dirtyStateChanged();
		}
		
		public void focusGained(FocusEvent e) {}

		public void focusLost(FocusEvent e) {}
	}
	
	/**
	 * @return element string
	 */
	protected String checkAndReportErrors(Text textField) {
		// Returns null for a null field, when format checking is off, or when the field carries no
		// element name. Otherwise it returns the element name, which serves as both the rule name
		// and the message key.
		if (textField == null) return null;
		String formatElementName = null;
		if (isFormatCheckingEnabled()) {
			Object data = textField.getData();
			if (data != null) {
				formatElementName = data.toString();
				// Clears earlier messages for this control first, so a corrected value leaves no
				// stale error behind.
				removeWarningMessage(textField);
				// get text to check
				if (!PacletModelUtilities.isValidPacletInfoElement(formatElementName, textField.getText())) {
					String msg;
					if (formatElementName == null) {
						msg = "Illegal setting";
					} else {
						msg = PacletModelUtilities.getPacletErrorMessageForRule(formatElementName);
					}
					// The message is keyed by the element name and attached to the field, so the
					// form can show the error next to it.
					addWarningMessage(formatElementName, msg, null, IMessageProvider.ERROR, textField);
					setPageError();
				}
			}
		}
		return formatElementName;
	}
	
	/**
	 * Uses reflection since the message manager may not be available on the form.
	 */
	private void addWarningMessage(String uniqueMsgKey, String msg, Object msgMetadata, int msgType, Text textField) {
		// Does nothing when IManagedForm lacks getMessageManager. Any reflection failure is logged
		// and the message is dropped.
		if (messagesSupported()) {
			try {
				// Looks up getMessageManager on the runtime form class, then calls
				// addMessage(Object key, String text, Object data, int type, Control) on the
				// manager it returns.
				Method method = getManagedForm().getClass().getMethod("getMessageManager", null);
				Object managedForm = method.invoke(getManagedForm(), null);
				Method addMessage = managedForm.getClass().getMethod("addMessage", new Class[] {Object.class, String.class, Object.class, int.class, Control.class});
				addMessage.invoke(managedForm, new Object[] {uniqueMsgKey, msg, msgMetadata, new Integer(msgType), textField});
			} catch (Exception e) {
				MEETPlugin.log(e);
			}
		}
	}
	
	/**
	 * Uses reflection since the message manager may not be available on the form.
	 */
	private void removeWarningMessage(Text textField) {
		// Follows the same reflective path as addWarningMessage, but calls removeMessages(Control)
		// to clear the messages attached to this field.
		if (messagesSupported()) {
			try {
				Method method = getManagedForm().getClass().getMethod("getMessageManager", null);
				Object managedForm = method.invoke(getManagedForm(), null);
				Method addMessage = managedForm.getClass().getMethod("removeMessages", new Class[] {Control.class});
				addMessage.invoke(managedForm, new Object[] {textField});
			} catch (Exception e) {
				MEETPlugin.log(e);
			}
		}
	}
	
	/**
	 * Cache for messagesSupported; the second flag records that the check has already run, so the
	 * interface is scanned once per page.
	 */
	private boolean fMessagesSupported = false;
	private boolean fMessagesSupportedInitialized = false;
	/**
	 * checks once whether IManagedForm has a getMessageManager method
	 */
	private boolean messagesSupported() {
		if (!fMessagesSupportedInitialized) {
			fMessagesSupportedInitialized = true;
			// Scans the IManagedForm interface itself rather than the form instance, so the answer
			// depends only on the loaded forms library.
			Method[] methods = IManagedForm.class.getMethods();
			Method currMethod;
			fMessagesSupported = false;
			for (int i = 0; i < methods.length; i++) {
				currMethod = methods[i];
				if ("getMessageManager".equals(currMethod.getName())) {
					fMessagesSupported = true;
					break;
				}
			}
		}
		return fMessagesSupported;
	}
	
	Text createText(FormToolkit toolkit, Composite group, String desc, String text, TextListener listener, String formatElementName) {
		return createText(toolkit, group, desc, text, listener, formatElementName, false);
	}

	
	/**
	 * Adds a label and a text field as one row of the two-column grid. It stores formatElementName
	 * in the field's data for checkAndReportErrors and registers the listener for both focus and
	 * modify events.
	 */
	Text createText(FormToolkit toolkit, Composite group, String desc, String text, TextListener listener, String formatElementName, boolean isDesc) {
		Label label = toolkit.createLabel(group, desc);
		label.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Text textField = toolkit.createText(group, text, isDesc? SWT.MULTI | SWT.WRAP | SWT.BORDER : SWT.SINGLE | SWT.BORDER);
		if (isDesc) {			
			// The 300 by 100 values are size hints; the field also grabs spare space in both
			// directions, so the description grows with the form.
			GridData rootData = new GridData(300, 100); 
			rootData.horizontalAlignment = SWT.FILL;
			rootData.verticalAlignment = SWT.FILL;
			rootData.grabExcessHorizontalSpace = true;
			rootData.grabExcessVerticalSpace = true;
			textField.setLayoutData(rootData);

		} else {
			textField.setLayoutData(new GridData(
					GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING));
		}
		textField.addFocusListener(listener);
		textField.addModifyListener(listener);
		// the element name is used for format checking
		textField.setData(formatElementName);
		return textField;
	}
	
	/**
	 * Skips null controls and null model values, leaving the field's previous text in place.
	 */
	void setText(Text control, String txt) {
		if (control != null && txt != null)
			control.setText(txt);
	}
	
	/**
	 * On activation, reloads every field from the model with fUpdatingFields set, so the writes
	 * are not treated as edits. It then re-validates all fields when checking is on, and only
	 * after that are user edits accepted.
	 */
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			fUpdatingFields = true;
			
			setText(textName, fModel.getName());
			setText(textVersion, fModel.getVersion());
			setText(textCreator, fModel.getCreator());
			setText(textWolframVersion, fModel.getWolframVersion());
			setText(textRoot, fModel.getRoot());
			setText(textDescription, fModel.getDescription());
			
			if (isFormatCheckingEnabled()) {
				checkAndReportErrors(textName); 	
				checkAndReportErrors(textVersion); 				
				checkAndReportErrors(textCreator); 				
				checkAndReportErrors(textWolframVersion); 				
				checkAndReportErrors(textRoot);			
				checkAndReportErrors(textDescription);
			}
			
			fUpdatingFields = false;
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {		
	}
	
	/**
	 * Each click builds a fresh builder or installer over the current model; the default-selection
	 * event above does nothing.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		if (obj == buttonCreate) {
			PacletBuilder builder = new PacletBuilder(fModel);
			builder.buildPaclet();
		} else if (obj == buttonInstall) {
			PacletInstaller installer = new PacletInstaller(fModel);
			installer.install();
		} else if (obj == buttonUninstall) {
			PacletInstaller installer = new PacletInstaller(fModel);
			installer.uninstall();
		}
	}
	
	public boolean isDirty() {
		return fDirty;
	}

	/**
	 * Writes nothing itself; PacletInfoEditor.doSave calls it after saving the source editor, and
	 * it only clears the flag and notifies the form.
	 */
	public void doSave(IProgressMonitor monitor) {
		fDirty = false;
		IManagedForm form = getManagedForm();
		if (form != null) form.dirtyStateChanged();
	}

}
