package com.fenvetra.remoteservices.io;

import com.fenvetra.remoteservices.RemoteServicesProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.BasicConfigurator;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Implements XML binding of an object tree...
 */
public class XmlBinding
{
  private static final String WRITING_ERROR_PREFIX = "Error marshalling to XML: ";
  private static final String READING_ERROR_PREFIX = "Error reading from XML: ";
  /** Logger instance for logging */
  private Logger m_logger = LoggerFactory.getLogger(getClass());
  private Mapping m_mapping;
  private boolean m_marshallAsDocument;
  
  /** App format version ID */
  private static String s_appFmtVer = RemoteServicesProperties.instance().getAppFormatId();
  
  
  /**
   * Application entry point
   */
  public static void main(String[] args)
  {
    // Loads each argument as an extra mapping resource path after the default one. Exits with 1 at
    // the first one that fails to load or round-trip, else with 0.
    BasicConfigurator.configure();
    XmlBinding xmlBinder = null;

    try {
      xmlBinder = new XmlBinding();

      for (int i = 0; i < args.length; i++) {
        xmlBinder.addMapping(args[i]);
      }
    } catch (XmlBindingMappingException exn) {
      System.out.println(exn);
      System.out.println(exn.getCause());
      System.exit(1);
    }
    System.exit(0);
  }

  
  /** Default Constructor to include mapping resource in this  object's package 
   */
  public XmlBinding() throws XmlBindingMappingException
  {
    this(false);
  }


  /** Custom Constructor to specify marshall as document */
  public XmlBinding(boolean marshallAsDocument) throws XmlBindingMappingException
  {
    m_marshallAsDocument = marshallAsDocument;
    m_mapping = new Mapping();
    // The resource is resolved in the package of the runtime class; for XmlBinding itself that is
    // com/fenvetra/remoteservices/io/XmlBindingCastorMapping.xml.
    addMapping(getClass(), "XmlBindingCastorMapping.xml");
  }

  
  /** 
   * Adds mapping resource to existing mapping object
   * 
   * @param cls location of mapping resource. Package must match
   * @param resourceName name of mapping resource within the package of cls
   * 
   * @throws XmlBindingMappingException if mapping could not be added
   */
  public void addMapping(Class cls, String resourceName) throws XmlBindingMappingException
  {
    Package pkg = cls.getPackage();
    String pkgName = (pkg == null) ? "" : pkg.getName();
    
    // e.g. package com.fenvetra.remoteservices.io and "M.xml" give
    // "com/fenvetra/remoteservices/io/M.xml". A class in the default package gives just "M.xml".
    String pkgPath = pkgName.replaceAll("\\.", "/");
    String resPath = new StringBuffer().append((pkgPath.length() == 0) ? "" : new StringBuffer().append(pkgPath)
                                                                                                     .append("/")
                                                                                                     .toString())
                                       .append(resourceName).toString();
    addMapping(resPath);
  }


  /** 
   * Adds mapping resource to existing mapping object
   * 
   * @param mappingResourcePath location of mapping resource
   * 
   * @throws XmlBindingMappingException if mapping could not be added
   */
  public void addMapping(String mappingResourcePath) throws XmlBindingMappingException
  {
    ClassLoader cl = getClass().getClassLoader();
    // Looked up through this class's loader, not through the loader of the class passed in.
    InputStream instream = cl.getResourceAsStream(mappingResourcePath);
    if (instream == null) {
      throw new XmlBindingMappingException(new StringBuffer().append("Mapping resource could not be found:")
                                                             .append(mappingResourcePath).toString());
    }
    InputSource insrc = new InputSource(instream);

    Throwable th = null;
    try {
      // Mappings accumulate, so each call adds to the same Mapping object.
      m_mapping.loadMapping(insrc);  // may throw IOException or MappingException we trap if necessary (below)

      // Attempt a test bidirectional binding and verify result
      StringWriter writer = new StringWriter();
      Marshaller marshaller = new Marshaller(writer);
      marshaller.setMapping(m_mapping);
      // Writes xsi:type on the root so the unmarshaller below, which is given only the mapping,
      // can tell which class to build.
      marshaller.setUseXSITypeAtRoot(true);

      Object testObject = new XmlBindingTestBean("Hello, World");
      marshaller.marshal(testObject);

      String testObjectXml = writer.toString();

      Unmarshaller unmarshaller = new Unmarshaller(m_mapping);
      StringReader in = new StringReader(testObjectXml);
      Object testObject2 = unmarshaller.unmarshal(in);
      // A mismatch only logs a warning; the loaded mapping stays in use.
      if (!(testObject.equals(testObject2))) {
        m_logger.warn(new StringBuffer().append("testObject [")
                                        .append(testObject)
                                        .append("] with XML text [")
                                        .append(testObjectXml)
                                        .append("] does not equal testObject2 [")
                                        .append(testObject2)
                                        .append("]").toString());
      }

    } catch (java.io.IOException ioexn) {
      th = ioexn;
    } catch (MappingException mapexn) {
      th = mapexn;
    } catch (MarshalException exn) {
      th = exn;
    } catch (ValidationException exn) {
      th = exn;
    }

    if (th != null) {
      String errmsg = new StringBuffer().append("Error in mapping resource ")
                                        .append(mappingResourcePath).toString();
      m_logger.error(errmsg, th);
      // From here on toXml and unmarshal skip setMapping and run without a mapping.
      m_mapping = null;
      throw new XmlBindingMappingException(errmsg, th); 
    }
  }
  
  
  public class XmlBindingMappingException extends Exception
  {
    XmlBindingMappingException(String msg)
    {
      super(msg);
    }

