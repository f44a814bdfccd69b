/*
 * Sorts the host operating system into integer platform codes, based on the os.name system
 * property. The code is worked out once for each instance, in the constructor, and is read back
 * through getPlatform and the is* predicates. A shared instance is built when the class loads and
 * is returned by instance(), while main builds its own instance and prints the raw properties with
 * the label for the detected code. Unix membership is a range test, so the Unix codes must stay
 * contiguous between FIRST_UNIX_PLATFORM and LAST_UNIX_PLATFORM.
 */
package com.fenvetra.remoteservices.util;

public class OperatingSystemConfiguration {
  public static final int UNKNOWN_PLATFORM  = 0;
  public static final int WINDOWS_PLATFORM  = 1;

  /**
   * FIRST_UNIX_PLATFORM has the same value as GENERIC_UNIX_PLATFORM, and LAST_UNIX_PLATFORM has
   * the same value as MACOS_PLATFORM, which gives the inclusive range 2..8. A new Unix code must
   * fall inside that range, or the bounds must be moved.
   */
  public static final int FIRST_UNIX_PLATFORM  = 2;
  public static final int GENERIC_UNIX_PLATFORM  = 2;
  public static final int SOLARIS_PLATFORM  = 3;
  public static final int SUNOS_PLATFORM  = 4;
  public static final int LINUX_PLATFORM  = 5;
  public static final int HPUX_PLATFORM  = 6;
  public static final int AIX_PLATFORM  = 7;
  public static final int MACOS_PLATFORM  = 8;
  public static final int LAST_UNIX_PLATFORM  = 8;

  /**
   * Field initializers run before the constructor body, so m_osName is already set when the
   * constructor passes it to guessPlatform.
   */
  private String m_osName = System.getProperty("os.name");
  private int m_osPlatform = UNKNOWN_PLATFORM;

  /**
   * Built eagerly during static initialization, so every caller of instance() shares one detection
   * result.
   */
  private static OperatingSystemConfiguration s_instance = new OperatingSystemConfiguration();

  //------------------------------------------------------------------
  public static OperatingSystemConfiguration instance() {
    return s_instance;
  }
  //------------------------------------------------------------------
  /**
   * This main routine prints out information about the operating system.
   */
  public static void main(String [] args) {
    System.out.println("OS name:\t" + System.getProperty("os.name"));
    System.out.println("OS version:\t" + System.getProperty("os.version"));
    System.out.println("OS arch:\t" + System.getProperty("os.arch"));

    OperatingSystemConfiguration osconfig = new OperatingSystemConfiguration();
    int platform = osconfig.getPlatform();
    System.out.println("Platform:\t" + getPlatformText(platform));
  } // main

  //------------------------------------------------------------------
  public OperatingSystemConfiguration() {
    m_osPlatform = guessPlatform(m_osName);
  }

  //------------------------------------------------------------------
  public int getPlatform() { return m_osPlatform; }

  //------------------------------------------------------------------
  public boolean isWindows() {
    return (m_osPlatform == WINDOWS_PLATFORM);
  }

  public boolean isSolaris() {
    return m_osPlatform == SOLARIS_PLATFORM;
  }

  public boolean isSunOS() {
    return m_osPlatform == SUNOS_PLATFORM;
  }

  public boolean isLinux() {
    return m_osPlatform == LINUX_PLATFORM;
  }

  public boolean isMac() {
    return m_osPlatform == MACOS_PLATFORM;
  }

  public boolean isUnix() {
    // For example, LINUX_PLATFORM (5) gives true, while WINDOWS_PLATFORM (1) and UNKNOWN_PLATFORM
    // (0) give false.
    return (m_osPlatform >= FIRST_UNIX_PLATFORM && m_osPlatform <= LAST_UNIX_PLATFORM);
  }

  public boolean isNonMacUnix() {
    // The Mac code 8 lies inside the Unix range, so it has to be excluded explicitly.
    return !isMac() && isUnix();
  }

  public boolean isLikeBsdUnix() {
    return isMac(); // add the BSD platforms here: FreeBSD, BSDi, NetBSD, ...
  }

  public boolean isLikeSystemVUnix() {
    return isLinux(); // add the SySV platforms here: Solaris 2, AIX, HPUX...
  }

  //------------------------------------------------------------------
  /**
   * This routine identifies the operating system based on the "os.name" property.
   * @param osName the value of the "os.name" property for the current platform
   */
  public static int guessPlatform(String osName) {
    // The prefix tests are case-sensitive, and the first match wins: "Windows 10" gives 1, "Mac OS
    // X" gives 8, and "FreeBSD" gives 0. A null name throws NullPointerException from startsWith.
    if (osName.startsWith("Windows")) {
      return WINDOWS_PLATFORM;
    } else if (osName.startsWith("Solaris")) {
      return SOLARIS_PLATFORM;
    } else if (osName.startsWith("SunOS")) {
      return SUNOS_PLATFORM;
    } else if (osName.startsWith("Linux")) {
      return LINUX_PLATFORM;
    } else if (osName.startsWith("Mac")) {
      return MACOS_PLATFORM;
    }

    return UNKNOWN_PLATFORM;
  } // guessPlatform()

  //------------------------------------------------------------------
  public static String getPlatformText(int platform) {
    String rc = null;
    // The default branch maps any out-of-range value, such as 9 or -1, to the same "Unknown" label
    // as code 0, so the result is never null.
    switch (platform) {
      case OperatingSystemConfiguration.UNKNOWN_PLATFORM:
        rc = "Unknown";
        break;
      case OperatingSystemConfiguration.WINDOWS_PLATFORM:
        rc = "Windows";
        break;
      case OperatingSystemConfiguration.GENERIC_UNIX_PLATFORM:
        rc = "Generic-Unix";
        break;
      case OperatingSystemConfiguration.SOLARIS_PLATFORM:
        rc = "Solaris";
        break;
      case OperatingSystemConfiguration.SUNOS_PLATFORM:
        rc = "SunOS";
        break;
      case OperatingSystemConfiguration.LINUX_PLATFORM:
        rc = "Linux";
        break;
      case OperatingSystemConfiguration.HPUX_PLATFORM:
        rc = "HPUX";
        break;
      case OperatingSystemConfiguration.AIX_PLATFORM:
        rc = "AIX";
        break;
      case OperatingSystemConfiguration.MACOS_PLATFORM:
        rc = "MacOS";
        break;
      default:
        rc = "Unknown";
        break;
    }
    return rc;
  }
  //------------------------------------------------------------------
} // class OperatingSystemConfiguration
