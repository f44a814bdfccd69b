/*
 * Gives typed access to application settings read from the package.props resource. The constructor
 * loads them once into a Properties table, which is shared through the lazily created singleton
 * from instance(). Most getters return the raw property, or null when it is absent. A few derive
 * values: the complete version joins the app version with a build number read once from
 * build.properties, the default port is parsed and cached with a fallback, and the default URLs
 * are built from host, port, webapp and servlet properties.
 */
package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServicesProperties
{
  private static final String RESOURCE_NAME = "package.props";
  
  private Logger m_logger = LoggerFactory.getLogger(this.getClass());

  private Properties m_props = new Properties();
  
  /**
   * -1 marks the port as not yet computed; getDefaultServicePort fills it on the first call.
   */
  private int m_defaultServicePort = -1;
  
  public RemoteServicesProperties()
  {
    // A relative resource name is resolved against this class's package; if the resource is
    // missing, the table stays empty and most getters then return null.
    InputStream in = this.getClass().getResourceAsStream(RESOURCE_NAME);
    if (in==null)
    {
      m_logger.error("Could not locate resource "+RESOURCE_NAME);
      return;
    }
    try
    {
      m_props.load(in);      
    }
    catch (IOException ioexn)
    {
      m_logger.error("Error loading "+RESOURCE_NAME, ioexn);
      
      ioexn.printStackTrace();
    }
  }
  
  private static RemoteServicesProperties s_instance;
  public static synchronized RemoteServicesProperties instance()
  {
    if (s_instance==null)
    {
      s_instance = new RemoteServicesProperties();
    }
    return s_instance;
  }  
  
  public Properties get()
  {
    return m_props;
  }
  
  public boolean containsKey(String key)
  {
    return m_props.containsKey(key);
  }
  
  public String get(String key)
  {
    return m_props.getProperty(key);
  }
  
  public String get(String key, String defaultValue)
  {
    // Tests whether the key is present rather than whether the value is null, so a key present
    // with an empty value returns the empty string, not the default.
    String val = m_props.containsKey(key) ? get(key) : defaultValue;
    return val;
  }
  
  
  public String getAppVersion()
  {
    return get("app.version");
  }
  public String getAppFormatId()
  {
    return get("app.formatid");
  }
  
  /**
   * Shared by all instances and guarded by s_buildNumberLock; null means the file has not been
   * read yet.
   */
  private static String s_buildNumber = null;
  private static Object s_buildNumberLock = new Object();

  /**
   * This composes the complete version from Build Information
   * and software version
   */
  public String getAppVersionComplete()
  {
    
    String appVersion = getAppVersion();
    String appVersionComplete = appVersion+".";
    

    String buildNumber = "";
    synchronized(s_buildNumberLock)
    {
      if (s_buildNumber == null)
      {
        Properties buildprops = new Properties();
        Class cls = this.getClass();
        InputStream in = cls.getResourceAsStream("build.properties");
        try
        {
          if (in == null)
          {
            m_logger.error("Error in getAppVersionComplete: build.properties not found");
            // Caching the empty string stops later calls from looking for the missing file again.
            s_buildNumber = "";
          }
          else
          {
            buildprops.load(in);
            s_buildNumber = buildprops.getProperty("build.number");
          }
        }
        catch (IOException exn)
        {
          // After a read error s_buildNumber stays null, so the next call tries to load the file
          // again.
          m_logger.error("Error loading build.properties: " + exn, exn);
        }
      }
      buildNumber = s_buildNumber;
    }
    
    // For example, app.version "2.0" with build.number "17" gives "2.0.17", while a missing or
    // empty build number gives "2.0.?".
    if (buildNumber==null || "".equals(buildNumber))
      buildNumber = "?";
    appVersionComplete += buildNumber;

    return appVersionComplete;
  }

  public String getLinkPattern()
  {
    return get("linkname.pattern");
  }
  
  
  public String getServiceRegtype()
  {
    return get("service.regtype");
  }
  
  public String getBeaconServiceRegtype()
  {
    return get("beaconservice.regtype");
  }
  
  public int getDefaultServicePort()
  {
    if (m_defaultServicePort<0)
    {
      String port_key = "service.port.default";
      String portText = get("service.port.default");
      try
      {
        // Integer.parseInt also throws NumberFormatException when the property is missing, so both
        // an absent and a malformed value fall back to 3737, which is then cached like a parsed
        // port.
        int port = Integer.parseInt(portText);
        m_defaultServicePort = port;
      }
      catch (NumberFormatException nfexn)
      {
        final int codeDefault = 3737;
        m_logger.error(new StringBuffer()
                   .append("Error parsing ")
                   .append(port_key)
                   .append(" property value \"")
                   .append(portText)
                   .append("\", using code default of ")
                   .append(codeDefault)
                   .toString(),
                   nfexn);
        m_defaultServicePort = codeDefault;
      }
    }
    return m_defaultServicePort;
  }
  public String getDefaultWebapp()
  {
    return get("service.webapp.default");
  }
  
  public String getDefaultServlet()
  {
    return get("service.servlet.default");
  }
  
  
  
  public String defaultUrlFor(String hostname)
  {
    return new StringBuffer().append("http://")
                   .append(hostname)
                   .append(":")
                   .append(this.getDefaultServicePort())
                   .append("/")
                   .append(this.getDefaultWebapp())
                   .append("/")
                   .append(this.getDefaultServlet())
                   .toString();
  }
  
  public String defaultUrlFor(String hostname, int port)
  {
    // Ports outside 0 to 65535, such as -1 or 70000, are replaced by the default service port; 0
    // is kept.
    if (port<0 || port>65535)
      port = this.getDefaultServicePort();
    return new StringBuffer().append("http://")
                   .append(hostname)
                   .append(":")
                   .append(port)
                   .append("/")
                   .append(this.getDefaultWebapp())
                   .append("/")
                   .append(this.getDefaultServlet())
                   .toString();
  }


  public String getApplicationDisplayName()
  {
    return get("app.displayname");
  }
  public String getApplicationLongDisplayName()
  {
    return get("app.longdisplayname");
  }

  public String getServiceConfigExtension()
  {
    return get("service.config.extension");
  }


  public String getDefaultKernelCommand()
  {
    OperatingSystemConfiguration osconfig = OperatingSystemConfiguration.instance();
    // The key is chosen by OperatingSystemConfiguration's checks, Windows first and then Mac; any
    // other system reads the Unix key.
    if (osconfig.isWindows())
    {
      return get("kernelcommand.default.Windows");
    }
    else if (osconfig.isMac())
    {
      return get("kernelcommand.default.MacOSX");
    }
    else
    {
      // treat all Linux/Unix variants as default
      return get("kernelcommand.default.Unix");
    }
  }
  
  
  public String getUrlTxtKey()
  {
    return get("url.txtkey");
  }
  
  public String getRemoteHostsFile()
  {
    return get("beacons.remotehostsfile");
  }
  
  public String getServerConfigFile()
  {
    return get("server.configfile");
  }

  public String getAuditLogAppender()
  {
    return get("auditlog.appender");
  }

  public String getServerUnrestrictedSuffix()
  {
    return get("service.servlet.unrestrictedsuffix");
  }
  
  public String getProtectedResourceSuffix()
  {
    return get("service.servlet.restrictedsuffix");
  }
  
  public String getWebUITabSelectionCookieName()
  {
    return get("webui.cookie.tabselection");
  }
  
  public String getWebUIContentSelectionCookieName()
  {
    return get("webui.cookie.contentselection");
  }
  
  
  
}