    XmlBindingMappingException(String msg, Throwable cause)
    {
      super(msg, cause);
    }
  }


  /** Outputs object as XML fragment, possibly part of larger document being written */
  public boolean toXmlFragment(Writer out, Object src)
  {
    return toXml(out, src, false);
  }


  
  /** Outputs object as document */
  public boolean toXmlDocument(Writer out, Object src)
  {
    return toXml(out, src, true);
  }


  
  /**
   * Stores supplied Java object in supplied stream as XML
   * Uses this object's m_marshallAsDocument to control view of output (fragment or document)
   * 
   * @param out stream to which to write
   * @param src object to write
   * 
   * @return false if marshalling failed, else true
   */
  public boolean toXml(Writer out, Object src)
  {
    // Uses the flag set at construction or by setMarshallAsDocument. toXmlFragment and
    // toXmlDocument override it for a single call.
    return toXml(out, src, m_marshallAsDocument);
  }
  

  /**
   * Stores supplied Java object in supplied stream as XML
   * 
   * @param out stream to which to write
   * @param src object to write
   * @param marshallAsDocument if true, then marshall as XML document, else as fragment
   * 
   * @return false if marshalling failed, else true
   */
  public boolean toXml(Writer out, Object src,
                       boolean marshallAsDocument)
  {
    boolean succeeded = false;
    try {
      Marshaller marshaller = new Marshaller(out);
      if (m_mapping != null) {
        marshaller.setMapping(m_mapping);
      }
      // false leaves out the <?xml ...?> header so the output can sit inside a larger document.
      // Output with the header never passes FormatVersionScanner's regex and always falls back to
      // the SAX scan.
      marshaller.setMarshalAsDocument(marshallAsDocument);
      marshaller.marshal(src);
      succeeded = true;
    } catch (IOException ioexn) {
      m_logger.error(new StringBuffer().append(WRITING_ERROR_PREFIX).append(ioexn).toString(), ioexn);
    } catch (MappingException mapexn) {
      m_logger.error(new StringBuffer().append(WRITING_ERROR_PREFIX).append(mapexn).toString(), mapexn);
    } catch (MarshalException mexn) {
      m_logger.error(new StringBuffer().append(WRITING_ERROR_PREFIX).append(mexn).toString(), mexn);
    } catch (ValidationException vexn) {
      m_logger.error(new StringBuffer().append(WRITING_ERROR_PREFIX).append(vexn).toString(), vexn);
    }
    
    return succeeded;
  }


  
  /**
   * Serializes an object to XML as String result
   * 
   * @param src object to serialize
   * 
   * @return XML if successful, null if serialization failed
   */
  public String toXml(Object src)
  {
    StringWriter out = new StringWriter();

    boolean ok = toXml(out, src);
    if (!ok) {
      return null;
    }
    String retval = out.toString();
    return retval;
  }



