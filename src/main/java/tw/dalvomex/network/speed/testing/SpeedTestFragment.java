/*
 * Runs a network speed-test screen: it waits for connectivity, picks a test server, then measures
 * ping, download and upload speed and shows them on a gauge, text fields and a progress bar.
 * onCreateView detects a country code and registers a NetworkChangeReceiver. The first
 * available-network callback starts a ServerFinder thread, and its result fills the download and
 * upload URLs and shows the start button. The start button checks connectivity and those URLs,
 * clears the results, and then runs one of two paths: the socket downloader followed by the socket
 * uploader, or a chain of DownloadTask runs. Callbacks from worker threads post their UI work
 * through runOnUiThread.
 */
package tw.dalvomex.network.speed.testing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.net.URL;

import tw.dalvomex.network.speed.testing.libs.DownloadTask;
import tw.dalvomex.network.speed.testing.libs.GaugeView;
import tw.dalvomex.network.speed.testing.libs.ServerFinder;
import tw.dalvomex.network.speed.testing.libs.SocketDownloader;
import tw.dalvomex.network.speed.testing.libs.SocketUploader;
import tw.dalvomex.network.speed.testing.libs.UploadTask;

/**
 * Listens for both connectivity changes and server-search results, so those callbacks arrive here
 * and set the state the start button later checks.
 */
public class SpeedTestFragment extends Fragment implements NetworkChangeReceiver.NetworkChangeListener, ServerFinder.ServerListener {
    /**
     * Host activity captured in onAttach. Every dialog, string lookup, receiver registration and
     * runOnUiThread call goes through it, so it must be set before onCreateView runs.
     */
    protected AppCompatActivity activity;
    /**
     * Download URLs for each image size, filled by the server callbacks. The 2000, 3000 and 4000
     * ones are the ones the download runs read.
     */
    private String smallFileUrl;
    private String mediumFileUrl;
    private String largeFileUrl2000;
    private String largeFileUrl3000;
    private String largeFileUrl4000;

    /**
     * Upload target. The start button refuses to run while it is null or shorter than 8
     * characters.
     */
    private String uploadUrl;
    View rootView;
    long timeoutMillis;
    private int pingCount;

    private int downloadCount;
    /**
     * Offsets added to each download progress report before the speed is computed.
     * resetAndStartDownload zeroes them.
     */
    long baseBytes;
    long baseTime;
    /**
     * Cumulative download bytes and milliseconds, recomputed on every progress report as base plus
     * the reported value.
     */
    private long totalBytes;
    private long totalTime;
    /**
     * Number of times each download size has been started in the current run.
     * resetAndStartDownload zeroes all three.
     */
    int smallRunCount;
    int mediumRunCount;
    private int largeRunCount;
    /**
     * Download result. startDownloadTest resets it to zero, and its onComplete writes it to the
     * screen only when it is above zero.
     */
    double downloadSpeed;

    /**
     * Readiness check for the start button: empty from onCreate until a server callback fills it.
     */
    private String serverHost;
    private long uploadSize;
    private long uploadBytes;
    private long uploadTime;
    /**
     * Highest upload rate seen in the current upload, in Mbps. The finish handlers show this peak
     * rather than the last sample.
     */
    private double uploadSpeed;
    /**
     * Country code from detectCountry, matched case-insensitively to choose the fallback test
     * server.
     */
    private String countryCode;
    private String operatorName;
    /**
     * Set once in onCreateView, so a recreated view neither detects the country nor registers the
     * receiver again.
     */
    private boolean initialized;
    /**
     * Latched on the first available-network callback. Later callbacks return early, so only one
     * server search is set off this way.
     */
    private boolean networkAvailable;
    /**
     * True when the server search gave no usable URL and the country fallback is in use. startTest
     * then picks the socket-based test instead of the DownloadTask chain.
     */
    private boolean useDefaultServers;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Background server search. It is replaced when absent or finished, and interrupted in
     * onDestroy.
     */
    private ServerFinder ispThread;

