/*
 * Static string escapers for URLs, HTML text, HTML attributes and JavaScript literals, plus a URL
 * well-formedness check; each method works on its one string independently.
 */
package com.fenvetra.remoteservices.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HtmlHelper {
  
  /**
   * Uses URLEncoder to escape the given string so that it is suitable for
   * use in a URL. 
   */
  public static String escapeForURL(String urlText) {
    if (urlText == null) {
      return null;
    }
    String enc = "UTF-8";
    try {
      // Form-style encoding turns a space into "+", so "a b&c" yields "a+b%26c".
      String result = URLEncoder.encode(urlText, enc);
      return result;
    }
    catch (UnsupportedEncodingException ueexn) {
      throw new RuntimeException("Character encoding " + enc + " not supported for URLEncoder.", ueexn);
    }
  }
  
  public static String unescapeFromURL(String escapedUrlText) {
    if (escapedUrlText == null) {
      return null;
    }
    String enc = "UTF-8";
    try {
      String result = URLDecoder.decode(escapedUrlText, enc);
      return result;
    }
    catch (UnsupportedEncodingException ueexn) {
      throw new RuntimeException("Character encoding " + enc + " not supported for URLEncoder.", ueexn);
    }
  }
  
  /**
   * Checks the given string and returns the URL if the string represents a well-formed URL (according
   * to the rules of java.net.URL); otherwise returns null.
   */
  public static URL checkUrlFormat(String urltext) {
    // Any malformed input is swallowed and null is returned, so callers test for null instead of
    // catching an exception.
    URL url = null;
    try {
      url = new URL(urltext);
    }
    catch (MalformedURLException exn) { }
    return url;
  }
  
  /**
   * Escapes for HTML text nodes.
   */
  public static String escapeForHtmlText(String value) {
    // Only '<' and '&' are replaced, which is enough for text content; a null value throws
    // NullPointerException at length(). Example: "a<b&c" becomes "a&lt;b&amp;c".
    StringBuffer buff = new StringBuffer(value.length() * 2);
    for (int i=0; i<value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '<') {
        buff.append("&lt;");
      }
      else if (ch == '&') {
        buff.append("&amp;");
      }
      else {
        buff.append(ch);
      }
    }
    String retval = buff.toString();
    return retval;
  }

  /**
   * Escape for HTML attributes.
   */
  public static String escapeForHtmlAttribute(String value) {
    // Only '"' and '&' are replaced, so the result suits double-quoted attribute values; single
    // quotes and '<' pass through unchanged.
    StringBuffer buff = new StringBuffer(value.length() * 2);
    for (int i=0; i<value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '"') {
        buff.append("&quot;");
      }
      else if (ch == '&') {
        buff.append("&amp;");
      }
      else {
        buff.append(ch);
      }
    }
    String retval = buff.toString();
    return retval;
  }
  
  /**
   * Escape for javascript string
   */
  public static String escapeForJavascript(String value) {
    // Puts a backslash before double quotes, single quotes and backslashes, so the result works
    // inside either quote style; other characters, such as newlines, are copied unchanged.
    // Example: it's becomes it\'s.
    StringBuffer buff = new StringBuffer(value.length() * 2);
    for (int i=0; i<value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '"') {
        buff.append("\\\"");
      }
      else if (ch == '\'') {
        buff.append("\\'");
      }
      else if (ch == '\\') {
        buff.append("\\\\");
      }
      else {
        buff.append(ch);
      }
    }
    String retval = buff.toString();
    return retval;
  }
  
  public static String escapeForJavascriptSingleQuoteString(String src) {
    // The pattern matches one single quote or backslash, and the replacement writes a literal
    // backslash before the match, so a'b\c becomes a\'b\\c; double quotes are left alone.
    return src.replaceAll("['\\\\]", "\\\\$0");
  }

}
