package com.fenvetra.eclipse.MEET.utilities;

/**
 * provide a mechanism for one thread to wait until an event notification;
 * the exact event must be implemented by the user of this class
 * but this class provides a convenient way to wait for that event
 * in a loop, checking for it at 100 ms intervals
 */
public class EventWatcher {
	private boolean finished = false;
	
	/** reset the finished flag */
	public void clearFinished() {
		synchronized(this) {
			finished = false;
		}
	}
	
	public void setFinished() {
		synchronized(this) {
			finished = true;
			notifyAll();
		}
	}
	
	/**
	 * Waits time/100 slices of 100 ms and checks the flag only after each wait, so a time below
	 * 100 returns false at once, even when already finished.
	 */
	public boolean getFinished(int time) {
		int num = time/100;
		try {
			for (int i=0; i<num; i++) {
				synchronized(this) {
					wait(100);
					if (finished) return true;
				}
			}
		} catch (InterruptedException e) {
			// interrupted: report as not finished
		}
		return false;
	}

}
