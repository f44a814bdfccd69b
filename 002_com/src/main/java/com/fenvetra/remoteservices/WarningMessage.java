/*
 * A user message whose level reads Warning. Both constructors simply defer to the base class.
 */
package com.fenvetra.remoteservices;

public class WarningMessage extends MessageToUser {

    public WarningMessage() {
        super();
    }

    public WarningMessage(String name, String details) {
        super(name, details);
    }

    public String getLevel() {
        return "Warning";
    }
}
