/*
 * Background thread that prepares a reader link and connects a UI link to the kernel, recording
 * success in a flag that other threads poll through getConnectOk.
 */
package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.jlink.Install;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.Reader;
import org.eclipse.core.runtime.IStatus;

class InterpreterLinkThread extends Thread{
	 KernelLink readerLink;
	 KernelLink uiLink;
	 String readerLinkName;
	 Thread readerThread;
	 int timeout;
	 boolean fConnectOk; 

	 InterpreterLinkThread(KernelLink rlink, String readerLinkName, KernelLink uiLink, int timeout) {
		super();
		this.readerLink = rlink;
		this.readerLinkName=readerLinkName;
		this.uiLink=uiLink; 
		this.timeout=timeout;
		this.fConnectOk = false; 
	}
	  /**
	   * Synchronized with getConnectOk so the value written by run is seen by the polling thread.
	   */
	  synchronized void setConnectOk(boolean setting) {
		  fConnectOk = setting; 
	 }
	  public synchronized boolean getConnectOk() {
		 return fConnectOk; 
	 }
	 public void run() {
			 try {
				Install.install(readerLink);
				readerThread=Reader.startReader(readerLink,false,false);
				uiLink.connect(timeout*2); // wait up to twice the launch timeout for the connect
				// Reached only if install, reader start and connect all succeed; any
				// MathLinkException is logged and the flag stays false.
				setConnectOk(true);
			} catch (MathLinkException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e)); 
			}
		}
		
	}
