package com.example.myandroid;

/**
 * Runs on the tracker's handler and hands it the stored HTTP result.
 */
final class ResultCallback implements Runnable {

	final HttpPostTask task;
	private final boolean success;
	
	ResultCallback(HttpPostTask task_, boolean success_) {
		task = task_;
		success = success_;
	}
	
	public final void run() {
		// The second argument is the task's forceFlag, passed here as success.
		CellTracker.showMmapRow(task.tracker, task.tracker.mmapResult, success);
	}

}
