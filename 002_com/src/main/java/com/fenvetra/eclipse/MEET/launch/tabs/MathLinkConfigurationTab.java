/*
 * Provides the Connection tab, where the user picks a link protocol and a link name and sets
 * whether to attach and whether to use J/Link from the engine installation. Widget changes only
 * ask the dialog to refresh; values move between the widgets and the configuration only in
 * initializeFrom and performApply, which store every setting as a string. The empty string stands
 * for the automatic protocol both when loading and when saving.
 */
package com.fenvetra.eclipse.MEET.launch.tabs;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MathLinkConfigurationTab extends AbstractLaunchConfigurationTab {

    /**
     * The three protocol radio buttons share one parent, so selecting one clears the others; a
     * stored value that matches none of them leaves all three cleared.
     */
    private Button fTCPIPButton;

    private Button fSharedMemoryButton;

    private Button fAutomaticButton;

    private Button fAttachLaunch;

    private Button fNonLocalJLink;

    private Text fLinkNameInput;
    
    /**
     * Constructor for MathLinkConfigurationTab.
     */
    public MathLinkConfigurationTab() {
        super();
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(Composite)
     */
    public void createControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 1;
        comp.setLayout(topLayout);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(gd);

        Group group = new Group(comp, SWT.LEFT);
        GridLayout layout = new GridLayout();
        // Four columns fit the protocol label and three radio buttons in one row; the link name
        // field spans the three columns after its label.
        layout.numColumns = 4;
        group.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(data);
        group.setText("Link Settings");

        // One listener serves the radio buttons and both check boxes, since each of them only
        // needs a dialog refresh.
        SelectionAdapter listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        };

        Label label = new Label(group, SWT.NONE);
        label.setText("Linkprotocol:  ");
        fSharedMemoryButton = createRadioButton(group, "SharedMemory");
        fTCPIPButton = createRadioButton(group, "TCPIP");
        fAutomaticButton = createRadioButton(group, "Automatic");
        fSharedMemoryButton.addSelectionListener(listener);
        fTCPIPButton.addSelectionListener(listener);
        fAutomaticButton.addSelectionListener(listener);

        label = new Label(group, SWT.NONE);
        label.setText("Linkname:");
        fLinkNameInput = new Text(group,SWT.BORDER | SWT.SINGLE);
        data = new GridData(GridData.BEGINNING);
        data.widthHint = 300;
        data.horizontalSpan=3;
        fLinkNameInput.setLayoutData(data);

        ModifyListener modListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateLaunchConfigurationDialog();
            }
        };
        fLinkNameInput.addModifyListener(modListener);

        // The inner composite spans all four columns, so the Attach row starts on a line of its
        // own.
        Composite compinner = new Composite (group, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 4;
        compinner.setLayout(layout);
        data = new GridData(GridData.BEGINNING);
        data.horizontalSpan=4;
        compinner.setLayoutData(data);
        
        label = new Label(compinner, SWT.NONE);
        label.setText("Attach:");
        data = new GridData(GridData.BEGINNING);
        data.horizontalSpan=1;
        label.setLayoutData(data);
        // The check box has no text of its own; the Attach label before it names it.
        fAttachLaunch = createCheckButton(compinner, "");
        fAttachLaunch.addSelectionListener(listener);
        data = new GridData(GridData.BEGINNING);
        data.horizontalSpan=3;
        fAttachLaunch.setLayoutData(data);

        // J/Link settings
        group = new Group(comp, SWT.LEFT);
        layout = new GridLayout();
        layout.numColumns = 3;
        group.setLayout(layout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(data);
        group.setText("J/Link");

        fNonLocalJLink = createCheckButton(group, "Use J/Link from the Wolfram Engine Installation");
        fNonLocalJLink.addSelectionListener(listener);

    }
    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        return "Connection";
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {

        String value;

        try {
            // A missing attribute reads as empty, which selects Automatic; e.g. TCPIP selects only
            // the TCPIP button, while an unknown value such as Foo selects none.
            value = configuration.getAttribute(LaunchConfigurationTabGroup.LINK_PROTOCOL, "");
            fTCPIPButton.setSelection(value.equals("TCPIP"));
            fSharedMemoryButton.setSelection(value.equals("SharedMemory"));
            fAutomaticButton.setSelection(value.equals(""));

            // Flags are stored as the strings true and false; any other value, including a missing
            // attribute, leaves the box unchecked.
            value = configuration.getAttribute(LaunchConfigurationTabGroup.JLINK_NONLOCAL, "");
            fNonLocalJLink.setSelection("true".equals(value));

            value = configuration.getAttribute(LaunchConfigurationTabGroup.ATTACH_LAUNCH, "");
            fAttachLaunch.setSelection("true".equals(value));

            value = configuration.getAttribute(LaunchConfigurationTabGroup.LINK_NAME, "");
            // Trimmed on load as well as on save, so surrounding spaces never reach the field.
            value = value.trim();
            fLinkNameInput.setText(value);
        }
        catch (CoreException e) {
            // If a read throws, the widgets set before it keep their new state and the rest keep
            // their old one; the error is only logged.
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
        }
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    	
    	String value = "";

        // TCPIP is checked before SharedMemory; with Automatic or no button selected the empty
        // string is written, so an unknown loaded protocol becomes empty on the next apply.
        if (fTCPIPButton.getSelection())
            value = "TCPIP";
        else
        if (fSharedMemoryButton.getSelection())
            value = "SharedMemory";
        else
        // If automatic is selected, no protocol attribute is needed.  In this case,
        // we store it as the empty string, to be used as a default, which is the
        // automatic setting.
        value = "";

        configuration.setAttribute(LaunchConfigurationTabGroup.LINK_PROTOCOL, value);

        // Always writes one of the two explicit strings, while initializeFrom treats anything but
        // true as false.
        value = fNonLocalJLink.getSelection() ? "true" : "false";
        configuration.setAttribute(LaunchConfigurationTabGroup.JLINK_NONLOCAL, value);

        value = fAttachLaunch.getSelection() ? "true" : "false";
        configuration.setAttribute(LaunchConfigurationTabGroup.ATTACH_LAUNCH, value);

        // Trimmed, so a name made only of spaces is stored as an empty string.
        value = fLinkNameInput.getText().trim();
        configuration.setAttribute(LaunchConfigurationTabGroup.LINK_NAME, value);
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // ATTACH_LAUNCH gets no default; a new configuration still loads with Attach unchecked
        // because the missing key reads as empty.
        configuration.setAttribute(LaunchConfigurationTabGroup.LINK_PROTOCOL, "");
        configuration.setAttribute(LaunchConfigurationTabGroup.LINK_NAME, "");
        configuration.setAttribute(LaunchConfigurationTabGroup.JLINK_NONLOCAL, "false");
    }

}
