/*
 * Holds the fixed user-visible strings of the J/Link export page: the wizard name, page title and
 * description, the destination label, and the error shown when folders are ticked but no
 * destination is given.
 */
package com.fenvetra.eclipse.jlink.wizards.export;

/**
 * 
 * Constants for the J/Link Wizard.
 * 
 *
 */
public class WizardUtilities {

    public static final String fExportWizardName = "J/Link Components";
    public static final String fPageTitle = "Mathematica project export";
    public static final String fFilePageDescription = "Select Java source folders to use in the export";

    public static final String fDestinationText = "Destination:";
    public static final String fSetDestinationError = "A destination folder must be set";


    
}
