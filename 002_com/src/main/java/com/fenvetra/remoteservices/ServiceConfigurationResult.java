/*
 * A Result carrying one ServiceConfiguration. Passing a configuration to the constructor marks
 * success with error code 0. The createFailed factories instead leave the configuration null and
 * record an error.
 */
package com.fenvetra.remoteservices;

public class ServiceConfigurationResult extends Result {
  protected ServiceConfiguration m_serviceConfiguration;

  public ServiceConfigurationResult() {
  }

  public ServiceConfigurationResult(ServiceConfiguration config) {
    m_serviceConfiguration = config;
    setErrorCode(0);
  }

  /**
   * Builds the failure from an error name and details text; the overload below takes the error
   * from an exception.
   */
  public static ServiceConfigurationResult createFailed(String errorName, String errorDetails)
  {
    ServiceConfigurationResult scr = new ServiceConfigurationResult();
    scr.setError(errorName, errorDetails);
    return scr;
  }

  public static ServiceConfigurationResult createFailed(Exception exn)
  {
    ServiceConfigurationResult scr = new ServiceConfigurationResult();
    scr.setError(exn);
    return scr;
  }

  public ServiceConfiguration getServiceConfiguration() {
    return m_serviceConfiguration;
  }

  public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
    m_serviceConfiguration = serviceConfiguration;
  }
}
