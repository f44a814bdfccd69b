package com.fenvetra.remoteservices;

/**
 * This class represents a List of KernelResult objects for
 * return to the caller of a remote service method that wants
 * a list of the newly-created kernels in the service.
 */
public class LaunchedKernelsResult extends Result {

  /**
   * Empty by default, but the setter stores null as given.
   */
  private LaunchedKernel[] m_launchedKernels = new LaunchedKernel[0];

  public LaunchedKernelsResult() {
  }

  public LaunchedKernelsResult(LaunchedKernel[] launchedKernels) {
    this.setLaunchedKernels(launchedKernels);
    this.setErrorCode(0);
  }

  public LaunchedKernel[] getLaunchedKernels() {
    return m_launchedKernels;
  }

  public void setLaunchedKernels(LaunchedKernel[] launchedKernels) {
    this.m_launchedKernels = launchedKernels;
  }
}
