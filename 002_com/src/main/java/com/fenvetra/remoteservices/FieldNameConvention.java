package com.fenvetra.remoteservices;

/**
 * This class maps between internal and external representations of field names.
 */
public interface FieldNameConvention {
  /**
   * Map the given name to an internal, unadorned name.
   */
  public String stripPrefix(String fieldName);
}
