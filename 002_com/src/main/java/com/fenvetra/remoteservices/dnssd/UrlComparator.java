/*
 * Orders services by their URL strings; an object that is not a DiscoveredService compares as the
 * empty string, so it sorts before any service with a non-empty URL.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.Comparator;

class UrlComparator implements Comparator {
  public static UrlComparator s_instance = new UrlComparator();

  public int compare(Object o1, Object o2) {
    String xUrl = getUrl(o1);
    String yUrl = getUrl(o2);

    return xUrl.compareTo(yUrl);
  }

  private String getUrl(Object obj) {
    if (obj instanceof DiscoveredService == false) return "";

    DiscoveredService ds = (DiscoveredService)obj;

    return ds.getUrl();
  }
}
