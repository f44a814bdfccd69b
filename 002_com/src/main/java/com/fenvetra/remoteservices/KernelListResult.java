package com.fenvetra.remoteservices;

/**
 * This class represents a List of remote kernels for return to the caller of a kernel launching operation.
 */
public class KernelListResult extends Result {

  /**
   * Starts as an empty array, but setKernelInfo accepts null and does not copy the array it is
   * given.
   */
  protected RemoteKernelInformation[] m_kernelInfo = new RemoteKernelInformation[0];

  public KernelListResult() {
  }

  public KernelListResult(RemoteKernelInformation[] kernels) {
    this.setKernelInfo(kernels);
    this.setErrorCode(0);
  }

  /**
   * Failure results skip setErrorCode(0) and rely on setError to record the failure, leaving the
   * kernel list as the empty default.
   */
  public static KernelListResult createFailed(String errorName, String errorDetails) {
    KernelListResult klr = new KernelListResult();
    klr.setError(errorName, errorDetails);
    return klr;
  }

  public static KernelListResult createFailed(Exception exn) {
    KernelListResult klr = new KernelListResult();
    klr.setError(exn);
    return klr;
  }

  public RemoteKernelInformation[] getKernelInfo() {
    return m_kernelInfo;
  }

  public void setKernelInfo(RemoteKernelInformation[] kernels) {
    this.m_kernelInfo = kernels;
  }

}
