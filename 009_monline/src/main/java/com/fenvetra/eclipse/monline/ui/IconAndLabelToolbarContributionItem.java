/*
 * Puts an Action on a toolbar as a push item that shows both the Action's image and its text, with
 * its tooltip, and runs the Action on click. The item creates the Image from the Action's
 * descriptor, so it disposes that Image in dispose.
 */
package com.fenvetra.eclipse.monline.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class IconAndLabelToolbarContributionItem extends ContributionItem {

	public IconAndLabelToolbarContributionItem(Action action) {
		super();
		fAction = action;
	}
	
	private Action fAction;

	@Override
	public void dispose() {
		super.dispose();
		
		if (fImage != null && !fImage.isDisposed())
		{
			fImage.dispose();
			fImage = null;
		}
	}

	private ToolItem fToolItem = null;
	@Override
	public void fill(ToolBar parent, int index) {
		// Only the first successful fill creates a ToolItem; later calls, or a null or disposed
		// toolbar, do nothing. A negative index appends at the end.
		if (fToolItem != null || parent == null || parent.isDisposed())
			return;
		
		if (index >= 0)
			fToolItem = new ToolItem(parent, SWT.PUSH, index);
		else
			fToolItem = new ToolItem(parent, SWT.PUSH);
		
		// The image is created once and reused; if the Action has no descriptor fImage stays null
		// and the item shows only text.
		if (fImage == null || fImage.isDisposed())
			createImage();
		
		fToolItem.setImage(fImage);
		fToolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleClick();
			}
		});
		// Lets code holding the ToolItem reach this contribution item.
		fToolItem.setData(this);
		this.update();
	}
	
    /**
     * Update the state of the contribution item
     */
    public void update() {
        // Copies text and tooltip from the Action on every call; before fill, or once the ToolItem
        // is disposed, it does nothing.
        if (fToolItem != null && !fToolItem.isDisposed())
        {
        	fToolItem.setText(fAction.getText());
        	fToolItem.setToolTipText(fAction.getToolTipText());
        }
    }
	
	private void createImage() {
		ImageDescriptor desc = fAction.getImageDescriptor();
		if (desc != null)
			fImage = desc.createImage();
		
	}
	private Image fImage;

	
	public void handleClick()
	{
		fAction.run();
	}
	
}
