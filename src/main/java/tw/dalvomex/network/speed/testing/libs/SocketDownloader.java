/*
 * Downloads one URL on its own thread over a raw socket, writing an HTTP/1.1 GET by hand and
 * timing the body transfer. run connects, reports the connect time through onLatency and checks
 * the status line. It then skips the headers with readLine and reads the body in 16 KiB blocks,
 * calling onProgress after each block and onComplete at end of stream. Exceptions go to onFailure
 * and a non-200 status to onBadResponse(1), all on this thread.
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
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SocketDownloader extends Thread {
    public String url = "";
    long startTime = 0;
    long endTime = 0;
    double speedA = 0;
    double speedB = 0;
    double speedC = 0;
    boolean finished = false;
    double ratio = 0;
    int threadCount = 8;
    HttpsURLConnection con = null;
    DownloadListener listener;

    public SocketDownloader(String url){
        this.url = url;
    }

    private final TrustManager[] trustAllCerts = new TrustManager[] {
        new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }
    };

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
            // b now holds the count of bytes read, so the check below returns empty when nothing
            // was read.
            b = c;
        }
        if (b == 0) return "";
        return line;
    }

    public interface DownloadListener {
        void onLatency(long latency);
        void onFailure(Exception ex);
        void onComplete(long length, long elapsed);
        void onProgress(long length, long elapsed);
        void onBadResponse(int code);
    }

    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void run() {
        try {
            URL downloadUrl = new URL(this.url);
            String protocol = downloadUrl.getProtocol();
            String hostname = downloadUrl.getHost();
            int port = downloadUrl.getPort();

            Log.v("SpeedGauge", "Socket download file:" + downloadUrl.getPath());
            // Connection: close makes the server end the stream after the body, and that end is
            // what stops the read loop at -1. getFile keeps any query string.
            String request = "GET " + downloadUrl.getFile() + " HTTP/1.1\r\nHost: " + downloadUrl.getHost() + "\r\nConnection: close\r\n\r\n";

            Socket socket = "https".equals(protocol)
                    ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket()
                    : new Socket();
            if (socket instanceof SSLSocket) {
                // check that the server's certificate is for this host, as HttpsURLConnection does
                SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(sslParameters);
            }
            // A read that stalls for 5 s throws SocketTimeoutException, an IOException, which ends
            // the run through onFailure.
            socket.setSoTimeout (5000);
            socket.setReuseAddress (true);
            socket.setKeepAlive (true);
            socket.setReceiveBufferSize(64*1024);
            // getPort is -1 when the URL has no explicit port; any protocol other than http
            // defaults to 443.
            if (port == -1) {
                port = "http".equals(protocol)
                        ? 80
                        : 443
                ;
            }

            long startTime = System.currentTimeMillis();

            // connect makes only the TCP connection; for https the TLS handshake happens at the
            // first write below, so onLatency leaves it out.
            socket.connect(new InetSocketAddress(hostname, port));

            long connTime = System.currentTimeMillis();

            if( this.listener!=null )
                this.listener.onLatency(connTime-startTime);

            socket.getOutputStream().write(request.getBytes());
            socket.getOutputStream().flush();
            String line = readLine(socket.getInputStream());
            Log.v("SpeedGauge", "read input stream:"+line);

            // Expects a status line such as "HTTP/1.1 200 OK". Any other line, including an empty
            // one from a failed read, gives onBadResponse(1) and ends the run.
            if(!line.contains(" 200") || !line.contains(" OK")){
                if( this.listener!=null ) {
                    this.listener.onBadResponse(1);
                }
                socket.close();
                return;
            }

            // skip the headers: only the body counts as downloaded
            while (readLine(socket.getInputStream()).length() > 0) { }

            byte[] buf = new byte[16*1024];
            long downloaded = 0;

            int read = 0;
            // Timing starts after the headers, so elapsed covers only the body. Every byte after
            // the blank line is counted, including any transfer-encoding framing.
            long readStartTime = System.currentTimeMillis();
            // After each read, which may return fewer than 16 KiB, onProgress gets the running
            // total and the milliseconds since readStartTime.
            while ((read = socket.getInputStream().read(buf)) != -1) {
                downloaded += read;
                if( this.listener!=null ) {
                    this.listener.onProgress(downloaded, System.currentTimeMillis() - readStartTime);
                }
            }
            if( this.listener!=null ) {
                this.listener.onComplete(downloaded, System.currentTimeMillis() - readStartTime);
            }
            socket.close();
        } catch(MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it must be caught before it.
            Log.v("SpeedGauge", "Socket download IOException:"+e.getMessage());
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }catch(IOException e){
            Log.v("SpeedGauge", "Socket download IOException:\n"+e.getMessage());
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }catch(Exception e){
            Log.v("SpeedGauge", "Socket download Exception:\n"+e.getMessage());
            if( this.listener!=null ) {
                this.listener.onFailure(e);
            }
        }
    }

}
