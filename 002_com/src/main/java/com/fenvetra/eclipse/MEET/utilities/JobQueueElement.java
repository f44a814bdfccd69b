package com.fenvetra.eclipse.MEET.utilities;

/**
 * abstract class for elements of a queue
 * The definition of the run method is left up to subclasses.
 */
public abstract class JobQueueElement {
	/**
	 * Set once by the queue after run() returns; setFinished also wakes threads waiting on this
	 * element's monitor.
	 */
	boolean fFinished=false;
	
	/** The run method is defined by subclasses */
	public abstract void run();
	
	/** JobQueue objects call setFinished to notify the element that the job is done
	 * and then wake any thread waiting for that event */
	public synchronized void setFinished() {
		fFinished=true;
		notifyAll();
	}
	
	/** clients can use this method in conjunction with setFinished() to wait for the job
	 * to be completed.
	 */
	public synchronized boolean getFinished() {
		return fFinished;
	}

}
