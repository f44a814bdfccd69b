package com.fenvetra.remoteservices;

public class DeletedService extends Result {
  private String m_serviceName;

  public DeletedService() {
  }

  public DeletedService(String serviceName) {
    this.setServiceName(serviceName);
    this.setErrorCode(0);
  }
  /**
   * @return Returns the deleted service's name.
   */
  public String getServiceName() {
    return m_serviceName;
  }

  /**
   * @param serviceName The deleted service's name.
   */
  public void setServiceName(String serviceName) {
    if (serviceName == null) {
      // Null is stored as an empty string, so getServiceName returns null only on an instance
      // built with the no-argument constructor.
      serviceName = ""; // No nulls!
    }
    this.m_serviceName = serviceName;
  }
}
