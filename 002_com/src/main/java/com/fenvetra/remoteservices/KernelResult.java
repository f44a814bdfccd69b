/*
 * A Result that carries the information for a single remote kernel.
 */
package com.fenvetra.remoteservices;

/**
 * This class represents the single-kernel data from a KernelListResult.
 */
public class KernelResult extends Result {

  protected RemoteKernelInformation m_kernelInfo;

  public KernelResult() {
  }

  public KernelResult(RemoteKernelInformation kernelInfo) {
    this.setKernelInfo(kernelInfo);
    // Only this constructor sets error code 0; the no-argument constructor leaves the error code
    // as Result sets it.
    this.setErrorCode(0);
  }

  public RemoteKernelInformation getKernelInfo() {
    return m_kernelInfo;
  }

  public void setKernelInfo(RemoteKernelInformation kernelInfo) {
    this.m_kernelInfo = kernelInfo;
  }
}
