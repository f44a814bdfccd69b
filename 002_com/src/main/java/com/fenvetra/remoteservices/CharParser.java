/*
 * Parses text to a Character holding its first char, or null for null or empty text.
 */
package com.fenvetra.remoteservices;

class CharParser implements ValueParser {
  public Object fromString(String src) {
    if (src == null || "".equals(src)) {
      return null;
    } else {
      return new Character(src.charAt(0));
    }
  }
}
