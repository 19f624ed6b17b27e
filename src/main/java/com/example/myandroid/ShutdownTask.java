/*
 * Runs pending finalizers, then exits the whole process with status 0.
 */
package com.example.myandroid;

final class ShutdownTask implements Runnable {
	
	final CellTracker tracker;
	
	ShutdownTask(CellTracker tracker_) {
		tracker = tracker_;
	}

	public final void run() {
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}
}
