/*
 * Pairs a ServiceConfiguration with a kernel count; with the no-argument constructor they stay
 * null and 0. The two-argument constructor assigns both through the setters, and no check ties the
 * count to the configuration.
 */
package com.fenvetra.remoteservices;

public class ServiceProperties {

  //////////////////// Fields ////////////////////

  private ServiceConfiguration m_config = null;
  private int m_numKernels = 0;

  //////////////////// Methods ////////////////////

  public ServiceProperties() {
  }

  public ServiceProperties(ServiceConfiguration config, int numKernels) {
    setConfig(config);
    setNumKernels(numKernels);
  }

  public ServiceConfiguration getConfig() {
    return m_config;
  }

  public void setConfig(ServiceConfiguration config) {
    m_config = config;
  }

  public int getNumKernels() {
    return m_numKernels;
  }

  public void setNumKernels(int numKernels) {
    m_numKernels = numKernels;
  }
}
