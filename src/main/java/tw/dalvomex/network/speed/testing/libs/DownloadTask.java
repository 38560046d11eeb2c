/*
 * Measures download throughput on its own thread. run picks a plain or TLS path from the URL
 * prefix, times connect() as a ping, and on status 200 streams the body in 64 KiB reads, reporting
 * running byte counts with elapsed milliseconds. Both paths share the bytesRead, startTime and
 * connection fields and report only through the optional listener, which must be set before
 * start() so that run sees it. A failure before the response code ends with onError alone; later
 * failures disconnect first, and non-200 replies go to onHttpStatusError.
 */
package tw.dalvomex.network.speed.testing.libs;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class DownloadTask extends Thread {
    public String url = "";
    long startTime = 0L;
    long endTime = 0L;
    long unusedTotal = 0L;
    /**
     * Cumulative body bytes of the current transfer, reset at the start of each download method
     * and passed to every progress and completion callback.
     */
    long bytesRead = 0L;
    DownloadListener listener;
    HttpsURLConnection httpsConnection = null;
    HttpURLConnection httpConnection = null;

    public DownloadTask(String url) {
        this.url = url;
    }


    private void downloadHttp() {
        bytesRead = 0;
        int status;

        // connect phase
        try {
            httpConnection = (HttpURLConnection) (new URL(this.url)).openConnection();
            // Only connect(), which is socket and TLS setup, is timed as the ping; the request and
            // the wait for its response happen inside getResponseCode, outside this interval.
            long ping = System.currentTimeMillis();
            httpConnection.connect();
            if (listener != null) listener.onPing(System.currentTimeMillis() - ping);
            status = httpConnection.getResponseCode();
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            return;
        }

        // data transmission phase
        try {
            InputStream input = null;
            // Only 200 counts; any other code, including other 2xx codes, takes the status-error
            // branch and no body is read.
            if (status == HttpURLConnection.HTTP_OK) {
                byte[] bytes = new byte[64 * 1024];
                input = httpConnection.getInputStream();
                // Elapsed times start once the stream is open, so they leave out the ping and the
                // response wait; e.g. 1048576 bytes after 2000 ms reports onProgress(1048576,
                // 2000).
                startTime = System.currentTimeMillis();
                int len = -1;
                while ((len = input.read(bytes)) != -1) {
                    bytesRead += len;
                    if (listener != null)
                        listener.onProgress(bytesRead, System.currentTimeMillis() - startTime);
                }
                // The time is taken after the loop, so it includes the final read that returned
                // -1; the HTTPS path instead reuses the time of the last data read.
                if (listener != null)
                    listener.onComplete(bytesRead, System.currentTimeMillis() - startTime);
                input.close();
                httpConnection.disconnect();
            } else {
                if (listener != null) listener.onHttpStatusError(status);
                httpConnection.disconnect();
            }
        } catch (Exception e) {
            // Reached only after a response code was obtained, so httpConnection is set; it is
            // closed before the listener hears of the failure.
            httpConnection.disconnect();
            if (listener != null) listener.onError(e);
        }
    }

    private void downloadHttps() {
        bytesRead = 0;
        int status;

        // connect phase
        try {
            httpsConnection = (HttpsURLConnection) (new URL(this.url)).openConnection();
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            httpsConnection.setUseCaches(true);
            long ping = System.currentTimeMillis();
            httpsConnection.connect();
            if (listener != null) listener.onPing(System.currentTimeMillis() - ping);
            status = httpsConnection.getResponseCode();
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            return;
        }

        // data transmission phase
        try {
            InputStream input;
            if (status == HttpURLConnection.HTTP_OK) {
                byte[] bytes = new byte[64 * 1024];
                input = httpsConnection.getInputStream();
                startTime = System.currentTimeMillis();
                // Seeding endTime makes an empty body complete with an elapsed time of 0.
                endTime = startTime;
                BufferedInputStream bis = new BufferedInputStream(input,64 * 1024);
                int len = -1;
                while ((len = bis.read(bytes)) != -1) {
                    bytesRead += len;
                    endTime = System.currentTimeMillis();
                    if (listener != null)
                        listener.onProgress(bytesRead, endTime - startTime);
                }
                if (listener != null)
                    listener.onComplete(bytesRead, endTime - startTime);
                input.close();
                httpsConnection.disconnect();
            } else {
                if (listener != null) listener.onHttpStatusError(status);
                httpsConnection.disconnect();
            }
        } catch (Exception e) {
            httpsConnection.disconnect();
            if (listener != null) listener.onError(e);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Only URLs beginning with lowercase "http:" take the plain path. A null URL makes new URL
     * throw, which ends in onError, and a plain URL written as "HTTP:" fails the
     * HttpsURLConnection cast, which is also reported through onError.
     */
    @Override
    public void run() {
        if (url != null && url.startsWith("http:")) {
            downloadHttp();
        } else
            downloadHttps();
    }


    /**
     * Callbacks run on the download thread; times are milliseconds and byte counts are cumulative
     * for the current transfer.
     */
    public interface DownloadListener {
        void onPing(long ping);

        void onError(Exception e);

        void onComplete(long bytes, long timeDiff);

        void onProgress(long bytes, long timeDiff);

        void onHttpStatusError(int status);
    }


}
