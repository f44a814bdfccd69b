/*
 * Mirrors the service list published by one beacon into a ServiceDirectory. The constructor polls
 * once right away. Each later call to updateServices fetches the beacon's list through a
 * RemoteServicesClient and diffs it against the previous snapshot. It calls removeStatic for
 * services that vanished and addStatic for new ones, then keeps the fresh list as the snapshot.
 * cancel withdraws everything in the snapshot and sets a flag that later polls check under the
 * same object lock. Equality, hashing and ordering depend on the beacon alone, so two monitors of
 * one beacon count as the same.
 */
package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;

import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Reads the services advertised by a beacon server and mirrors them
 * into a service directory: services that appear are added to it,
 * services that disappear are removed from it.
 *
 */
public class BeaconMonitor implements Comparable 
   {
   private Logger m_logger = LoggerFactory.getLogger(getClass()) ;
   protected DiscoveredService m_beacon ;
   private ServiceDirectory m_svcdir ;
   /**
    * Services this monitor last put into the directory; updateServices and cancel read and replace
    * it only while holding this object's lock.
    */
   private HashSet<DiscoveredService> m_services = new HashSet<DiscoveredService>() ;
   private RemoteServicesClient m_client ;
   private boolean m_cancelled = false ;
   /**
    * Default factory, which builds plain monitors through BeaconMonitorBaseFactory;
    * PolledBeaconMonitor supplies factories that add a timer.
    */
   private static BeaconMonitorFactory s_factory = new BeaconMonitorBaseFactory() ;
  
   public BeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir)
      {
      m_beacon = beacon ;
      m_svcdir = svcdir ; 
      // With a null beacon or directory the monitor creates no client and does not poll.
      if (m_beacon == null || m_svcdir==null)
         {
         m_logger.error("Constructor got null beacon or service directory.") ;
         return ;
         }
      ClassLoader classLoader = this.getClass().getClassLoader() ;
      m_client = RemoteServicesClientFactory.createClient(classLoader, null) ;
      // The first poll happens here, so building a monitor makes a network request on the calling
      // thread.
      updateServices() ;
      }
   
   public static BeaconMonitorFactory getFactory()
      {
      return s_factory ;
      }
   
   public void updateServices() 
      {
      m_logger.debug(new StringBuffer("Getting services from ")
         .append(m_beacon.getUrl())
         .toString()) ;
      // The remote fetch runs before the lock is taken, so a slow beacon does not hold up cancel
      // or isCancelled.
      DiscoveredServiceListResult dslr 
            = m_client.getDiscoveredServices(m_beacon.getUrl()) ;
      if (dslr.isFailed())
         {
         m_logger.error(new StringBuffer("Error retrieving discovered services from ")
               .append(m_beacon.getUrl())
               .toString()) ;
         return ;
         }
      DiscoveredService[] svcs = dslr.getDiscoveredService() ;
      HashSet<DiscoveredService> newSvcSet = createSet(svcs) ;
      synchronized (this)
         {
         // Checked under the lock, so a poll that finishes fetching after cancel adds nothing back
         // to the directory.
         if (m_cancelled)
            return ;
         // remove the old m_services that are no longer present.
         HashSet<DiscoveredService> closedServices = getOldElements(m_services, newSvcSet) ;
         removeClosedServices(closedServices) ;
         // new m_services are those found now but not in m_services
         HashSet<DiscoveredService> newServices = getNewElements(m_services, newSvcSet) ;
         addNewServices(newServices) ;
         // The new set replaces the snapshot whole, so a service listed twice counts once and the
         // next diff starts from exactly what the beacon last reported.
         m_services = newSvcSet ;
         }
      }
   
   private void addNewServices(HashSet<DiscoveredService> newServices)
      {
      if (newServices == null || newServices.size() == 0)
         return ;
      m_logger.debug(new StringBuffer("Adding ")
         .append(newServices.size())
         .append(" service(s).")
         .toString()) ;
      for (Iterator it = newServices.iterator() ; it.hasNext() ; )
         {
         DiscoveredService svc = (DiscoveredService) it.next() ;
         m_svcdir.addStatic(svc) ;
         }
      }

   private static HashSet<DiscoveredService> createSet(DiscoveredService[] svcs)
      {
      HashSet<DiscoveredService> set = new HashSet<DiscoveredService>() ;
      for (int i=0 ; i<svcs.length ; ++i)
         set.add(svcs[i]) ;
      return set ;
      }

   /**
    * Elements of updated that are missing from original: original={a, b} and updated={a, c} give
    * [c]. It clones first, so neither argument changes.
    */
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
   
   private void removeClosedServices(HashSet<DiscoveredService> closedServices)
      {
      if (closedServices == null || closedServices.size() == 0)
         return ;
      m_logger.debug(new StringBuffer("Removing ")
                        .append(closedServices.size())
                        .append(" service(s).")
                        .toString());
      for (Iterator it = closedServices.iterator() ; it.hasNext() ; )
         {
         DiscoveredService svc = (DiscoveredService) it.next() ;
         m_svcdir.removeStatic(svc) ;
         }
      }
   
   /**
    * Removes every service this monitor added and marks it cancelled; a poll started earlier waits
    * for the lock and then finds the monitor cancelled and changes nothing.
    */
   public void cancel()
      {
      synchronized (this)
         {
         removeClosedServices(m_services) ;
         m_services.clear() ;
         m_cancelled = true ;
         }
      }
   
   public boolean isCancelled()
      {
      synchronized (this)
         {
         return m_cancelled ;
         }
      }
   
   // The "identity" of a BeaconMonitor is really just the beacon it is polling.
   public boolean equals(Object obj)
      {
      if (!(obj instanceof BeaconMonitor))
         return false ;
      BeaconMonitor that = (BeaconMonitor)obj ;
      return (null==this.m_beacon) ? (null==that.m_beacon) : this.m_beacon.equals(that.m_beacon) ;
      }
   
   public int hashCode()
      {
      // A null beacon hashes to 1, which matches equals treating two null beacons as equal.
      int hc = (null==m_beacon) ? 1 : this.m_beacon.hashCode() ;
      return hc ;
      }
   
   // Lexigraphic comparison
   public int compareTo(Object obj)
      {
      // This monitor sorts after any object that is not a monitor, and a monitor with a null
      // beacon sorts after one that has a beacon.
      if (!(obj instanceof BeaconMonitor))
         return 1 ;
      BeaconMonitor that = (BeaconMonitor)obj ;
      if (null==this.m_beacon)
         return (null==that.m_beacon) ? 0 : 1 ;
      return this.m_beacon.compareTo(that.m_beacon) ; 
      }
   
   public DiscoveredService getBeacon()
      {
      return m_beacon ;
      }
   
   }
