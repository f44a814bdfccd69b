/*
 * Asks a remote services server to launch a kernel for the given agent and returns the link name
 * that the server reports. On failure it writes the error code, name and details to the console
 * stream and returns null.
 */
package com.fenvetra.eclipse.MEET.launch.assistants;

import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.RemoteKernelInformation;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;

import org.eclipse.ui.console.MessageConsoleStream;

public class RemoteServicesLaunch {

	public String getLinkName(MessageConsoleStream msgStream, String agent, String linkProtocol) {
		ClassLoader loader = RemoteServicesLaunch.class.getClassLoader();
		RemoteServicesClient client = RemoteServicesClientFactory.createClient(loader, null);
		//  contact the server with default parameters
		String service = "";
		// Success is judged only by isSuccess on the returned LaunchedKernel; the kernel
		// information is read only on that branch.
		LaunchedKernel lk = client.launchKernel(agent, service, 5000L);
		if( lk.isSuccess() ){
		  RemoteKernelInformation rki = lk.getKernelInfo();
		  String linkname = rki.getLinkname();
		  msgStream.println("Remote Services Server responded with link");
		  return linkname;
		} else{
		  int errorCode = lk.getErrorCode();
		  String errorName = lk.getErrorName();
		  String errorDetails = lk.getErrorDetails();
		  msgStream.println("Attempt to launch from " + agent + " got error code: " + errorCode + " " + errorName + ": " + errorDetails);
		  // A null result means no link name is available, and the reason has already been written
		  // to msgStream.
		  return null;
		}
	}

}
