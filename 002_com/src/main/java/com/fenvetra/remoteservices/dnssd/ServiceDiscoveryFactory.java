package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

/**
 * Creates ServiceDiscovery objects
 */
public class ServiceDiscoveryFactory {
  public static final int NO_DNSSD = 0;
  public static final int BONJOUR = 1;
  public static final int JMDNS = 2;

  /**
   * This table is indexed by the NO_DNSSD, BONJOUR and JMDNS constants, so their values must stay
   * equal to the array positions.
   */
  private static String[] s_dnssdClassnames = {
    "", // i.e. dnssdLib == 0, is NO_DNSSD
    "com.fenvetra.remoteservices.dnssd.bonjour.ServiceDiscoveryBonjourImpl",
    "com.fenvetra.remoteservices.dnssd.jmdns.ServiceDiscoveryJmdnsImpl"
  };

  /**
   * Create a ServiceDiscovery using the system classloader
   */
  public static ServiceDiscovery createServiceDiscovery () {
    int dnsLib = chooseDnssdLib();
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    return createServiceDiscovery(cl, dnsLib);
  }

  /**
   * Create a ServiceDiscovery using the given classloader
   */
  public static ServiceDiscovery createServiceDiscovery (ClassLoader loader) {
    int dnsLib = chooseDnssdLib();
    return createServiceDiscovery(loader, dnsLib);
  }

  /**
   * Create a ServiceDiscovery using the given classloader, with the given
   * DNS library implementation (e.g. JmDNS)
   */
  public static ServiceDiscovery createServiceDiscovery (ClassLoader loader,
                                                         int dnsLib) {
    ServiceDiscovery sd = null;

    // An out-of-range library number falls back to the platform default instead of failing.
    // NO_DNSSD is in range, so it loads the empty class name, which fails and returns null.
    if ((dnsLib < 0) || (dnsLib >= s_dnssdClassnames.length)) {
      dnsLib = chooseDnssdLib();
    }
    String classname = s_dnssdClassnames[dnsLib];
    try {
      // Any load or instantiation failure is printed, and the method returns null, so callers must
      // handle a null result.
      Class sdCls = loader.loadClass(classname);
      Object newObj = sdCls.newInstance();
      if (newObj instanceof ServiceDiscovery) sd = (ServiceDiscovery) newObj;
      else {
        System.out.println("Expected ServiceDiscovery object, got " +
                           ((newObj == null) ? "null" : newObj.getClass().getName()));
      }
    } catch (ClassNotFoundException exn) {
      exn.printStackTrace();
    } catch (InstantiationException exn) {
      exn.printStackTrace();
    } catch (IllegalAccessException exn) {
      exn.printStackTrace();
    }

    return sd;
  }

  /**
   * Return a human-readable string corresponding to the int constant
   */
  public static String dnslibToString (int libconst) {
    switch (libconst) {
      case BONJOUR: return "Bonjour";
      case JMDNS: return "JmDNS";
      // Any unknown constant, including NO_DNSSD, maps to "none".
      default: return "none";
    }
  }

  /**
   * Return an int corresponding to the human-readable string given
   */
  public static int dnslibFromString (String libspec) {
    if ("bonjour".equalsIgnoreCase(libspec)) return BONJOUR;

    if ("jmdns".equalsIgnoreCase(libspec)) return JMDNS;

    // Default
    return NO_DNSSD;
  }

  /**
   * Choose an appropriate dns-sd library for this platform
   */
  public static int chooseDnssdLib () {
    // Mac uses Bonjour; every other platform uses JmDNS.
    OperatingSystemConfiguration osconf = new OperatingSystemConfiguration();

    if (osconf.isMac()) return BONJOUR;
    return JMDNS;
  }
}
