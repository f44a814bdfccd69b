/*
 * Parses text as a Boolean: only "true", ignoring case and surrounding whitespace, gives TRUE;
 * anything else, including null, gives FALSE.
 */
package com.fenvetra.remoteservices;

class BooleanParser implements ValueParser {
  public Object fromString(String src) {
    if (src == null) {
      src = "";
    }
    String normalizedSrc = src.trim().toLowerCase();
    return Boolean.valueOf(normalizedSrc);
  }
}