  /**
   * Deserializes object from XML string
   * 
   * @param cls class to which resulting Object must have compatible type
   * @param xmlText textual XML representation of Object
   * @return Object of compatible type, or null if deserializing failed
   */
  public Object fromXml(Class cls, String xmlText)
  {
    // Test for null or empty input argument
    if (xmlText == null || xmlText.length() == 0) {
      // Null or empty input returns null without logging, the same result as a failed unmarshal.
      return null;
    }
    
    // Determine class to unmarshal into, checking the format version
    Class unmarshallingClass = getUnmarshallingClass(cls, xmlText);
    // Legacy delegators are replaced by their target object
    Object unmarshalledObj = unmarshal(unmarshallingClass, xmlText);
    Object retval;

    if (unmarshalledObj instanceof LegacyDelegator) {
      LegacyDelegator delegator = (LegacyDelegator) unmarshalledObj;
      retval = delegator.getLegacyTarget();
    } else {
      retval = unmarshalledObj;
    }

    return retval;
  }



 /**
  * Deserializes object from XML string
  * 
  * @param cls class of resulting serialized object
  * @param xmlText textual XML representation of Object
  * @return Object, or null if deserializing failed
  */
  private Object unmarshal(Class cls, String xmlText)
  {
    StringReader in = new StringReader(xmlText);
    Object obj = null;

    try {
      Unmarshaller unmarshaller = new Unmarshaller(cls);

      if (m_mapping != null) {
        unmarshaller.setMapping(m_mapping);
      }
      // Any MappingException, MarshalException or ValidationException is logged and also printed
      // to stdout, and obj stays null.
      obj = unmarshaller.unmarshal(in);
    } catch (MappingException mapexn) {
      m_logger.error(new StringBuffer().append(READING_ERROR_PREFIX).append(mapexn).toString(), mapexn);
      System.out.println(mapexn);
    } catch (MarshalException mexn) {
      m_logger.error(new StringBuffer().append(READING_ERROR_PREFIX).append(mexn).toString(), mexn);
      System.out.println(mexn);
    } catch (ValidationException vexn) {
      m_logger.error(new StringBuffer().append(READING_ERROR_PREFIX).append(vexn).toString(), vexn);
      System.out.println(vexn);
    }

    return obj;
  }


  /**
   * Determines Class into which to unmarshall given type and XML
   * Logs if the format version is missing or differs
   * 
   * @param cls class of object as specified by caller
   * @param xmlText the XML to test for appfmt attribute
   * @return Class with which to unmarshall XML to compatible Object
   */
  private Class getUnmarshallingClass(Class cls, String xmlText)
  {
    Class retval = cls;
    String fmtVer = getFormatVersion(xmlText);
    // A missing version is logged as an error, but unmarshalling still goes ahead.
    if (fmtVer == null || fmtVer.length() == 0) {
      m_logger.error(new StringBuffer().append("Received serialized object with no specified format version, probably from an older version of ")
                                       .append(RemoteServicesProperties.instance().getApplicationDisplayName())
                                       .toString());
    } else if (!(s_appFmtVer.equals(fmtVer))) {
      // The versions are compared as exact strings, so "1.0" and "1.00" count as different.
      m_logger.warn(new StringBuffer().append("Received serialized object with differing fmtver: ")
                                      .append(fmtVer).toString());
    }

    return retval;
  }

  /**
   * Obtains application format version string from XML document
   * 
   * @param xmlText Raw XML of document to be parsed for app format version ID
   * @return value of appfmt attribute, or "" if not present
   */
  private String getFormatVersion(String xmlText) 
  {
    // Fast pattern match with fallback to SAX parse which may be slower
    FormatVersionScanner scanner = new FormatVersionScanner(xmlText);

    // Tries the regex first and falls back to the SAX parse; returns "" if neither finds appfmt.
    String retval = scanner.getFormatVersion();

    return retval;
  }
  

  /**
   * Determines value of marshall as document
   * 
   * @return true iff Marshall object should be configured to output a root element in output
   */
  public boolean getMarshallAsDocument()
  {
    return m_marshallAsDocument;
  }


  /**
   * Establishes whether marshall as document should occur
   * 
   * @param marshallAsDocument true iff Marshall object should be configured to output a root element in output
   */
  public void setMarshallAsDocument(boolean marshallAsDocument)
  {
    m_marshallAsDocument = marshallAsDocument;
  }
 }
