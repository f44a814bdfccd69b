/*
 * Describes one advertised network service: its domain, registration type, name, port, resolved
 * host and address, and a set of TXT properties in which one configured key holds the service's
 * URL. Host and IP queries prefer what can be read from that URL and fall back to the resolved
 * values. The URL's host and its looked-up address are cached until setUrl or setTxtProperties
 * clears them. Equality covers address, port, name, TXT properties, domain and type, while hashing
 * uses only address and port, so equal services hash alike. Static accessors hand out shared
 * comparator instances.
 */
package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.RemoteServicesProperties;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.Properties;

public class DiscoveredService implements Comparable 
   {
   
   private static RemoteServicesProperties s_constants ;
   private static String s_urlKey = null ;
   private static Object s_constantsLock = new Object() ;
   
   /**
    * Lazily loads the shared properties and the TXT key that names the URL, under one lock so that
    * concurrent first calls agree. getUrl relies on this call having set s_constants before it
    * uses it.
    */
   protected static String obtainUrlKey()
      {
      synchronized(s_constantsLock)
         {
         if(s_constants == null)
            s_constants = RemoteServicesProperties.instance();
         if(s_urlKey == null)
            s_urlKey = s_constants.getUrlTxtKey() ;
         return s_urlKey;
         }
      }
   
   protected String m_domain = "" ; // the mDNSResponder domain where this service is registered.
   protected String m_regtype = "" ; // ex: "_ws_worker._http" is a web service worker.
   protected String m_serviceName = "" ; // name of the service (ex: "Office Laptop"), not a host name, not an address name.
   protected String m_resolvedHostname = "" ;
   protected String m_resolvedIpAddress = "" ;
   protected int m_port ; // port number.
   protected Properties m_txtProperties = new Properties() ;
   protected InetAddress m_inetAddr ;
   /**
    * Caches filled lazily by getHostnameFromUrl and getIpAddressFromUrl; null means not yet
    * computed or failed, so a failed parse or lookup is tried again on the next call.
    */
   protected String m_hostnameFromUrl = null ;
   protected String m_ipAddressFromUrl = null ;

   public String getDomain()
      {
      return m_domain;
      }

   public void setDomain(String domain)
      {
      if (domain==null)
         domain = "" ;
      m_domain = domain;
      }


   public String getResolvedHostname()
      {
      return m_resolvedHostname;
      }
   
   public void setResolvedHostname(String resolvedHostname)
      {
      m_resolvedHostname = resolvedHostname ;
      }
   
   /**
    * The address lookup can block on DNS. An unknown host leaves the IP as an empty string, while
    * the hostname is still stored.
    */
   public void setResolvedInetInfo(String hostname)
      {
      setResolvedHostname(hostname) ;
      String hostAddress = "" ;
      try
         {
         InetAddress addr = InetAddress.getByName(hostname) ;
         hostAddress = addr.getHostAddress() ;
         }
      catch (UnknownHostException exn)
         {
         }
      setResolvedIpAddress(hostAddress) ;
      }
   
   /**
    * A null address changes nothing. The IP is set before the name, which comes from
    * getCanonicalHostName and may need a reverse lookup.
    */
   public void setResolvedInetInfo(InetAddress addr)
      {
      if (addr==null)
         return ;
      setResolvedIpAddress(addr.getHostAddress()) ;
      setResolvedHostname(addr.getCanonicalHostName()) ;
      }
   
   public String getResolvedIpAddress()
      {
      return m_resolvedIpAddress;
      }
   
   public void setResolvedIpAddress(String resolvedIpAddress)
      {
      m_resolvedIpAddress = resolvedIpAddress;
      }   
   
   public String getHostnameFromUrl()
      {
      if (m_hostnameFromUrl==null)
         {
         String urlText = getUrl() ;
         try
            {
            URL url = new URL(urlText) ;
            m_hostnameFromUrl = url.getHost() ;
            }
         catch (MalformedURLException exn)
            {
            // leave m_hostnameFromUrl null when we can't grab the hostname from the url.
            }
         }
      return m_hostnameFromUrl ;
      }
   
   public static String getHostnameFromUrl(String urlText, String defaultValue)
      {
      String hostname = defaultValue ;
      try
         {
         URL url = new URL(urlText) ;
         hostname = url.getHost() ;
         }
      catch (MalformedURLException exn)
         {
         // fall back to the default value when we can't grab the hostname from the url.
         }
      return hostname ;
      }
   
   public String getHostname()
      {
      // prefer the url's hostname because it should be the most accurate.
      String hostname = getHostnameFromUrl() ;
      if (hostname==null || hostname.length()==0)
         hostname = getResolvedHostname() ;
      return hostname ;
      }
   
   public String getIpAddress()
      {
      // prefer the ip address found in the url because this should be the most useful.
      String ipaddress = getIpAddressFromUrl() ;
      if (ipaddress==null || ipaddress.length()==0)
         ipaddress = getResolvedIpAddress() ;
      return ipaddress ;
      }
   
   public String getIpAddressFromUrl()
      {
      String hostnameFromUrl = getHostnameFromUrl() ;
      // An empty or missing URL host skips the lookup and leaves the cache null, so getIpAddress
      // falls back on the resolved IP.
      boolean hostnameFromUrlIsUseful = (null != hostnameFromUrl) && (hostnameFromUrl.length() > 0) ;
      if (m_ipAddressFromUrl==null && hostnameFromUrlIsUseful)
         {
         try
            {
            // A hostname written as a literal address comes back as that address without a network
            // query; otherwise this is a DNS lookup.
            InetAddress addr = InetAddress.getByName(hostnameFromUrl) ;
            m_ipAddressFromUrl = addr.getHostAddress() ;
            }
         catch (UnknownHostException exn)
            {
            // leave m_ipAddressFromUrl null when we can't grab the ip address here.
            }         
         }
      return m_ipAddressFromUrl ;
      }
   
   public int getPort()
      {
      return m_port;
      }
   
   public void setPort(int port)
      {
      m_port = port ;
      }
   
   /**
    * The port comes from m_port, not from the URL: host alpha taken from the URL with port 8080
    * gives "alpha:8080".
    */
   public String getHostPortForm()
      {
      return new StringBuffer()
         .append(getHostname())
         .append(":")
         .append(getPort())
         .toString() ;
      }
   
   public String getRegtype()
      {
      return m_regtype;
      }
   
   public void setRegtype(String regtype)
      {
      if (regtype==null)
         regtype = "" ;
      m_regtype = regtype ;
      }

   public String getServiceName()
      {
      return m_serviceName;
      }
   
   public void setServiceName(String serviceName)
      {
      if (serviceName==null)
         serviceName = "" ;
      m_serviceName = serviceName;
      }
   
   public Properties getTxtProperties()
      {
      return m_txtProperties;
      }
   
   /**
    * The object is stored as given, and the URL caches are reset because the URL lives in these
    * properties.
    */
   public void setTxtProperties(Properties txtProperties)
      {
      m_txtProperties = txtProperties ;
      clearCaches() ;
      }
   
   protected void clearCaches()
      {
      m_hostnameFromUrl = null ;
      m_ipAddressFromUrl = null ;
      }
   
   public String getUrl()
      {
      String txtKey = obtainUrlKey() ;
      String url = m_txtProperties.getProperty(txtKey) ;
      // s_constants is non-null here because obtainUrlKey has just set it. With no URL entry, a
      // default is built from the resolved hostname and port on every call.
      if (url==null)
         url = s_constants.defaultUrlFor(this.getResolvedHostname(), this.getPort()) ;
      return url ;
      }
   
   public void setUrl(String url)
      {
      if (url==null)
         url = "" ;
      // A null URL is stored as an empty string, so afterwards hasUrl reports true and getUrl
      // returns that empty string instead of the default.
      String txtKey = obtainUrlKey() ;
      m_txtProperties.setProperty(txtKey, url) ;
      clearCaches() ;
      }
   
   public boolean hasUrl()
      {
      // Only the presence of the key is checked, so a URL derived by getUrl's fallback does not
      // count.
      String txtKey = obtainUrlKey() ;
      boolean hasUrl = m_txtProperties.containsKey(txtKey) ;
      return hasUrl ;
      }
   
   /**
    * Building the text calls getIpAddress, so printing a service can trigger a DNS lookup.
    */
   public String toString()
      {
      StringBuffer buff = new StringBuffer(64) ;
      buff.append("DiscoveredService[").append(getHostPortForm()).append("]") ;
      buff.append("{") ;
      appendQuoted(buff, "url", getUrl()) ;
      buff.append(",") ;
      appendQuoted(buff, "domain", m_domain) ;
      buff.append(",") ;
      appendQuoted(buff, "type", m_regtype) ;
      buff.append(",") ;
      appendQuoted(buff, "name", m_serviceName) ;
      buff.append(",") ;
      appendQuoted(buff, "host", this.getHostname()) ;
      buff.append(",") ;
      appendQuoted(buff, "ip", this.getIpAddress()) ;
      buff.append(",") ;
      appendQuoted(buff, "port", String.valueOf(m_port)) ;
      buff.append(",") ;
      appendQuoted(buff, "reshost", this.getResolvedHostname()) ;
      buff.append(",") ;
      appendQuoted(buff, "resip", this.getResolvedIpAddress()) ;
      buff.append("}") ;
      String retval = buff.toString() ;
      return retval ;
      }

   private static StringBuffer quote(StringBuffer buff, String text)
      {
      // A null value prints as a bare null, so it can be told apart from an empty value, which
      // prints as a pair of quotes.
      if (text==null)
         buff.append("null") ;
      else
         buff.append('"').append(text).append('"') ;
      return buff ;
      }
   
   private static StringBuffer appendQuoted(StringBuffer buff, String name, String value)
      {
      buff.append(name).append("=") ;
      quote(buff, value) ;
      return buff ;
      }
   
   public boolean equals(Object obj)
      {
      if (this==obj)
         return true ;
      if (!(obj instanceof DiscoveredService))
         return false ;
      DiscoveredService that = (DiscoveredService)obj ;
      // Each field pair counts as matching when both sides are null or when this side's value
      // equals the other's.
      boolean inetAddrsBothNull = this.m_inetAddr==null && that.m_inetAddr==null ;
      if (!inetAddrsBothNull)
         {
         if (!this.m_inetAddr.equals(that.m_inetAddr))
            return false ;
         }
      if (this.m_port!=that.m_port)
         return false ;
      boolean serviceNamesBothNull = this.m_serviceName==null && that.m_serviceName==null ;
      if (!serviceNamesBothNull)
         {
         if (!this.m_serviceName.equals(that.m_serviceName))
            return false ;
         }
      boolean txtPropertiesBothNull = this.m_txtProperties==null && that.m_txtProperties==null ;
      if (!txtPropertiesBothNull)
         {
         if (!this.m_txtProperties.equals(that.m_txtProperties))
            return false ;
         }
      boolean domainsBothNull = this.m_domain==null && that.m_domain==null ;
      if (!domainsBothNull)
         {
         if (!this.m_domain.equals(that.m_domain))
            return false ;
         }
      boolean regtypesBothNull = this.m_regtype==null && that.m_regtype==null ;
      if (!regtypesBothNull)
         {
         if (!this.m_regtype.equals(that.m_regtype))
            return false ;
         }      
      return true ;
      }
   
   public int hashCode()
      {
      // we use port # and IP Address.
      int ipHc = (null==m_inetAddr) ? 1 : this.m_inetAddr.hashCode() ;
      // Port 0 is mapped to 1 so it does not zero the product: with no address and port 8080 the
      // hash is 1 * 8080 = 8080.
      int portHc = (0==m_port) ? 1 : this.m_port ;
      return ipHc * portHc ;
      }

   // Lexigraphic comparison
   public int compareTo(Object obj)
      {
      if (!(obj instanceof DiscoveredService))
         return -1 ; // makes this service precede any non-DiscoveredService object.
      // Equal services compare as 0 before any string work. Others are ordered by case-insensitive
      // "host:port", so "Alpha:80" comes before "alpha:81".
      if (this.equals(obj))
         return 0 ;
      DiscoveredService that = (DiscoveredService)obj ;
      String thisHostPort = this.getHostPortForm() ;
      String thatHostPort = that.getHostPortForm() ;
      return thisHostPort.compareToIgnoreCase(thatHostPort) ; 
      }
   
   /**
    * Returns one shared instance rather than a new comparator on each call.
    */
   public static Comparator getIpAddressComparator()
      {
      return IpAddressComparator.s_instance ;
      }
   
   public static Comparator getUrlComparator()
      {
      return UrlComparator.s_instance ;
      }
   
   }
