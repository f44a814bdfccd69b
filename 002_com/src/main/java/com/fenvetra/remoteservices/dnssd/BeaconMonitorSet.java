package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;
import com.fenvetra.remoteservices.util.HtmlHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 *
 * Holds a set of beacon monitors. The beacons these monitors take
 * care of let us know about other remote services on the network.
 * This class allows us to manipulate the list of active beacons. 
 * For example, it can report which beacons have changed since the
 * last update.
 *
 */
public class BeaconMonitorSet 
   {
   private BeaconMonitorFactory m_beaconMonitorFactory ;
   private ServiceDirectory m_svcdir ;
   private HashSet<DiscoveredService> m_beaconSet = new HashSet<DiscoveredService>() ;
   private HashMap<DiscoveredService, BeaconMonitor> m_beaconToMonitorMap 
         = new HashMap<DiscoveredService, BeaconMonitor>() ;
   // Used to make accessing our set of monitors cheaper by URL form.
   // NOTE: The URL strings are down-cased to make indexing insensitive to the case of the host names.
   private HashMap<String, DiscoveredService> m_urlIndex = new HashMap<String, DiscoveredService>() ;
   private RemoteServicesClient m_client ;
   private final Object m_setBeaconsLock = new Object() ;
   
   public BeaconMonitorSet(ServiceDirectory svcdir, RemoteServicesClient client)
      {
      this(BeaconMonitor.getFactory(), svcdir, client) ;
      }
   
   public BeaconMonitorSet(BeaconMonitorFactory factory, ServiceDirectory svcdir, RemoteServicesClient client)
      {
      m_beaconMonitorFactory = factory ;
      m_svcdir = svcdir ;
      setClient(client) ;
      }
   
   /**
    * A null client is replaced by a default one, so m_client is never null afterwards.
    */
   private void setClient(RemoteServicesClient client)
      {
      m_client = client ;
      if (m_client==null)
         m_client = RemoteServicesClientFactory.createClient() ;
      }
   
   /**
    * The lookup is case-insensitive because keys are stored lower-cased. Returns null for an
    * unknown URL.
    */
   public BeaconMonitor getMonitor(String url)
      {
      String key = url.toLowerCase() ;
      BeaconMonitor monitor ;
      synchronized(this)
         {
         DiscoveredService svc = m_urlIndex.get(key) ;
         monitor = m_beaconToMonitorMap.get(svc) ;
         }
      return monitor ;
      }
   
   /**
    * This iterates a snapshot of the monitors taken under the lock.
    */
   public Iterator<BeaconMonitor> iterator()
      {
      Iterator<BeaconMonitor> iterator ;
      synchronized(this)
         {
         iterator = new ArrayList<BeaconMonitor>(m_beaconToMonitorMap.values()).iterator() ;
         }
      return iterator ;
      }
   
   // Throws away the existing beacons and sets the
   // new list to the argument given. This function finds
   // which beacons have changed so it can report this to 
   // its caller.
   public ServiceChangeSet setBeacons(String specs)
      {
      HashSet<DiscoveredService> newBeaconSet = createContactListFromSpecs(specs) ;
      HashSet<DiscoveredService> newBeacons, oldBeacons ;
      // The changes are computed and applied while holding a lock that serializes setBeacons, so a
      // concurrent setBeacons cannot act on a stale m_beaconSet. Monitors are built and cancelled
      // outside the set lock.
      synchronized(m_setBeaconsLock)
         {
         synchronized(this)
            {
            newBeacons = getNewElements(m_beaconSet, newBeaconSet) ;
            oldBeacons = getOldElements(m_beaconSet, newBeaconSet) ;
            }
         removeOldBeacons(oldBeacons) ;
         addNewBeacons(newBeacons) ;
         }
      ServiceChangeSet changes = new ServiceChangeSet(newBeacons, oldBeacons) ;
      return changes ;
      }
   
   public int size()
      {
      int size ;
      synchronized(this)
         {
         size = m_beaconSet.size() ;
         }
      return size ;
      }
   
   private void removeOldBeacons(HashSet<DiscoveredService> oldBeacons)
      {
      if (oldBeacons==null)
         return ;
      for (Iterator<DiscoveredService> it = oldBeacons.iterator() ; 
           it.hasNext() ; )
         {
         DiscoveredService svc = it.next() ;
         if (svc==null)
            continue ;
         removeBeacon(svc) ;
         }
      }
   
   /**
    * The monitor is cancelled outside the lock because cancel takes the monitor's own lock and
    * updates the directory.
    */
   public void removeBeacon(DiscoveredService svc)
      {
      BeaconMonitor monitor ;
      synchronized(this)
         {
         m_beaconSet.remove(svc) ;
         monitor = m_beaconToMonitorMap.get(svc) ;
         m_beaconToMonitorMap.remove(svc) ;
         String key = svc.getUrl().toLowerCase() ;
         m_urlIndex.remove(key) ;
         }
      if (monitor==null)
         return ;
      monitor.cancel() ;
      }
   
   private void addNewBeacons(HashSet<DiscoveredService> newBeacons)
      {
      if (newBeacons==null)
         return ;
      int i = 0 ;
      for (Iterator<DiscoveredService> it = newBeacons.iterator() ; 
           it.hasNext() ; 
           ++i)
         {
         DiscoveredService svc = it.next() ;
         if (svc==null)
            continue ; // should never see ... !
         // New beacons are staggered by 100 ms each: 0, 100, 200 and so on. addBeacon does not yet
         // use this delay.
         long initDelay = 100 * i ;
         addBeacon(svc, initDelay) ;
         }
      }
   
   public BeaconMonitor addBeacon(String spec)
      {
      DiscoveredService svc = createServiceFromSpec(spec) ;
      return addBeacon(svc) ;
      }
   
   public BeaconMonitor addBeacon(DiscoveredService svc)
      {
      return addBeacon(svc, 0) ;
      }
   
   public BeaconMonitor addBeacon(DiscoveredService svc, long initDelay)
      {
      // The monitor is built before the lock is taken, since the plain monitor polls the network
      // in its constructor.
      BeaconMonitor monitor = m_beaconMonitorFactory.constructBeaconMonitor(svc, m_svcdir) ;
      synchronized(this)
         {
         // Adding a beacon that is already present replaces its map entry, and the previous
         // monitor is not cancelled.
         m_beaconToMonitorMap.put(svc, monitor) ;
         m_beaconSet.add(svc) ;
         String key = svc.getUrl().toLowerCase() ;
         m_urlIndex.put(key, svc) ;
         }
      return monitor ;
      }
   
   private HashSet<DiscoveredService> createContactListFromSpecs(String specsText)
      {
      HashSet<DiscoveredService> retval = new HashSet<DiscoveredService>() ;
      String[] specs = specsText.split(",") ;
      for (int i=0 ; i<specs.length ; ++i)
         {
         String spec = specs[i] ;
         DiscoveredService svc = createServiceFromSpec(spec) ;
         if (svc!=null)
            retval.add(svc) ;
         }
      return retval ;
      }
   
   /**
    * Accepts a full URL, "host" or "host:port". A port that is not a number falls back to the
    * host's default URL. Returns null for null, blank or unusable input.
    */
   public DiscoveredService createServiceFromSpec(String spec)
      {
      if (spec==null)
         return null ;
      spec = spec.trim() ;
      if (spec.length()==0)
         return null ;
      URL url = HtmlHelper.checkUrlFormat(spec) ;
      if (null==url)
         {
         // lastIndexOf is used so that only the text after the final colon is taken as the port.
         int colonIdx = spec.lastIndexOf(':') ;
         String urlText ;
         if (colonIdx<0)
            urlText = RemoteServicesProperties.instance().defaultUrlFor(spec) ;
         else
            {
            String hostname = spec.substring(0, colonIdx) ;
            String portText = spec.substring(colonIdx + 1) ;
            // try to parse the portText as a port number.
            try
               {
               int port = Integer.parseInt(portText) ;
               urlText = RemoteServicesProperties.instance().defaultUrlFor(hostname, port) ;
               }
            catch (NumberFormatException exn)
               {
               urlText = RemoteServicesProperties.instance().defaultUrlFor(hostname) ;
               }
            }
         url = HtmlHelper.checkUrlFormat(urlText) ;   
         }
      if (url==null)
         return null ;
      // try to get the service at this location.
      // if we cannot, construct a service pointing to that location.
      DiscoveredServiceResult dsr = m_client.getDiscoveredServiceOfServer(url.toExternalForm()) ;
      DiscoveredService svc ;
      if (dsr.isSuccess())
         svc = dsr.getDiscoveredService() ;
      else
         {
         svc = new DiscoveredService() ;
         svc.setDomain("local.") ;
         svc.setResolvedInetInfo(url.getHost()) ;
         svc.setServiceName(ServiceDirectoryBase.getLocalHostname(svc.getHostname())) ;
         // url.getPort() is -1 when the URL names no port.
         svc.setPort(url.getPort()) ;
         svc.setRegtype(RemoteServicesProperties.instance().getServiceRegtype()) ;
         svc.setUrl(url.toExternalForm()) ;
         }
      return svc ;
      }
   
   private static HashSet<DiscoveredService> getNewElements(HashSet<DiscoveredService> original, HashSet<DiscoveredService> updated)
      {
      HashSet<DiscoveredService> addedToA = (HashSet<DiscoveredService>) updated.clone() ;
      addedToA.removeAll(original) ; 
      return addedToA ;
      }
   
   /**
    * Using an example of: original={a, b}, updated={a, c}.
    * Result = [b]
    */
   private static HashSet<DiscoveredService> getOldElements(HashSet<DiscoveredService> original, HashSet<DiscoveredService> updated)
      {
      HashSet<DiscoveredService> removedFromA = (HashSet<DiscoveredService>) original.clone() ;
      removedFromA.removeAll(updated) ;
      return removedFromA ;
      }
   
   }
