/*
 * Measures upload throughput on its own thread by POSTing zero-filled bodies of fixed size to one
 * URL, each on a fresh connection. run picks the plain or TLS path by the "http:" prefix. Each
 * path first sends one 64 KiB POST whose time and bytes are not counted, then repeats 128 KiB
 * POSTs until their summed times exceed timeLimit, calling onProgress after each and onComplete at
 * the end. The post helpers time only the body write and the wait for the response code, and
 * report their own failures to the listener.
 */
package tw.dalvomex.network.speed.testing.libs;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class UploadTask extends Thread {


    /**
     * Times are milliseconds summed over the counted POSTs, bytes are the total payload sent;
     * callbacks run on the upload thread.
     */
    public interface UploadListener {
        void onComplete(long bytes, long timeDiff);

        void onProgress(long bytes, long timeDiff);

        void onError(Exception e);
    }


    private String url;
    private long lastTime;
    /**
     * A budget in ms for the summed POST times, not wall time: connect() calls and the first small
     * POST fall outside it.
     */
    private long timeLimit;
    private UploadListener listener;
    private long maxBytes;
    private double downloadSpeed;
    private double uploadSpeed;

    public UploadTask(String url) {
        lastTime = 0L;
        downloadSpeed = 0.0D;
        uploadSpeed = 0.0D;
        this.url = url;
        maxBytes = 16777216L;
        timeLimit = 20000L;
    }

    private double uploadHttp() {
        try {
            URL url = new URL(this.url);
            postSmallHttp(url);
            long uploadTotalTime = 0L;
            long totalBytes = 0L;
            // The check comes before each post, so the last post overshoots. At 500 ms per post,
            // 40 posts reach exactly 20000, which still passes; the 41st ends at 20500 with 41 ×
            // 131072 = 5373952 bytes.
            while (uploadTotalTime <= timeLimit) {
                long postSpentTime = postChunkHttp(url);
                // A value of -1 means postChunkHttp has already sent onError, so the loop stops
                // without onComplete.
                if (postSpentTime < 0) return 0.0D;
                // Counts the payload size written, not bytes the server confirmed.
                totalBytes += 131072L;
                uploadTotalTime += postSpentTime;
                if (listener != null)
                    listener.onProgress(totalBytes, uploadTotalTime);
            }
            if (listener != null)
                listener.onComplete(totalBytes, uploadTotalTime);
        } catch (Exception e) {
            // Reached when the URL cannot be built, e.g. from a null or malformed string, or when
            // a listener callback throws.
            if (listener != null) listener.onError(e);
        }
        return 0.0D;
    }

    private long postChunkHttp(URL url) {
        try {
            //128k size
            byte[] bytes = new byte[128 * 1024];
            HttpURLConnection uploadConnection = (HttpURLConnection) url.openConnection();
            uploadConnection.setDoOutput(true);
            uploadConnection.setRequestMethod("POST");
            uploadConnection.setRequestProperty("Connection", "Keep-Alive");
            uploadConnection.connect();
            // The timer starts after connect(), so connection setup is excluded, and it stops once
            // getResponseCode returns, so it covers sending the body and waiting for the server's
            // reply.
            long startTime = System.currentTimeMillis();
            DataOutputStream output = new DataOutputStream(uploadConnection.getOutputStream());
            output.write(bytes, 0, bytes.length);
            output.flush();
            uploadConnection.getResponseCode();
            long endTime = System.currentTimeMillis();
            uploadConnection.disconnect();
            return endTime - startTime;
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
        return -1;
    }

    /**
     * On failure this sends onError and returns 0; the caller ignores the result, so the chunk
     * loop still runs afterwards.
     */
    private long postSmallHttp(URL url) {
        try {
            // 64kB size
            byte[] bytes = new byte[64 * 1024];
            HttpURLConnection uploadConnection = (HttpURLConnection) url.openConnection();
            uploadConnection.setDoOutput(true);
            uploadConnection.setRequestMethod("POST");
            uploadConnection.setRequestProperty("Connection", "Keep-Alive");
            uploadConnection.connect();
            long startTime = System.currentTimeMillis();
            DataOutputStream output = new DataOutputStream(uploadConnection.getOutputStream());
            output.write(bytes, 0, bytes.length);
            output.flush();
            uploadConnection.getResponseCode();
            long endTime = System.currentTimeMillis();
            uploadConnection.disconnect();
            return endTime - startTime;
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
        return 0L;
    }

    private double uploadHttps() {
        try {
            URL url = new URL(this.url);
            postSmallHttps(url);
            long uploadTotalTime = 0L;
            long totalBytes = 0L;
            while (uploadTotalTime <= this.timeLimit) {
                long postSpentTime = postChunkHttps(url);
                if (postSpentTime < 0) return 0.0D;
                totalBytes += 128 * 1024L;
                uploadTotalTime += postSpentTime;
                if (listener != null)
                    listener.onProgress(totalBytes, uploadTotalTime);
            }
            if (listener != null)
                listener.onComplete(totalBytes, uploadTotalTime);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
        return 0.0D;
    }

    private long postChunkHttps(URL url) {
        try {
            //128k size
            byte[] bytes = new byte[128 * 1024];
            HttpsURLConnection uploadConnection = (HttpsURLConnection) url.openConnection();
            uploadConnection.setDoOutput(true);
            uploadConnection.setRequestMethod("POST");
            uploadConnection.setRequestProperty("Connection", "Keep-Alive");
            // Uses the JVM's default TLS socket factory, the same as the download path.
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            uploadConnection.setSSLSocketFactory(sslSocketFactory);
            uploadConnection.connect();
            long startTime = System.currentTimeMillis();
            DataOutputStream output = new DataOutputStream(uploadConnection.getOutputStream());
            output.write(bytes, 0, bytes.length);
            output.flush();
            uploadConnection.getResponseCode();
            long endTime = System.currentTimeMillis();
            uploadConnection.disconnect();
            return endTime - startTime;
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            // Any failure here yields -1, which ends the loop in uploadHttps before onComplete.
            return -1;
        }
    }

    private long postSmallHttps(URL url) {
        try {
            // 64kB size
            byte[] bytes = new byte[64 * 1024];
            HttpsURLConnection uploadConnection = (HttpsURLConnection) url.openConnection();
            uploadConnection.setDoOutput(true);
            uploadConnection.setRequestMethod("POST");
            uploadConnection.setRequestProperty("Connection", "Keep-Alive");
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            uploadConnection.setSSLSocketFactory(sslSocketFactory);
            uploadConnection.connect();
            long startTime = System.currentTimeMillis();
            DataOutputStream output = new DataOutputStream(uploadConnection.getOutputStream());
            output.write(bytes, 0, bytes.length);
            output.flush();
            uploadConnection.getResponseCode();
            long endTime = System.currentTimeMillis();
            uploadConnection.disconnect();
            return endTime - startTime;
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
        return 0L;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The scheme split matches downloads: only lowercase "http:" takes the plain path, and
        // null or any other string goes through the HTTPS helpers, where a failure ends in
        // onError.
        if (url != null && url.startsWith("http:")) {
            uploadHttp();
        } else
            uploadHttps();
    }
}
