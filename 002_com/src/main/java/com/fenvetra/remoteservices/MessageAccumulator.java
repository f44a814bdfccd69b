package com.fenvetra.remoteservices;

/**
 * A MessageAccumulator is a receptacle for messages to the user, denoting errors and warnings and
 * other messages that should be delivered to users of the API in an error or warning context.
 * The accumulator can be examined for the presence of errors, and whether it represents a success.
 */
 
public interface MessageAccumulator {
  /**
   * Both error and non-error messages are passed in through this one method.
   */
  public void addMessage(MessageToUser message);
  public boolean isSuccess();
  public boolean hasErrors();
} // interface MessageAccumulator
