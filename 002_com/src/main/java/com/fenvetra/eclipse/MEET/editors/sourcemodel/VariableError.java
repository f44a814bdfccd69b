/*
 * Reports an unused local variable or argument as a warning diagnostic over a character range. It
 * reuses the SyntaxError range fields but supplies its own title, short text and long message.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public class VariableError extends SyntaxError {
    
    String fDescription, fShortText, fLongText;
    boolean fIsArgument;
    
    public VariableError(String symName, boolean isArgument, int charStart, int charEnd) {
        // The base constructor is called with type 0 and empty texts. Its stored texts are never
        // returned here, because the getters below are overridden to return this class's own
        // fields.
        super("", "", 0, charStart, charEnd);
        fIsArgument = isArgument;
        if (isArgument) {
            fDescription = "Unused argument";
            fShortText = new StringBuilder("Unused argument ").append(symName).toString();
            fLongText = new StringBuilder("The argument, ").append(symName).append(", is not used.").toString();
        } else {
            fDescription = "Unused local variable";
            fShortText = new StringBuilder("Unused local variable ").append(symName).toString();
            fLongText = new StringBuilder("The local variable, ").append(symName).append(", is not used.").toString();
        }
    }


    public boolean isWarning() {
        return true;
    }

    public String getShortText() {
        return fShortText;
    }

    public String getDescription() {
        return fDescription;
    }

    public String getLongText() {
        return fLongText;
    }

    public boolean isArgument() {
        return fIsArgument;
    }
}
