/*
 * Converts text to a Long, logging the NumberFormatException and returning null when parsing
 * fails.
 */
package com.fenvetra.remoteservices;

/**
 * Parse strings into a Long.
 */
class LongParser extends ValueParserBase implements ValueParser {
  public Object fromString(String src) {
    Object value = null;

    try {
      value = Long.valueOf(src);
    }
    catch (NumberFormatException nfexn) {
      m_logger.error("", nfexn);
    }

    return value;
  }
}
