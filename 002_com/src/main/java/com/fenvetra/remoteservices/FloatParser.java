/*
 * Converts text to a Float, logging the NumberFormatException and returning null when parsing
 * fails.
 */
package com.fenvetra.remoteservices;

/**
 * Parse strings into a Float.
 */
class FloatParser extends ValueParserBase implements ValueParser {
  public Object fromString(String src) {
    Object value = null;

    try {
      value = Float.valueOf(src);
    }
    catch (NumberFormatException nfexn) {
      m_logger.error("", nfexn);
    }

    return value;
  }
}
