package com.fenvetra.remoteservices.util;

public class TextHelper {
  /**  truncateWithEllipses()
    This truncates src to a length of limit (if needed), and puts ellipses at the end. If
    the src length is <= limit, then src is returned unmodified. If the src length > limit,
    then a new string is returned that contains the truncated form followed by the ellipses.
    This function always returns a string whose length is <= limit.

    Note that this does _not_ modify the specified src.
  */
  public static String truncateWithEllipses(final String src, final int limit) {
    // Below 3 there is no room for the three-character ellipsis, and limit-3 would be negative.
    if (limit < 3) {
      throw new IllegalArgumentException("truncateWithEllipses called with limit less than 3");
    }

    // A null src is returned as null instead of throwing.
    if (src == null) {
      return src;
    }
    final int length = src.length();
    String retval;
    if (length <= limit) {
      retval = src;
    } else {
      // Keeps limit-3 characters plus "...", so the result is exactly limit long; for example
      // limit 10 on a 15-character string gives 7 characters plus "...".
      retval = new StringBuffer().append(src.substring(0,limit-3)).append("...").toString();
    }

    return retval;
  }
}
