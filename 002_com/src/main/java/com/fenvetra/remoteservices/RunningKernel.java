/*
 * Result of starting a kernel: one constructor wraps a RemoteKernelInformation through the
 * KernelResult parent, and the static createFailed methods build a result with the no-argument
 * constructor and record an error, taken either from a name and details or from an exception.
 */
package com.fenvetra.remoteservices;

/**
 * Result of a call to start a  kernel.
 */
public class RunningKernel extends KernelResult
{
  public RunningKernel()
  {
  }
  
  public RunningKernel(RemoteKernelInformation kernelInfo)
  {
    super(kernelInfo);
  }

  
  public static RunningKernel createFailed(String errorName, String errorDetails)
  {
    RunningKernel rk = new RunningKernel();
    rk.setError(errorName, errorDetails);
    return rk;
  }

  public static RunningKernel createFailed(Exception exn)
  {
    RunningKernel rk = new RunningKernel();
    rk.setError(exn);
    return rk;
  }
  
}
