/*
 * Finds the current user's home directory, caches it in a static field, and builds a per-user base
 * directory path under it. On Windows the home is taken from a shell command that echoes
 * USERPROFILE, and it falls back to user.home if that command fails.
 */
package com.fenvetra.remoteservices.util;

import com.fenvetra.remoteservices.shell.Exec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserBaseDirectories {
  private static String s_userHome = null;
  private static Object s_userHomeLock = new Object();
  public static void main(String [] args) {
    System.out.println("UserHome=\"" + UserBaseDirectories.getUserHome() + "\"");
  }

  public static String getUserHome() {
    // The lock is held only to check and to store, not during the lookup. Two threads that race
    // may both run the lookup, and the last one to store wins.
    synchronized(s_userHomeLock) {
      if (s_userHome != null) {
        return s_userHome;
      }
    }

    String userHome = System.getProperty("user.home");
    OperatingSystemConfiguration osconf = OperatingSystemConfiguration.instance();

    // On Windows the "user.home" property and the USERPROFILE environment
    // variable may differ; the USERPROFILE value is preferred.
    if (osconf.isWindows()) {
      String envHomeDir = getUserProfile();
      if (envHomeDir != null) {
        if (!envHomeDir.equals(userHome)) {
          final Logger logger = LoggerFactory.getLogger(UserBaseDirectories.class);
          logger.debug("user.home does not match USERPROFILE.  user.home=[" + userHome + "], USERPROFILE=[" + envHomeDir + "]");
        }

        // A non-null USERPROFILE always replaces user.home; a mismatch is only logged at debug
        // level.
        userHome = envHomeDir;
      }
    }

    synchronized(s_userHomeLock) {
      s_userHome = userHome;
    }

    return userHome;
  }

  private static String getUserProfile() {
    Exec cmd = new Exec("cmd /c echo %USERPROFILE%");
    int status = cmd.run();
    if (status != 0) {
      final Logger logger = LoggerFactory.getLogger(UserBaseDirectories.class);
      logger.warn("got status " + status + " while getting USERPROFILE.  " + "stdout=[" + cmd.getOutputText() + "], stderr=[" + cmd.getErrorText() + "]");
      return null;
    }

    // Trimming removes the newline that echo leaves at the end of its output.
    String output = cmd.getOutputText().trim();
    return output;
  }

  public static String getUserBaseDirectory() {
    String homeDir = getUserHome();
    OperatingSystemConfiguration osconf = OperatingSystemConfiguration.instance();
    // A forward slash is used on every platform. For example, home "/home/u" on Linux becomes
    // "/home/u/.Mathematica".
    String userBaseDir = homeDir + '/';
    userBaseDir += (osconf.isWindows() ? "Application Data/Mathematica" : (osconf.isMac() ? "Library/Mathematica" : ".Mathematica"));
    return userBaseDir;
  }
}
