/*
 * Value object for one agent, identified by its contact URL, recording whether it is up and a time
 * stamp in milliseconds; a new instance starts with an empty URL, up, and time 0.
 */
package com.fenvetra.remoteservices;

/**
 * Holds the up/down status of a registered service agent.
 */
public class AgentStatus {
  private String m_contactUrl = "";
  private boolean m_up = true;
  private long m_time = 0;

  public AgentStatus() {
  }

  /**
   * Stamps the status with the current System.currentTimeMillis() value.
   */
  public AgentStatus(String contactUrl, boolean up) {
    this(contactUrl, up, System.currentTimeMillis());
  }

  public AgentStatus(String contactUrl, boolean up, long time) {
    setContactUrl(contactUrl);
    setUp(up);
    setTime(time);
  }

  public String getContactUrl() {
    return m_contactUrl;
  }

  public void setContactUrl(String contactUrl) {
    m_contactUrl = contactUrl;
  }

  public long getTime() {
    return m_time;
  }

  public void setTime(long time) {
    this.m_time = time;
  }

  public boolean isUp() {
    return m_up;
  }

  public boolean isDown() {
    return ! isUp();
  }

  public void setUp(boolean up) {
    m_up = up;
  }
}
