/*
 * A Result carrying an array of service names, which starts as an empty array, so getService is
 * non-null by default. The array constructor sets error code 0, and the failure factories record
 * an error while keeping the empty array.
 */
package com.fenvetra.remoteservices;

public class ServiceListResult extends Result {
  protected String[] m_service = new String[0];

  public ServiceListResult() {
  }

  public ServiceListResult(String[] services) {
    setService(services);
    setErrorCode(0);
  }

  public static ServiceListResult createFailed(String errorName, String errorDetails)
  {
    ServiceListResult slr = new ServiceListResult();
    slr.setError(errorName, errorDetails);
    return slr;
  }

  public static ServiceListResult createFailed(Exception exn)
  {
    ServiceListResult slr = new ServiceListResult();
    slr.setError(exn);
    return slr;
  }

  public String[] getService() {
    return m_service;
  }

  public void setService(String[] service) {
    m_service = service;
  }
}
