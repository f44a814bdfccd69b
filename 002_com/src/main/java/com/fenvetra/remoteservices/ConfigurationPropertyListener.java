package com.fenvetra.remoteservices;

/**
 * This is a simple callback interface for objects interested in invoking a callback
 * for receiving notification of property change events.
 *
 */
public interface ConfigurationPropertyListener {
  /**
   * Receive notification of a property change event.
   */
  void propertyChanged(PropertyChangedEvent ev);
}
