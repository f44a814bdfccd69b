package com.fenvetra.remoteservices;

/**
 * Strip a leading "m_" from the given name.
 *
 */
class MUnderscoreFieldnameConvention implements FieldNameConvention {
  private static final String PREFIX = "m_";

  public String stripPrefix(String fieldName) {
    // Removes only one leading "m_": "m_m_x" becomes "m_x". A null name throws
    // NullPointerException.
    if (fieldName.startsWith(PREFIX)) {
      String retval = fieldName.substring(PREFIX.length());
      return retval;
    }

    return fieldName;
  }
}
