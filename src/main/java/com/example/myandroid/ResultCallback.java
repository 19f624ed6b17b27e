package com.example.myandroid;

/**
 * Runs on the tracker's handler and hands it the stored MMAP result.
 */
final class ResultCallback implements Runnable {

	final HttpPostTask task;
	private final boolean gsm;
	
	ResultCallback(HttpPostTask task_, boolean gsm_) {
		task = task_;
		gsm = gsm_;
	}
	
	public final void run() {
		CellTracker.showMmapRow(task.tracker, task.tracker.mmapResult, gsm);
	}

}
