/*
 * A MessageToUser reported at the "Info" level, built from a name and details.
 */
package com.fenvetra.remoteservices;

public class InformationMessage extends MessageToUser {
  public InformationMessage() {
  }

  public InformationMessage(String name, String details) {
    super(name, details);
  }

  public String getLevel() {
    return "Info";
  }

}
