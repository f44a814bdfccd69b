/*
 * Wizard page whose only content is a BulkPatternReplaceViewer built from the refactoring, its
 * patterns and the dialog settings.
 */
package com.fenvetra.eclipse.source.refactor.bulkpatternreplace;

import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page that shows the patterns to replace in a BulkPatternReplaceViewer.
 */
public class BulkPatternReplacePage extends UserInputWizardPage {
    private BulkPatternReplaceRefactoring fRefactoring;

    public BulkPatternReplacePage(String string) {
        super(string);
    }

    public void createControl(Composite parent) {
       
        fRefactoring = ((BulkPatternReplaceRefactoring) getRefactoring());

        Composite result = new BulkPatternReplaceViewer(parent, SWT.NONE, getDialogSettings(),
                fRefactoring,  fRefactoring.getPatterns());
        // The page counts as complete as soon as it is created, so the wizard can go on without
        // input here.
        setPageComplete(true);
        parent.setSize(new Point(400, 500));
        setControl(result);
    }
}
