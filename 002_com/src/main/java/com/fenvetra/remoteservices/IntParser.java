/*
 * Converts text to an Integer, logging the NumberFormatException and returning null when parsing
 * fails.
 */
package com.fenvetra.remoteservices;

/**
 * Parse strings into an Integer.
 */
class IntParser extends ValueParserBase implements ValueParser {
  public Object fromString(String src) {
    Object value = null;

    try {
      value = Integer.valueOf(src);
    }
    catch (NumberFormatException nfexn) {
      m_logger.error("", nfexn);
    }

    return value;
  }
}
