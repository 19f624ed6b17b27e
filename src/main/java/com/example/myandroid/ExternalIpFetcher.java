/*
 * Fetches the device's public IP address as plain text from an external HTTP service, on whatever
 * thread runs it, and stores it in the tracker's externalIp. In every outcome the connection
 * manager is shut down and an ExternalIpPoster is posted to the tracker's handler, so an IP row
 * refresh follows each attempt, successful or not.
 */
package com.example.myandroid;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

final class ExternalIpFetcher implements Runnable {
    final CellTracker tracker;

    ExternalIpFetcher(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    public void run() {
        HttpClient httpClient = null;
        try {
            HttpGet request = new HttpGet("http://www.icanhazip.com");
            HttpParams httpParameters = new BasicHttpParams();
            // Connecting may take up to 5 s and each read may wait up to 10 s; a timeout surfaces
            // as an exception caught below.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                long length = entity.getContentLength();
                // A length of -1 means no Content-Length was sent, and it is treated like an
                // oversized body: the body is logged and externalIp keeps its earlier value. Only
                // a declared length of 0 to 1023 bytes is stored.
                if ((length == -1) || (length >= 1024)) {
                    CellTracker.logInfo("Response too long or error: " + EntityUtils.toString(entity));
                } else {
                    tracker.externalIp = EntityUtils.toString(entity);
                    CellTracker.logInfo("External IP " + tracker.externalIp);
                }
            } else {
                StatusLine sl = response.getStatusLine();
                CellTracker.logInfo("Entity NULL " + sl.toString());
            }
        } catch (ClientProtocolException cpe) {
            CellTracker.logInfo("Client Protocol Exception in getting external IP " + cpe);
        } catch (Exception e1) {
            // Any failure other than a protocol error, including timeouts and unknown hosts, is
            // logged here and leaves externalIp unchanged.
            CellTracker.logInfo("I/O Exception in getting external IP " + e1);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            // Posted through the handler so updateIpRow runs on the handler's thread, never on
            // this worker thread.
            tracker.handler.post(new ExternalIpPoster(this));
        }
    }
}
