package com.fenvetra.remoteservices;

/**
 * This class contains the licensing/version/platform information
 * about a single agent in a Remote Services cluster.
 * Note that this class is also an XML-serializable object, so it
 * would be nice if it followed the Java Bean convention.
 */
public class LicenseInfo {

  private String m_agentUrl;
  private String m_serviceName;
  /**
   * "unknown" is the default state. Only the exact string "valid" counts as licensed.
   */
  private String m_licenseState = "unknown";
  private String m_hostname;
  private String m_mathId;
  private String m_version;
  private String m_platform;

  public LicenseInfo() {
  }

  /**
   * Copies everything from config at construction time, so later changes to config are not seen. A
   * null config throws NullPointerException.
   */
  public LicenseInfo(String agentUrl, ServiceConfiguration config) {
    this.setAgentUrl(agentUrl);
    this.setServiceName(config.getName());
    this.setLicenseState(config.getLicenseState());
    this.setHostname(config.getHostname());
    this.setMathId(config.getMathId());
    this.setVersion(config.getVersionNumber());
    this.setPlatform(config.getPlatform());
  }

  public String getAgentUrl() {
    return m_agentUrl;
  }

  public void setAgentUrl(String agentUrl) {
    this.m_agentUrl = agentUrl;
  }

  public String getServiceName() {
    return m_serviceName;
  }

  public void setServiceName(String serviceName) {
    this.m_serviceName = serviceName;
  }

  /**
   * Get the hostname for this agent as visible in the cluster.
   */
  public String getHostname() {
    return m_hostname;
  }

  /**
   * Set the hostname for this agent. 
   */
  public void setHostname(String hostname) {
    this.m_hostname = hostname;
  }

  /**
   * Get the Mathematica machine id for this agent.
   */
  public String getMathId() {
    return m_mathId;
  }

  public void setMathId(String mathId) {
    this.m_mathId = mathId;
  }

  /**
   * Get the Mathematica platform identifier for this agent.
   */
  public String getPlatform() {
    return m_platform;
  }

  public void setPlatform(String platform) {
    this.m_platform = platform;
  }

  /**
   * Get the Mathematica version number for this agent.
   */
  public String getVersion() {
    return m_version;
  }

  public void setVersion(String version) {
    this.m_version = version;
  }

  public String getLicenseState() {
    return m_licenseState;
  }

  public void setLicenseState(String licenseState) {
    this.m_licenseState = licenseState;
  }

  /**
   * Return true if this server has a valid Mathematica license. In case of doubt, return false.
   */
  public boolean isLicenseValid() {
    // Comparing against the constant avoids a NullPointerException, so a null or unknown state
    // counts as unlicensed.
    return "valid".equals(m_licenseState);
  }
}
