/*
 * Two-column form with a label and a bordered text field for editing the regex of a
 * MathematicaMessageBreakpoint. The constructor builds the widgets, then fills the field from the
 * page's element, and performOK writes the trimmed text back. Both steps act only when the page
 * element is a MathematicaMessageBreakpoint.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import com.fenvetra.eclipse.MEET.debug.MathematicaMessageBreakpoint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MessageBreakpointComponent
    extends Composite
{
    private Label label = null;
    private Text text = null;
    private MathematicaMessageBreakpointPropertyPage page_;

    public MessageBreakpointComponent(MathematicaMessageBreakpointPropertyPage page, Composite parent, int style) {
        super(parent, style);
        page_ = page;
        // Must run before the field is filled, since it creates the text widget.
        initialize();

        // Check for a set breakpoint
        // ..and fill in the text field
        Object message = page_.getElement();
        if(message instanceof MathematicaMessageBreakpoint) {
            MathematicaMessageBreakpoint symbolBP =  (MathematicaMessageBreakpoint) message;
            text.setText( symbolBP.getRegex() );
        }
    }

    private void initialize() {

        GridData gridData = new GridData();
        // The text field fills and takes the spare width of the second column, and the label keeps
        // its natural size in the first.
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.CENTER;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;

        label = new Label(this, SWT.NONE);
        label.setText("Message name");
        text = new Text(this, SWT.BORDER);

        text.setLayoutData(gridData);
        setLayout(gridLayout);
    }

    public void performOK() {
        Object tempMessageBP = page_.getElement();
        if(tempMessageBP instanceof MathematicaMessageBreakpoint) {
            MathematicaMessageBreakpoint messageBP = (MathematicaMessageBreakpoint) tempMessageBP;
            String regex = text.getText();
            // A null text counts as empty, so trim is never called on null.
            if( regex == null)
                regex = "";
            // Surrounding whitespace is dropped: "  foo " is stored as "foo".
            messageBP.setRegex( regex.trim() );
        }

    }
}
