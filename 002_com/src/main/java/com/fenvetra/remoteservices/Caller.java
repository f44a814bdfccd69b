/*
 * Serializable description of who is making a call: the caller's IP address text, username and
 * whether they are authenticated. Factory methods build callers for the local host, either an
 * unauthenticated one named by the user.name system property or an authenticated agent caller
 * under AGENT_USER.
 */
package com.fenvetra.remoteservices;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Caller implements Serializable {

  public static final String SERIALIZATION_ID = "0";

  public static final String AGENT_USER = "-WRSAgent-";

  private String m_ip;
  private boolean m_authenticated;
  private String m_username;

  public Caller() {
  }

  /**
   * A null host leaves m_ip null; username is stored as given, so null is kept here even though
   * setUsername would replace it.
   */
  public Caller(InetAddress host, String username, boolean authenticated) {
    if (host != null) {
      m_ip = host.getHostAddress();
    }
    m_username = username;
    m_authenticated = authenticated;
  }

  public static Caller createUnauthenticatedUser() {
    InetAddress host = getLocalHost();
    String username = System.getProperty("user.name");
    Caller caller = new Caller(host, username, false);
    return caller;
  }

  /**
   * Returns null when the local host cannot be resolved, which leaves the created Caller with a
   * null IP.
   */
  private static InetAddress getLocalHost() {
    InetAddress retval = null;
    try {
      retval = InetAddress.getLocalHost();
    }
    catch (UnknownHostException uhexn) {
    }
    return retval;
  }

  public static Caller createAgentCaller() {
    InetAddress host = getLocalHost();
    Caller caller = new Caller(host, AGENT_USER, true); // Agents are privileged.
    return caller;
  }

  /**
   * Bean-style pair that always reports SERIALIZATION_ID, since the setter discards its argument.
   */
  public String getFmtver() {
    return SERIALIZATION_ID;
  }

  public void setFmtver(String x) {
    // We ignore attempts to set serial format version.
  }

  public boolean isAuthenticated() {
    return m_authenticated;
  }

  public void setAuthenticated(boolean authenticated) {
    m_authenticated = authenticated;
  }

  public String getUsername() {
    return m_username;
  }

  public void setUsername(String username) {
    if (username == null) {
      username = "Anonymous";
    }
    m_username = username;
  }

  public String getIp() {
    return m_ip;
  }

  public void setIp(String ip) {
    m_ip = ip;
  }

  /**
   * Multiplies the two string hashes, using 1 for a null field, so a caller with null username and
   * IP hashes to 1; the authenticated flag is left out, which still agrees with equals.
   */
  public int hashCode() {
    int usernameHc = m_username == null ? 1 : m_username.hashCode();
    int ipHc = m_ip == null ? 1 : m_ip.hashCode();
    return usernameHc*ipHc;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (! (other instanceof Caller)) {
      return false;
    }
    Caller that = (Caller) other;
    if (this.m_authenticated != that.m_authenticated) {
      return false;
    }
    if (this.m_username == null? this.m_username != that.m_username : ! this.m_username.equals(that.m_username)) {
      return false;
    }
    if (this.m_ip == null? this.m_ip != that.m_ip : ! this.m_ip.equals(that.m_ip)) {
      return false;
    }
    return true;
  }
}