    /**
     * Start button handler. It refuses to start without a connected active network or without
     * server URLs, which onCreate leaves empty until a server callback fills them.
     */
    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null || activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
                showErrorDialog(activity.getString(R.string.msg_nonetwork));
                return;
            }
            if (serverHost == null || serverHost.length() == 0 || largeFileUrl2000 == null || largeFileUrl2000.length() < 8 || uploadUrl == null || uploadUrl.length() < 8) {
                showErrorDialog(activity.getString(R.string.msg_server_notfound));
                return;
            }
            // Results are cleared before startTest, so the run begins from placeholders and a
            // 0..100 progress bar.
            resetResults();
            startTest();
        }
    };

    /**
     * Starts a background download of the 2000x2000 file URL, bumping smallRunCount first. The
     * attached callback gets this fragment and the showPing flag.
     */
    final void runSmallDownload(boolean showPing) {
        smallRunCount++;
        DownloadTask downloadTask = new DownloadTask(largeFileUrl2000);
        downloadTask.setListener(new ShortRetryDownloadCallback(this, showPing));
        downloadTask.start();
    }

    /**
     * Same pattern as runSmallDownload, but with the 3000x3000 file URL, mediumRunCount and a
     * LongRetryDownloadCallback.
     */
    final void runMediumDownload(boolean showPing) {
        mediumRunCount++;
        DownloadTask downloadTask = new DownloadTask(largeFileUrl3000);
        downloadTask.setListener(new LongRetryDownloadCallback(this, showPing));
        downloadTask.start();
    }

    /**
     * Same pattern with the 4000x4000 file URL, largeRunCount and a SimpleDownloadCallback.
     */
    final void runLargeDownload(boolean showPing) {
        largeRunCount++;
        DownloadTask downloadTask = new DownloadTask(largeFileUrl4000);
        downloadTask.setListener(new SimpleDownloadCallback(this, showPing));
        downloadTask.start();
    }

    /**
     * Builds a download URL by appending path to a base chosen from countryCode. A null or
     * unmatched code gets the same default base in both branches. For example, a countryCode of
     * "jp" matches the JP branch case-insensitively, and random2000x2000.jpg is appended to that
     * base.
     */
    private String buildServerUrl(String path) {
        StringBuilder builder;
        String serverUrl = "http://speedtest.tds.net/speedtest/";
        if (this.countryCode == null) {
            builder = new StringBuilder();
        } else if (this.countryCode.equalsIgnoreCase("TW")) {
            builder = new StringBuilder();
            serverUrl = "http://ty1.chtm.hinet.net/speedtest/";
        } else if (this.countryCode.equalsIgnoreCase("JP")) {
            builder = new StringBuilder();
            serverUrl = "http://speed.open.ad.jp/";
        } else if (this.countryCode.equalsIgnoreCase("US")) {
            builder = new StringBuilder();
            serverUrl = "http://speedtest.itprosusa.com/speedtest/";
        } else if (this.countryCode.equalsIgnoreCase("DE")) {
            builder = new StringBuilder();
            serverUrl = "http://ookla1.kues-data.de/speedtest/";
        } else if (this.countryCode.equalsIgnoreCase("BR")) {
            builder = new StringBuilder();
            serverUrl = "https://speedtest.fornet.com.br/speedtest/";
        } else if (this.countryCode.equalsIgnoreCase("AR")) {
            builder = new StringBuilder();
            serverUrl = "http://www.testwilnet.com.ar/speedtest/";
        } else {
            builder = new StringBuilder();
        }
        builder.append(serverUrl);
        builder.append(path);
        return builder.toString();
    }

    /**
     * Uses the same country-to-base table as buildServerUrl, with upload.php appended. Both tables
     * must be edited together to keep download and upload on one host.
     */
    private String getUploadUrl() {
        return (this.countryCode == null ? "http://speedtest.tds.net/speedtest/" : (this.countryCode.equalsIgnoreCase("TW") ? "http://ty1.chtm.hinet.net/speedtest/" : (this.countryCode.equalsIgnoreCase("JP") ? "http://speed.open.ad.jp/" : (this.countryCode.equalsIgnoreCase("US") ? "http://speedtest.itprosusa.com/speedtest/" : (this.countryCode.equalsIgnoreCase("DE") ? "http://ookla1.kues-data.de/speedtest/" : (this.countryCode.equalsIgnoreCase("BR") ? "https://speedtest.fornet.com.br/speedtest/" : (this.countryCode.equalsIgnoreCase("AR") ? "http://www.testwilnet.com.ar/speedtest/" : "http://speedtest.tds.net/speedtest/"))))))) + "upload.php";
    }

    /**
     * Prefers the country of the mobile network. If telephony throws, returns null, or gives
     * anything other than two characters, the country of the current locale is used instead.
     */
    private void detectCountry() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            this.countryCode = telephonyManager.getNetworkCountryIso();
            this.operatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            Log.v("DalvoMex", "Exception:" + e.getMessage());
            // Empty rather than null, so the length check below can run without a null test.
            this.countryCode = "";
        }
        if (this.countryCode == null) {
            this.countryCode = "";
        }
        if (this.countryCode.length() != 2) {
            this.countryCode = activity.getResources().getConfiguration().locale.getCountry();
        }
    }

    // Maps a speed in Mbps onto the gauge's 0..1000 scale.
    private int speedToGaugeValue(double Mbps) {
        // Example: 16 Mbps gives sqrt 4, 1.3^4 = 2.8561 and 1 - 1/2.8561 = 0.6499, so 649. 100
        // Mbps gives 927, and 0 gives 0. The value climbs steeply at low speeds and approaches
        // 1000 only for very large speeds.
        return (int)((1.0D - 1.0D / Math.pow(1.3D, Math.sqrt(Mbps))) * 1000.0D);
    }

    /**
     * Posted to the UI thread. useDefaultServers picks between the socket download-then-upload
     * test and the DownloadTask chain.
     */
    private void startTest() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useDefaultServers) {
                    startDownloadTest();
                } else {
                    resetAndStartDownload();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable alert whose single close button only dismisses it. It is skipped when
     * the activity is finishing, because the dialog needs that activity's window.
     */
    final void showErrorDialog(String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(reason);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Like showErrorDialog, but closing this dialog also finishes the host activity.
     */
    private void showFatalErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Network-lost layout: shows the server status area and the start button, and hides the
     * search, test and button areas. It writes the status text and then raises the dialog that
     * ends the activity when closed.
     */
    private void showNetworkError(String statusText) {
        LinearLayout serverStatusLayout = rootView.findViewById(R.id.layoutServerStatus);
        if (serverStatusLayout != null) {
            serverStatusLayout.setVisibility(View.VISIBLE);
        }
        RelativeLayout searchLayout = rootView.findViewById(R.id.layoutSearch);
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
        LinearLayout speedTestLayout = rootView.findViewById(R.id.layoutSpeedTest);
        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.GONE);
        }
        LinearLayout buttonLayout = rootView.findViewById(R.id.layoutButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.GONE);
        }
        Button connectButton = rootView.findViewById(R.id.btnStart);
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setOnClickListener(connectClickListener);
        }
        TextView networkStatusText = rootView.findViewById(R.id.textNetworkStatus);
        if (networkStatusText != null) {
            networkStatusText.setText(statusText);
        }
        showFatalErrorDialog(statusText);
    }

    /**
     * Searching layout: the search area and spinner are visible, and the test and button areas are
     * hidden. The search label is hidden although its text is set; the status line carries the
     * same text.
     */
    private void showSearching() {
        RelativeLayout searchLayout = rootView.findViewById(R.id.layoutSearch);
        if (searchLayout != null) {
            searchLayout.setVisibility(View.VISIBLE);
        }
        TextView searchTextView = rootView.findViewById(R.id.textSearch);
        if (searchTextView != null) {
            searchTextView.setVisibility(View.GONE);
            searchTextView.setText(activity.getString(R.string.text_search));
        }
        ProgressBar searchProgressBar = rootView.findViewById(R.id.SearchBar);
        if (searchProgressBar != null) {
            searchProgressBar.setVisibility(View.VISIBLE);
        }
        LinearLayout speedTestLayout = rootView.findViewById(R.id.layoutSpeedTest);
        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.GONE);
        }
        LinearLayout buttonLayout = rootView.findViewById(R.id.layoutButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.GONE);
        }
        TextView networkStatusText = rootView.findViewById(R.id.textNetworkStatus);
        if (networkStatusText != null) {
            networkStatusText.setText(activity.getString(R.string.text_search));
        }
    }

    /**
     * Ready layout after a server is chosen: the button area and start button are visible, the
     * search and test areas are hidden, and the status line names the server.
     */
    private void showIdleState(String statusText) {
        RelativeLayout searchLayout = rootView.findViewById(R.id.layoutSearch);
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
        LinearLayout speedTestLayout = rootView.findViewById(R.id.layoutSpeedTest);
        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.GONE);
        }
        LinearLayout buttonLayout = rootView.findViewById(R.id.layoutButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        Button connectButton = rootView.findViewById(R.id.btnStart);
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setOnClickListener(connectClickListener);
        }
        TextView networkStatusText = rootView.findViewById(R.id.textNetworkStatus);
        if (networkStatusText != null) {
            networkStatusText.setText(statusText);
        }
    }

    /**
     * Same ready layout as showIdleState, but leaves the status line untouched. It runs when a
     * test ends or fails.
     */
    final void showStartButton() {
        RelativeLayout searchLayout = rootView.findViewById(R.id.layoutSearch);
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
        LinearLayout speedTestLayout = rootView.findViewById(R.id.layoutSpeedTest);
        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.GONE);
        }
        LinearLayout buttonLayout = rootView.findViewById(R.id.layoutButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        Button connectButton = rootView.findViewById(R.id.btnStart);
        if (connectButton != null) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setOnClickListener(connectClickListener);
        }
    }

    /**
     * Called from download callbacks; posts the work to the UI thread, where the totals are the
     * base offsets plus the reported values.
     */
    final void updateDownloadProgress(final long bytes, final long duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalBytes = baseBytes + bytes;
                totalTime = baseTime + duration;
                // Totals are updated before this check, but nothing is drawn until at least 65536
                // bytes have arrived and the time is positive. This also keeps the division below
                // away from zero.
                if (bytes < 65536L || duration <= 0) {
                    return;
                }
                // Computes bits per second divided by one million, rounded half-up to two places.
                // Example: 2,500,000 bytes over 2000 ms gives 20,000,000 bits / 2 s = 10,000,000
                // bit/s = 10.00 Mbps.
                BigDecimal speed = new BigDecimal(totalBytes * 8.0D / (totalTime / 1000.0D) / 1E06).setScale(2, BigDecimal.ROUND_HALF_UP);
                TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
                if (speedTestResultTextView != null) {
                    speedTestResultTextView.setText(speed + " Mbps");
                }
                TextView downloadTextView = rootView.findViewById(R.id.textDownloadResult);
                if (downloadTextView != null) {
                    downloadTextView.setText(speed + " Mbps");
                }
                GaugeView gauge = rootView.findViewById(R.id.gaugeSpeedTest);
                gauge.setValue(speedToGaugeValue(speed.doubleValue()));
                BigDecimal hundred = new BigDecimal("100");
                // Progress is elapsed time as a percentage of a fixed 23000 ms. At 11500 ms it is
                // 11500 * 100 / 23000 = 50.00, so the bar reads 50. ProgressBar clamps anything
                // past its max of 100.
                BigDecimal totalMs = new BigDecimal(23000);
                BigDecimal elapsedTime = new BigDecimal(totalTime);
                BigDecimal progress = BigDecimal.ZERO;
                if (totalMs.compareTo(BigDecimal.ZERO) != 0) {
                    progress = elapsedTime.multiply(hundred).divide(totalMs, 2, BigDecimal.ROUND_HALF_UP);
                }
                ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress.intValue());
                }
            }
        });
    }

    /**
     * Puts the screen into test mode: the test area is visible, the search and button areas are
     * hidden, and labels return to their placeholder strings. The gauge goes to 0, and the
     * progress bar gets the 0..100 range that both progress updaters compute against.
     */
    private void resetResults() {
        RelativeLayout searchLayout = rootView.findViewById(R.id.layoutSearch);
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
        LinearLayout speedTestLayout = rootView.findViewById(R.id.layoutSpeedTest);
        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.VISIBLE);
        }
        LinearLayout buttonLayout = rootView.findViewById(R.id.layoutButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.GONE);
        }
        TextView speedTestTextView = rootView.findViewById(R.id.textSpeedTest);
        if (speedTestTextView != null) {
            speedTestTextView.setText(activity.getString(R.string.text_empty_string));
        }
        GaugeView gauge = rootView.findViewById(R.id.gaugeSpeedTest);
        if (gauge != null) {
            gauge.setValue(0);
        }
        TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
        if (speedTestResultTextView != null) {
            speedTestResultTextView.setText(activity.getString(R.string.text_empty_string));
        }
        TextView pingTextView = rootView.findViewById(R.id.textPingResult);
        if (pingTextView != null) {
            pingTextView.setText(activity.getString(R.string.text_ping));
        }
        TextView downloadTextView = rootView.findViewById(R.id.textDownloadResult);
        if (downloadTextView != null) {
            downloadTextView.setText(activity.getString(R.string.text_download));
        }
        TextView uploadTextView = rootView.findViewById(R.id.textUploadResult);
        if (uploadTextView != null) {
            uploadTextView.setText(activity.getString(R.string.text_upload));
        }
        ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
    }

    /**
     * Unlike the download updater, this uses only the reported bytes and duration, with no base
     * offsets, and keeps the highest rate seen in uploadSpeed.
     */
    private void updateUploadProgress(final long bytes, final long duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bytes < 65536L || duration <= 0) {
                    return;
                }
                // Example: 1,048,576 bytes in 1000 ms gives 8,388,608 bit/s, shown as 8.39 Mbps.
                double Mbps = bytes * 8.0D / (duration / 1000.0D) / 1E06;
                if (Mbps > uploadSpeed) {
                    uploadSpeed = Mbps;
                }
                BigDecimal speed = new BigDecimal(Mbps).setScale(2, BigDecimal.ROUND_HALF_UP);
                TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
                if (speedTestResultTextView != null) {
                    speedTestResultTextView.setText(speed + " Mbps");
                }
                TextView uploadTextView = rootView.findViewById(R.id.textUploadResult);
                if (uploadTextView != null) {
                    uploadTextView.setText(speed + " Mbps");
                }
                GaugeView gauge = rootView.findViewById(R.id.gaugeSpeedTest);
                gauge.setValue(speedToGaugeValue(speed.doubleValue()));
                BigDecimal hundred = new BigDecimal("100");
                // Upload progress uses a fixed 21000 ms span, so 10500 ms reads 50.
                BigDecimal totalMs = new BigDecimal(21000);
                BigDecimal elapsedTime = new BigDecimal(duration);
                BigDecimal progress = BigDecimal.ZERO;
                if (totalMs.compareTo(BigDecimal.ZERO) != 0) {
                    progress = elapsedTime.multiply(hundred).divide(totalMs, 2, BigDecimal.ROUND_HALF_UP);
                }
                ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress.intValue());
                }
            }
        });
    }

    /**
     * Socket-based upload of uploadSize bytes (8388608, which is 8 * 1024 * 1024) to uploadUrl,
     * started when the socket download completes. The speed and byte fields are reset first, so
     * the peak in uploadSpeed belongs to this run.
     */
    private void startUploadTest() {
        TextView speedTestTextView = rootView.findViewById(R.id.textSpeedTest);
        if (speedTestTextView != null) {
            speedTestTextView.setText(activity.getString(R.string.text_upload_testing));
        }
        ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
        if (speedTestResultTextView != null) {
            speedTestResultTextView.setText(activity.getString(R.string.text_empty_string));
        }
        uploadSize = 8388608L;
        uploadSpeed = 0.0D;
        uploadBytes = 0L;
        uploadTime = 0L;
        SocketUploader uploader = new SocketUploader(uploadUrl, uploadSize);
        uploader.setListener(new SocketUploader.UploadListener() {
            @Override
            public void onFinished(long bytes, long duration) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BigDecimal speed = new BigDecimal(uploadSpeed).setScale(2, BigDecimal.ROUND_HALF_UP);
                                TextView uploadTextView = rootView.findViewById(R.id.textUploadResult);
                                if (uploadTextView != null) {
                                    uploadTextView.setText(speed + " Mbps");
                                }
                                showStartButton();
                            }
                        });
                    }
                });
            }

            @Override
            public void onProgress(long bytes, long duration) {
                updateUploadProgress(bytes, duration);
            }

            @Override
            public void onFailure(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartButton();
                    }
                });
            }
        });
        uploader.start();
    }

    /**
     * Same flow as startUploadTest, but uses UploadTask, which is given only the URL; uploadSize
     * is still set here.
     */
    final void startUploadTestAlt() {
        TextView speedTestTextView = rootView.findViewById(R.id.textSpeedTest);
        if (speedTestTextView != null) {
            speedTestTextView.setText(activity.getString(R.string.text_upload_testing));
        }
        ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
        if (speedTestResultTextView != null) {
            speedTestResultTextView.setText(activity.getString(R.string.text_empty_string));
        }
        uploadSize = 8388608L;
        uploadSpeed = 0.0D;
        uploadBytes = 0L;
        uploadTime = 0L;
        UploadTask uploadTask = new UploadTask(uploadUrl);
        uploadTask.setListener(new UploadTask.UploadListener() {
            @Override
            public void onComplete(long bytes, long duration) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BigDecimal speed = new BigDecimal(uploadSpeed).setScale(2, BigDecimal.ROUND_HALF_UP);
                        TextView uploadTextView = rootView.findViewById(R.id.textUploadResult);
                        if (uploadTextView != null) {
                            uploadTextView.setText(speed + " Mbps");
                        }
                        showStartButton();
                    }
                });
            }

            @Override
            public void onProgress(long bytes, long duration) {
                updateUploadProgress(bytes, duration);
            }

            @Override
            public void onError(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartButton();
                    }
                });
            }
        });
        uploadTask.start();
    }

    /**
     * Socket-based download of the 4000x4000 file. On completion it moves straight into
     * startUploadTest, so both phases run from one tap. A failure or bad response ends the chain,
     * restores the start button and shows a dialog.
     */
    private void startDownloadTest() {
        TextView speedTestTextView = rootView.findViewById(R.id.textSpeedTest);
        if (speedTestTextView != null) {
            speedTestTextView.setText(activity.getString(R.string.text_download_testing));
        }
        ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
        if (speedTestResultTextView != null) {
            speedTestResultTextView.setText(activity.getString(R.string.text_empty_string));
        }
        // Totals and the stored result are zeroed before the new download.
        totalBytes = 0L;
        totalTime = 0L;
        downloadSpeed = 0.0D;
        SocketDownloader downloader = new SocketDownloader(largeFileUrl4000);
        downloader.setListener(new SocketDownloader.DownloadListener() {
            @Override
            public void onLatency(final long latency) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView pingTextView = rootView.findViewById(R.id.textPingResult);
                        if (pingTextView != null) {
                            pingTextView.setText(latency + " ms");
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Exception exception) {
                Log.v("DalvoMex", "download test exception:" + exception.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartButton();
                        showErrorDialog(activity.getString(R.string.msg_download_test_exception) + exception.getMessage());
                    }
                });
            }

            @Override
            public void onComplete(long bytes, long duration) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a positive downloadSpeed replaces the text; otherwise the last live
                        // rate written by updateDownloadProgress stays on screen.
                        if (downloadSpeed > 0) {
                            BigDecimal speed = new BigDecimal(downloadSpeed).setScale(2, BigDecimal.ROUND_HALF_UP);
                            TextView downloadTextView = rootView.findViewById(R.id.textDownloadResult);
                            if (downloadTextView != null) {
                                downloadTextView.setText(speed + " Mbps");
                            }
                        }
                        startUploadTest();
                    }
                });
            }

            @Override
            public void onProgress(long bytesDownloaded, long duration) {
                updateDownloadProgress(bytesDownloaded, duration);
            }

            @Override
            public void onBadResponse(int responseCode) {
                Log.v("DalvoMex", "download test error:" + responseCode);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartButton();
                        showErrorDialog(activity.getString(R.string.msg_download_test_error));
                    }
                });
            }
        });
        downloader.start();
    }

    /**
     * DownloadTask-chain path: resets every speed field, offset, total and counter, then starts
     * the 2000x2000 download with the ping flag set. Further steps are left to the callback
     * attached in runSmallDownload.
     */
    private void resetAndStartDownload() {
        TextView speedTestTextView = rootView.findViewById(R.id.textSpeedTest);
        if (speedTestTextView != null) {
            speedTestTextView.setText(activity.getString(R.string.text_download_testing));
        }
        ProgressBar progressBar = rootView.findViewById(R.id.progressSpeedTest);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        TextView speedTestResultTextView = rootView.findViewById(R.id.textSpeedTestResult);
        if (speedTestResultTextView != null) {
            speedTestResultTextView.setText(activity.getString(R.string.text_empty_string));
        }
        downloadSpeed = 0.0D;
        baseBytes = 0L;
        baseTime = 0L;
        totalBytes = 0L;
        totalTime = 0L;
        pingCount = 0;
        downloadCount = 0;
        smallRunCount = 0;
        mediumRunCount = 0;
        largeRunCount = 0;
        runSmallDownload(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Server-search success. It first fills every URL from the country table and marks the default
     * path. It then overrides them from the chosen server when that server's URL is longer than 8
     * characters. All of this runs on the UI thread, where the start button reads these fields.
     */
    @Override
    public void onServerSelected(final ServerFinder.ServerInfo selectedServer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadUrl = getUploadUrl();
                smallFileUrl = buildServerUrl("random500x500.jpg");
                mediumFileUrl = buildServerUrl("random1000x1000.jpg");
                largeFileUrl2000 = buildServerUrl("random2000x2000.jpg");
                largeFileUrl3000 = buildServerUrl("random3000x3000.jpg");
                largeFileUrl4000 = buildServerUrl("random4000x4000.jpg");
                useDefaultServers = true;
                String selectedUrl = selectedServer.url;
                if (selectedUrl != null && selectedUrl.length() > 8) {
                    uploadUrl = selectedServer.url.replace("https://", "http://");
                    String base = uploadUrl.replace(selectedUrl.split("/")[selectedUrl.split("/").length - 1], "");
                    smallFileUrl = base + "random500x500.jpg";
                    mediumFileUrl = base + "random1000x1000.jpg";
                    largeFileUrl2000 = base + "random2000x2000.jpg";
                    largeFileUrl3000 = base + "random3000x3000.jpg";
                    largeFileUrl4000 = base + "random4000x4000.jpg";
                    useDefaultServers = false;
                }
                // serverHost becomes the host of the largest download URL. If that URL cannot be
                // parsed, the exception is swallowed and serverHost keeps the full upload URL,
                // which still passes the start button's non-empty check.
                serverHost = uploadUrl;
                if (serverHost.startsWith("http:") || serverHost.startsWith("https:")) {
                    try {
                        URL url = new URL(largeFileUrl4000);
                        serverHost = url.getHost();
                    } catch (Exception e) {
                    }
                }
                // The status label names the server from the first field longer than one
                // character: sponsor, then ISP, then the mobile operator, otherwise a fixed
                // placeholder.
                String statusText = activity.getString(R.string.text_connectto) + " : ";
                String sponsor = selectedServer.sponsor;
                if (sponsor != null && sponsor.length() > 1) {
                    statusText = statusText + selectedServer.sponsor;
                } else if (selectedServer.isp != null && selectedServer.isp.length() > 1) {
                    statusText = statusText + selectedServer.isp;
                } else if (operatorName != null && operatorName.length() > 1) {
                    statusText = statusText + operatorName;
                } else {
                    statusText = statusText + " Unkonw Telecom";
                }
                showIdleState(statusText);
            }
        });
    }

    /**
     * Starts the server search once: after the first call sets networkAvailable, later calls
     * return at once.
     */
    @Override
    public void onNetworkAvailable(boolean isAvailable) {
        Log.v("DalvoMex", "network is available() : " + networkAvailable);

        if (networkAvailable) {
            return;
        }
        showSearching();
        networkAvailable = true;
        // A null or finished thread is replaced with a new one set up with the country code and
        // this listener. A thread is started only in the NEW state, because Thread.start on an
        // already started thread throws IllegalThreadStateException.
        if (ispThread == null || !ispThread.isAlive()) {
            ispThread = new ServerFinder();
            ispThread.setCountryCode(countryCode);
            ispThread.setListener(this);
        }

        if (ispThread.getState() == Thread.State.NEW) {
            ispThread.start();
        }
    }

    @Override
    public void onServerFinished(int errorCode, final ServerFinder.ServerInfo finalServerInfo) {
        Log.v("DalvoMex", "onISPDataError");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadUrl = getUploadUrl();
                smallFileUrl = buildServerUrl("random500x500.jpg");
                mediumFileUrl = buildServerUrl("random1000x1000.jpg");
                largeFileUrl2000 = buildServerUrl("random2000x2000.jpg");
                largeFileUrl3000 = buildServerUrl("random3000x3000.jpg");
                largeFileUrl4000 = buildServerUrl("random4000x4000.jpg");

                serverHost = uploadUrl;
                if (serverHost.startsWith("http:") || serverHost.startsWith("https:")) {
                    try {
                        URL url = new URL(largeFileUrl4000);
                        serverHost = url.getHost();
                    } catch (Exception e) {
                    }
                }
                useDefaultServers = false;
                String statusText = activity.getString(R.string.text_connectto) + " : ";
                // Status text names the ISP from the result when it is present and longer than one
                // character, otherwise a fixed placeholder.
                if (finalServerInfo != null && finalServerInfo.isp != null && finalServerInfo.isp.length() > 1) {
                    statusText = statusText + finalServerInfo.isp;
                } else {
                    statusText = statusText + " Unkonw Telecom";
                }
                showIdleState(statusText);
            }
        });
    }

    /**
     * Posts the network-lost layout to the UI thread; its dialog finishes the activity when
     * closed.
     */
    @Override
    public void onNetworkUnavailable() {
        Log.v("DalvoMex", "onNetworkUnavailable");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNetworkError(activity.getString(R.string.text_network_error));
            }
        });
    }

    /**
     * Takes the host from the attach context when it is an AppCompatActivity, falling back to
     * getActivity. If neither is, activity stays null and later calls through it throw
     * NullPointerException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            this.activity = (AppCompatActivity) context;
        }

        if (this.activity == null) {
            if (getActivity() instanceof AppCompatActivity) {
                this.activity = (AppCompatActivity) getActivity();
            }
        }
    }

    /**
     * Empty URL and host strings make the start button refuse to run until a server callback
     * replaces them. timeoutMillis is set to 20000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initialized = false;
        this.networkAvailable = false;
        this.smallFileUrl = "";
        this.mediumFileUrl = "";
        this.largeFileUrl2000 = "";
        this.largeFileUrl3000 = "";
        this.largeFileUrl4000 = "";
        this.uploadUrl = "";
        this.serverHost = "";
        this.timeoutMillis = 20000L;
    }

    /**
     * The layout is inflated on every call, but setup runs only the first time: country detection,
     * the no-connection status, a hidden but wired start button, the searching layout and
     * registration of the connectivity receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        this.rootView = inflater.inflate(R.layout.speedmain_fragment, container, false);

        if (!this.initialized) {
            this.initialized = true;
            detectCountry();

            TextView statusText = rootView.findViewById(R.id.textNetworkStatus);
            if (statusText != null) {
                statusText.setText(activity.getString(R.string.text_noconnection));
            }

            Button connectButton = rootView.findViewById(R.id.btnStart);
            if (connectButton != null) {
                connectButton.setVisibility(View.INVISIBLE);
                connectButton.setOnClickListener(connectClickListener);
            }

            showSearching();

            // An existing receiver is cleared and reused rather than replaced.
            if (networkReceiver == null) {
                networkReceiver = new NetworkChangeReceiver();
            } else {
                networkReceiver.clear();
            }
            networkReceiver.setListener(this);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered for CONNECTIVITY_ACTION broadcasts; the receiver reports to this fragment
            // through the listener set above.
            activity.registerReceiver(networkReceiver, filter);
        }

        return this.rootView;
    }

    /**
     * Unregisters the receiver registered in onCreateView. If the server search is still running,
     * it interrupts it and then blocks the calling thread for 500 ms.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(networkReceiver);
        if (ispThread != null && ispThread.isAlive()) {
            ispThread.interrupt();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
