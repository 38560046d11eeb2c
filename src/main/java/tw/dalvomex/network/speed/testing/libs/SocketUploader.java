/*
 * Uploads contentLength bytes of random data on its own thread by writing an HTTP/1.1 POST over a
 * raw socket. run connects, sends the headers and streams one reused 256 KiB random buffer until
 * the declared length is reached. It calls onProgress after each full chunk and onFinished with
 * the total and the elapsed time, then reads and logs only the response status line. Exceptions go
 * to onFailure.
 */
package tw.dalvomex.network.speed.testing.libs;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketUploader extends Thread {
    UploadListener listener;
    long elapsed = 0;
    private String url = "";
    /**
     * Sets both the Content-Length header and the number of body bytes written.
     */
    private long contentLength;
    long containerSize = 0;
    long totalBytes = 0;
    HttpsURLConnection con = null;

    public SocketUploader(String url, long contentLength){
        this.url = url;
        this.contentLength = contentLength;
    }

    @SuppressLint("LongLogTag")
    public String readLine(InputStream in) throws IOException {
        int b = 0;
        String line = "";
        if( in!=null ) {
            boolean end = false;
            int c = 0;
            while (!end) {
                try {
                    b = in.read();
                    if (b < 0) {
                        break;
                    } else {
                        c++;
                    }
                    if (((char) b) == '\n') {
                        end = true;
                    } else {
                        if (((char) b) != '\r')
                            line += (char) b;
                    }
                } catch (SocketException e) {
                    return "";
                }
            }
            b = c;
        }
        if (b == 0) return "";
        return line;
    }
    public interface UploadListener {
        void onFinished(long length, long elapsed);
        void onProgress(long length, long elapsed);
        void onFailure(Exception ex);
    }

    public void setListener(UploadListener listener){
        this.listener = listener;
    }
    @SuppressLint("LongLogTag")
    @Override
    public void run() {
        // server upload
        Log.v("SpeedGauge", "Socket upload run url:"+this.url);
        try {
            URL url = new URL(this.url);
            String protocol = url.getProtocol();
            String hostname = url.getHost();
            int port = url.getPort();

            // The request target is the full URL rather than just the path. The blank line after
            // Content-Length ends the headers, and the body follows directly.
            String request = "POST " + this.url + " HTTP/1.1\r\n" +
                    "Host: " + url.getHost() + "\r\n" +
                    "Accept: */*\r\n"+
                    "Content-Length: "+ contentLength + "\r\n\r\n";

            Socket socket = "https".equals(protocol)
                    ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket()
                    : new Socket();
            if (socket instanceof SSLSocket) {
                // check that the server's certificate is for this host, as HttpsURLConnection does
                SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(sslParameters);
            }
            // If the server sends no status line within 5 s, the final readLine throws
            // SocketTimeoutException; it is not a SocketException, so it reaches onFailure.
            socket.setSoTimeout (5000);
            socket.setReuseAddress (true);
            socket.setKeepAlive (true);

            if (port == -1) {
                port = "http".equals(protocol)
                        ? 80
                        : 443
                ;
            }

            Log.v("SpeedGauge", "connect to socket hostname:" + hostname + " , port:" + port);
            socket.connect(new InetSocketAddress(hostname, port));

            socket.getOutputStream().write(request.getBytes());
            socket.getOutputStream().flush();

            // The buffer is filled once and resent, which keeps random generation out of the timed
            // loop.
            Random r = new Random();
            int chunk = 256*1024;
            byte[] data = new byte[chunk];
            r.nextBytes(data);
            // For example, contentLength 1,000,000 gives loop = 3 full chunks of 262,144 bytes
            // (786,432 bytes) and lastDataSize = 213,568.
            int loop = ((int)this.contentLength)/chunk;
            int lastDataSize = ((int)this.contentLength)%chunk;
            // Timing starts after the connect and headers, so elapsed covers only the body writes.
            // A write returns once the data is handed to the socket, not when the server has
            // received it.
            long startTime = System.currentTimeMillis();
            long uploaded = 0;
            for(int i=0; i<loop; i++){
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
                uploaded += chunk;
                if( this.listener!=null )
                    this.listener.onProgress(uploaded, System.currentTimeMillis() - startTime);
            }
            // send the remainder so the body matches Content-Length
            if (lastDataSize > 0) {
                // The remainder is counted only in the onFinished total, not through onProgress.
                socket.getOutputStream().write(data, 0, lastDataSize);
                socket.getOutputStream().flush();
                uploaded += lastDataSize;
            }
            // onFinished fires before the response is read, so a failure while reading the status
            // line still reaches onFailure afterward.
            if (this.listener != null)
                this.listener.onFinished(uploaded, System.currentTimeMillis() - startTime);

            // The status line is only logged; its status is not checked.
            String line = readLine(socket.getInputStream());
            Log.v("SpeedGauge", "read input stream:"+line);
            socket.close();
        } catch(MalformedURLException e) {
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }catch(IOException e){
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }catch(Exception e){
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }

    }


}
