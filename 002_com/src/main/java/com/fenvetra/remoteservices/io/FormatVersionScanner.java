package com.fenvetra.remoteservices.io;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.SAXParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts application format version (string appfmt attribute) from document root
 *
 */
public class FormatVersionScanner extends DefaultHandler
{
  /** Logger instance for logging */
  private Logger m_logger = LoggerFactory.getLogger(FormatVersionScanner.class);
  /** XML text in which to find version number */
  private String m_xmlText;
  /** parsed version number */
  private String m_version = "";
  
  /** 
   * regex expression used to facilitate simple attribute match 
   * Group 1 captures the attr value
   */
  private static Pattern s_simpleFormatPattern = Pattern.compile("<\\S+\\s+appfmt\\s*=\\s*\"([^\"]*)\".*");

  /**
   * Shared by all scanners and created on the first fallback to a SAX parse.
   */
  private static SaxParserPool s_saxParserPool;

  /** Lazy parser acquisition pattern */
  private SAXParser obtainSaxParser()
  {
    // The class lock guards only the creation; acquire and release synchronize on the pool itself.
    synchronized (FormatVersionScanner.class) {
      if (s_saxParserPool == null) {
        s_saxParserPool = new SaxParserPool();
      }
    }

    return s_saxParserPool.acquire();
  }


  private void releaseSaxParser(SAXParser parser)
  {
    // NOTE: there is no check for whether the object is in the list in any capacity
    s_saxParserPool.release(parser);
  }
  
  /**
   * Constructor
   * 
   * @param xmlText  XML text with format version string
   */
  public FormatVersionScanner(String xmlText)
  {
    m_xmlText = xmlText;
  }
  
  
  /**
   * Obtains format version 
   * 
   * @return value of root element appfmt attribute or "" if not set yet
   */
  public String getFormatVersion()
  {
    // try pattern match first
    getFormatVersionBySimplePatternMatch();
    // "" means not found, so an appfmt="" attribute also triggers the SAX parse.
    if (!"".equals(m_version)) {
      return m_version;
    }

    // fall back to XML parsing
    getFormatVersionWithXmlParse();
    
    return m_version;
  }
  
