/*
 * A MessageToUser at level "Error" that reports itself as an error; the one-argument constructor
 * uses empty details.
 */
package com.fenvetra.remoteservices;

public class ErrorMessage extends MessageToUser {
  public ErrorMessage() {
  }

  public ErrorMessage(String name) {
    this(name, "");
  }
  public ErrorMessage(String name, String details) {
    super(name, details);
  }

  public String getLevel() {
    return "Error";
  }

  public boolean isErrorMessage() {
    return true;
  }
}
