package com.fenvetra.remoteservices;

/**
 * This class represents a List of KernelResult objects for
 * return to the caller of a Remote Service method that wants
 * a list of the kernels in the service.
 */
public class KernelResults extends Result {

  /**
   * Unlike the other list results this field has no initial value, so getKernelResult returns null
   * until a list is set.
   */
  KernelResult[] m_kernelResult;

  public KernelResults() {
  }

  public KernelResults(KernelResult[] kernelResult) {
    this.setKernelResult(kernelResult);
    this.setErrorCode(0);
  }

  /**
   * Built with the no-argument constructor, so the kernel list stays null on failure results.
   */
  public static KernelResults createFailed(String errorName, String errorDetails) {
    KernelResults kr = new KernelResults();
    kr.setError(errorName, errorDetails);
    return kr;
  }

  public static KernelResults createFailed(Exception exn) {
    KernelResults kr = new KernelResults();
    kr.setError(exn);
    return kr;
  }

  public KernelResult[] getKernelResult() {
    return m_kernelResult;
  }

  public void setKernelResult(KernelResult[] kernelResult) {
    this.m_kernelResult = kernelResult;
  }
}
