/*
 * Orders DiscoveredService objects by the text of getIpAddress. Any other object counts as an
 * empty address, which sorts before every non-empty one.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.Comparator;

class IpAddressComparator implements Comparator 
   {
   public static IpAddressComparator s_instance = new IpAddressComparator() ;
   
   public int compare(Object o1, Object o2)
      {
      String xIp = getIp(o1) ;
      String yIp = getIp(o2) ;
      return xIp.compareTo(yIp) ;
      }

   private String getIp(Object obj)
      {
      if (!(obj instanceof DiscoveredService))
         return "" ;
      DiscoveredService ds = (DiscoveredService)obj ;
      return ds.getIpAddress() ;
      }

   }
