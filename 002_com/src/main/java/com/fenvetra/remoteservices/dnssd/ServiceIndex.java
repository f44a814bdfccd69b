/*
 * Maps each key to a set of services, so several services can share one key. put creates the set
 * on first use and remove drops it once it is empty, so any key left in the map holds a non-empty
 * set. getUnique answers only when the match is unambiguous: a lone service under the key or, with
 * a nonzero port, a service on that port. Every method synchronizes on the index, and get hands
 * out the stored set itself.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/** Mapping of key to registered services */
public class ServiceIndex {
  private HashMap m_map;

  /** Constructor */
  public ServiceIndex() {
    m_map = new HashMap();
  }

  /** Get the indexed services by key */
  public synchronized HashSet get(Object key) {
    return (HashSet)m_map.get(key);
  }

  /** Get a single service, if one exists */
  public synchronized DiscoveredService getUnique(Object key) {
    DiscoveredService svc = null;
    HashSet results = get(key);

    if ((results != null) && (results.size() == 1)) {
      svc = (DiscoveredService)results.iterator().next();
    }
    return svc;
  }

  /** Get a single service, if one exists for the given port */
  public synchronized DiscoveredService getUnique(Object key, int port) {
    // Port 0 means no port was given (ServiceDirectoryBase.getPort returns 0 then), so fall back
    // to the single-match rule; e.g. services under "host" on ports 80 and 8080 give null here,
    // while port 8080 returns the second.
    if (port == 0) return getUnique(key);
    HashSet results = get(key);

    if (results == null) return null;

    Iterator it = results.iterator();

    while (it.hasNext()) {
      DiscoveredService svc = (DiscoveredService)it.next();

      // If several services share the port, whichever the set yields first is returned.
      if (svc.getPort() == port) return svc;
    }
    return null;
  }

  /** Add services by key */
  public synchronized boolean put(Object key, DiscoveredService svc) {
    HashSet results = get(key);

    if (results == null) {
      results = new HashSet();
      m_map.put(key, results);
    }
    boolean wasAdded = results.add(svc);

    return wasAdded;
  }

  /** Remove a service */
  public synchronized void remove(Object key, DiscoveredService svc) {
    HashSet results = get(key);

    if (results == null) return;

    results.remove(svc);

    // Dropping the emptied set keeps get returning null for absent keys, which getUnique relies
    // on.
    if (results.size() == 0) m_map.remove(key);
  }

  /** Print the index map */
  public synchronized void print() {
    Iterator it = m_map.entrySet().iterator();
    int i = 0;

    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      Object key = entry.getKey();
      String keyText;

      if (key instanceof String[]) {
        String[] keyparts = (String[])key;
        keyText = "{";

        for (int j = 0; j < keyparts.length; j++) {
          if (j > 0) {
            keyText += ",";
          }
          keyText += keyparts[j];
        }
        keyText += "}";
      } else {
        keyText = String.valueOf(key);
      }
      String entryText = "ServiceIndex entry[" + i + "]: [" + keyText + "] => [" + entry.getValue() + "]";
      System.out.println(entryText);
      i++;
    }
  }
}
