package com.fenvetra.eclipse.MEET.utilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs elements one at a time, in add order, on one interactive-priority Eclipse Job.
 */
public class JobQueue {
	List fJobsPending;
	Job fJobToRun;
	String fName;
	JobQueueElement lastElem;
	
	public JobQueue(String name) {
		fName=name;
		fJobsPending=new ArrayList();
		fJobToRun=new Worker();
	}

	synchronized void setLastElem(JobQueueElement elem) {
		lastElem=elem;
	}
	
	synchronized JobQueueElement getLastElem() {
		return lastElem;
	}
	
	/** return whether the queue has outstanding jobs. */
	public synchronized boolean jobsPendingQ() {
		if(fJobsPending.size()!=0) return true;
		// The worker takes an element off the list before running it, so only lastElem shows it
		// until it finishes.
		JobQueueElement elem=getLastElem();
		if(elem!=null) return !elem.fFinished;
		return false;
	}
	
	synchronized void addToPending(JobQueueElement elem) {
		fJobsPending.add(elem);
	}
	
	synchronized JobQueueElement getFromPending() {
		if(fJobsPending.size()==0) return null;
		return (JobQueueElement)fJobsPending.remove(0);
	}
	
	/** 
	 * add a job element; if the current thread is the time-consuming job handling 
	 * thread for this queue then the element will be executed immediately with 
	 * priority.
	 * @param elem
	 */
	public void add(JobQueueElement elem) {
		// Called from the worker thread, the element runs inline; queued, it could only start
		// after the current element returns.
		if(fJobToRun.getThread()==Thread.currentThread()) {
			elem.run();
			elem.setFinished();
		}
		else synchronized(this) {
			addToPending(elem);
			int state=fJobToRun.getState();
			if (state == Job.NONE) {
				fJobToRun=new Worker(); // may not have been rescheduled
			}
			fJobToRun.schedule();
		}
	}
	
	class Worker extends Job {
		JobQueueElement elem;
		public Worker() {
			super(fName);
			setPriority(Job.INTERACTIVE);
		}
		protected IStatus run(IProgressMonitor monitor) {
			try {
				while((elem=getFromPending())!=null) {
					setLastElem(elem);
					try {
						elem.run();
					} finally {
						elem.setFinished();
					}
				}
			} finally {
				setLastElem(null);
				if(jobsPendingQ()) schedule();
			}
			return Status.OK_STATUS;
		}
		
	}
}
