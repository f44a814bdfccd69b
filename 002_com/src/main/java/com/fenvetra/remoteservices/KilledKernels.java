package com.fenvetra.remoteservices;

/**
 * This class represents a list of results from killing a set of remote
 * kernels, for return to the caller of a remote service request to delete
 * a set of kernels from a service.
 */
public class KilledKernels extends Result {
  /**
   * Empty by default, but the array constructor and the setter both store their argument as given,
   * null included.
   */
  private KilledKernel[] m_killedKernel = new KilledKernel[0];
  private String m_serviceName;

  public KilledKernels() {
  }

  public KilledKernels(KilledKernel[] kernels) {
    // Assigns the field directly rather than through the setter, and sets error code 0. The
    // service name stays null.
    this.m_killedKernel = kernels;
    this.setErrorCode(0);
  }

  public static KilledKernels createFailed(String errorName, String errorDetails) {
    KilledKernels kks = new KilledKernels();
    kks.setError(errorName, errorDetails);
    return kks;
  }

  public static KilledKernels createFailed(Exception exn) {
    KilledKernels kks = new KilledKernels();
    kks.setError(exn);
    return kks;
  }

  public KilledKernel[] getKilledKernel() {
    return m_killedKernel;
  }

  public void setKilledKernel(KilledKernel[] killedKernel) {
    this.m_killedKernel = killedKernel;
  }

  public String getServiceName() {
    return m_serviceName;
  }

  public void setServiceName(String service) {
    this.m_serviceName = service;
  }
}
