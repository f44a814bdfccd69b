/*
 * Result describing a clone operation: the new service's name and the name of the service it was
 * copied from.
 */
package com.fenvetra.remoteservices;

public class ClonedService extends Result {
  private String m_sourceServiceName;
  private String m_serviceName;

  public ClonedService() {
  }

  public ClonedService(String serviceName, String sourceServiceName) {
    setServiceName(serviceName);
    setSourceServiceName(sourceServiceName);
    setErrorCode(0);
  }

  /**
   * Builds a result with only the error set; both names stay null because the no-argument
   * constructor does not touch them.
   */
  public static ClonedService createError(String errorName, String errorDetails) {
    ClonedService cs = new ClonedService();
    cs.setError(errorName, errorDetails);
    return cs;
  }

  public String getServiceName() {
    return m_serviceName;
  }

  /**
   * Null becomes an empty string here and in setSourceServiceName, so only an unset name can be
   * null.
   */
  public void setServiceName(String serviceName) {
    if (serviceName == null) {
      serviceName = "";
    }
    m_serviceName = serviceName;
  }

  public String getSourceServiceName() {
    return m_sourceServiceName;
  }

  public void setSourceServiceName(String sourceServiceName) {
    if (sourceServiceName == null) {
      sourceServiceName = "";
    }
    m_sourceServiceName = sourceServiceName;
  }
}
