/*
 * A KernelResult for a newly launched kernel, with a factory that builds one already carrying an
 * error name and details.
 */
package com.fenvetra.remoteservices;

public class LaunchedKernel extends KernelResult {
  public LaunchedKernel() {
  }

  public LaunchedKernel(RemoteKernelInformation kernelInfo) {
    super(kernelInfo);
  }

  public static LaunchedKernel createError(String errorName, String errorDetails) {
    LaunchedKernel lk = new LaunchedKernel();
    lk.setError(errorName, errorDetails);
    return lk;
  }
}
