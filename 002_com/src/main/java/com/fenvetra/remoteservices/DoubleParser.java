/*
 * Converts text to a Double, logging the NumberFormatException and returning null when parsing
 * fails.
 */
package com.fenvetra.remoteservices;

/**
 * Parse strings into a Double.
 */
class DoubleParser extends ValueParserBase implements ValueParser {
  public Object fromString(String src) {
    Object value = null;

    try {
      value = Double.valueOf(src);
    }
    catch (NumberFormatException nfexn) {
      m_logger.error("", nfexn);
    }

    return value;
  }
}
