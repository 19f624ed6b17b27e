package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

	/*
	 * Posts a cell to the MMAP server off the UI thread, stores the
	 * result code in the tracker and posts a callback to its handler.
	 */

final class HttpPostTask implements Runnable {

	final CellTracker tracker;
	private final boolean gsm;
	private final int mcc;
	private final int mnc;
	private final int lac;
	private final int cid;
	
	HttpPostTask(CellTracker tracker_, int mcc_, int mnc_, int lac_, int cid_, boolean gsm_) {
		tracker = tracker_;
		mcc = mcc_;
		mnc = mnc_;
		lac = lac_;
		cid = cid_;
		gsm = gsm_;
	}
	
	/**
	 * Result codes: the MMAP result from readMmapResponse, or -2 timeout, -3 bad URL, -4 protocol
	 * error, -5 other I/O error.
	 */
	public final void run() {
		int httpResult;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			try {
				urlConnection = (HttpURLConnection) new URL(
						tracker.mmapUrl).openConnection();
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true); // for response code 
				urlConnection.connect();
				out = urlConnection.getOutputStream();
				CellTracker.writeMmapRequest(tracker, out, mcc, mnc, lac, cid, gsm);
				in = urlConnection.getInputStream();
				httpResult = CellTracker.readMmapResponse(tracker, in);
			} catch (SocketTimeoutException e) {
				httpResult = -2;
				Log.e("CellTracker", "HTTP MMAP socket timeout exception " + e);
			} catch (MalformedURLException e) {
				httpResult = -3;
				Log.e("CellTracker", "HTTP MMAP malformed URL exception " + e);
			} catch (ProtocolException e) {
				httpResult = -4;
				Log.e("CellTracker", "HTTP MMAP protocol exception " + e);
			} catch (IOException e) {
				httpResult = -5;
				Log.e("CellTracker", "HTTP MMAP I/O exception " + e);
			}
			// Stored on the tracker before the callback is posted, which reads it from there.
			tracker.mmapResult = httpResult;
		} finally {
			// Streams close before disconnect; a close failure is logged only and never stops the
			// callback.
			try {
				if (in != null)
					in.close(); // Close and release
				if (out != null)
					out.close(); // Close and release
				if (urlConnection != null)
					urlConnection.disconnect();
			} catch (Exception e) {
				Log.e("CellTracker", "HTTP MMAP closing exception " + e);
			}
			
			// send callback to update the UI
			tracker.handler.post(new ResultCallback(this, gsm));
		}
	}
}