  /**
   * Value of root element appfmt attribute 
   * Side-effects m_version
   * 
   * @return same as value of m_version (for coding convenience)
   */
  String getFormatVersionBySimplePatternMatch()
  {
    if (m_xmlText == null) {
      return m_version;
    }
    // matches() must cover the whole text, and "." does not cross line breaks. A leading <?xml
    // ...?> header, appfmt not being the first attribute, or a line break after the value all fail
    // here and leave the SAX parse to decide.
    Matcher m = s_simpleFormatPattern.matcher(m_xmlText);

    if (m.matches()) {
      // e.g. <doc appfmt="2.1"> gives "2.1".
      m_version = m.group(1);
    } 
    
    return m_version;
  }
  
  
  /**
   * Extracts application format version by manual parse
   * Side-effects m_version variable
   * Entity refs are NOT expanded, but need not be considered as parsed element
   * names need not be in a specified character range, and as such scanning is 
   * done over characters, not tokens
   * 
   * @return value of appfmt attribute
   */
  String getFormatVersionByManualParsing()
  {
    if (m_xmlText == null) {
      return m_version;
    }
    int pos = 0;   // next position to be parsed
    final String attrName = "appfmt";
    int matchPos;
    
    // parse: <eltname appfmt="value"
    
    if ((matchPos = matchLiteral("<", pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    if ((matchPos = matchEltName(pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    if ((matchPos = matchOneOrMoreSpaces(pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    if ((matchPos = matchLiteral(attrName, pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    pos = matchZeroOrMoreSpaces(pos);
    if ((matchPos = matchLiteral("=", pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    pos = matchZeroOrMoreSpaces(pos);
    if ((matchPos = matchLiteral("\"", pos)) < 0) {
      return m_version;
    }
    pos = matchPos;
    int valueStart = pos;
    pos = matchAttrValue(pos);
    int valueEnd = pos;
    if ((matchPos = matchLiteral("\"", pos)) < 0) {
      return m_version;
    }
    // NOTE: there is no further need for pos for parsing
    pos = matchPos;
    
    // matched everything up to quoted string with attrValue inside
    m_version = m_xmlText.substring(valueStart, valueEnd);
    
    return m_version;
  }
  
  
  /**
   * Matches literal string at next position
   * 
   * @param nextPos next position in m_xmlText from which to match
   * @return -1 if no match, 0 if txt is null or empty, else index after match
   */
  private int matchLiteral(String txt, int nextPos)
  {
    if (txt == null || txt.length() == 0) {
      return 0;
    }

    // startsWith returns false for positions past the end, so running off the text gives -1 rather
    // than an exception.
    if (!m_xmlText.startsWith(txt, nextPos)) {
      return -1;
    }
    int newPos = nextPos + txt.length();
    return newPos;
  }

  /**
   * Matches one character at nextPos that is not the given literal
   * 
   * @param literal if found then we return -1 
   * @param nextPos next char to be parsed
   * @return -1 if fail, else next position beyond
   */
  private int matchNotLiteral(char literal, int nextPos)
  {
    if (nextPos >= m_xmlText.length()) {
      return -1;
    }
    char ch = m_xmlText.charAt(nextPos);
    if (ch == literal) {
      return -1;
    }
    int newPos = nextPos + 1;
    return newPos;
  }


  /** 
   * Matches elt name as >=1 non space chars 
   * Fails iff no non space chars present at nextPos
   * OK if # char is >= m_xmlText.length as result will allow presumed subsequent
   * match failure
   * Treatment of invalid name chars is not treated
   */
  private int matchEltName(int nextPos)
  {
    int pos = nextPos;
    int matchPos;
    
    if ((matchPos = matchNotLiteral(' ', pos)) < 0) {
      return -1;
    }
    
    pos = matchPos;
    final int limit = m_xmlText.length();
    // The name ends only at an ASCII space. In "<doc>" the name therefore takes in the rest of the
    // text, and the space match that follows fails.
    while (pos < limit && (matchPos = matchNotLiteral(' ', pos)) >= 0) {
      pos = matchPos;
    }
  
    return pos;
  }
  
  
  /** 
   * Matches >=1 space chars first
   * Stops at the first position that is not a space char
   * Returns index matching position of space, or -1 if failed
   */
  private int matchOneOrMoreSpaces(int nextPos)
  {
    int pos = nextPos;
    int matchPos;
    if ((matchPos = matchLiteral(" ", pos)) < 0) {
      return -1;
    }
    pos = matchPos;
    final int limit = m_xmlText.length();
    while (pos < limit && (matchPos = matchLiteral(" ", pos)) >= 0) {
      pos = matchPos;
    }
  
    return pos;
  }


  /** 
   * Matches zero or more space chars
   * Stops at the first position that is not a space char
   * Returns index of that position
   */
  private int matchZeroOrMoreSpaces(int nextPos)
  {
    int pos = nextPos;
    int matchPos;
    final int limit = m_xmlText.length();
    while (pos < limit && (matchPos = matchLiteral(" ", pos)) >= 0) {
      pos = matchPos;
    }
  
    return pos;
  }


  /** 
   * Matches zero or more non-quote chars
   * Stops at the first quote char
   * Returns position of end of attr
   * 
   * @return index beyond match
   */
  private int matchAttrValue(int nextPos)
  {
    int pos = nextPos;
    final int limit = m_xmlText.length();
    int matchPos;
    // Stops at the first double quote. Entity references such as &quot; are kept as literal text.
    while (pos < limit && (matchPos = matchNotLiteral('"', pos)) >= 0) {
      pos = matchPos;
    }
  
    return pos;
  }



  /**
   * Obtains format version by parsing XML
   * Value is returned in m_version
   * 
   * @return same as m_version
   */
  String getFormatVersionWithXmlParse()
  {
    if (m_xmlText == null) {
      return m_version;
    }

    StringReader rdr = new StringReader(m_xmlText);
    
    // Obtain pooled SAX parser
    SAXParser parser = obtainSaxParser();
    try {
      parser.setContentHandler(this);
      parser.setErrorHandler(this);
      InputSource src = new InputSource(rdr);
      try {
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(src);
      } catch (java.io.IOException exn) {
        m_logger.error(exn.toString(), exn);
      } catch (SAXException exn) {
        // we abort parsing by exn, so don't log it as all other exceptions are logged
        if (!(exn instanceof FormatVersionFound)) {
          m_logger.error(exn.toString(), exn);
        }
      }
    } finally {
      // Released in finally so the parser returns to the pool even after a parse error.
      releaseSaxParser(parser);
    }
    
    return m_version;
  }


  /** 
   * SAX callback for element start
   * Throws FormatVersionFound exception to stop parsing once appfmt is found
   * 
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(@SuppressWarnings("unused") String uri, @SuppressWarnings("unused") String localName, @SuppressWarnings("unused") String name, Attributes attributes)
  throws SAXException
  {
    final String attrName = "appfmt";
    // Checked on every element in document order. If the root has no appfmt, the first descendant
    // that has one supplies the value.
    String value = attributes.getValue(attrName);
    if (value != null) {
      m_version = value;
      throw new FormatVersionFound();
    }
  }

  
  /**
   * Serves only as a signal to end parsing; it carries no error.
   */
  class FormatVersionFound extends SAXException {
    public FormatVersionFound() {
      super("FormatVersionFound");
    }
  }
}
