/*
 * Relays download-task events to the fragment. Ping results, completion, HTTP-status errors and
 * exceptions are each posted to the activity's UI thread as a Runnable. Progress is passed
 * straight to the fragment. Its completion Runnable only ever queues large downloads, so this
 * listener keeps large runs going until the fragment's time limit.
 */
package tw.dalvomex.network.speed.testing;

import android.util.Log;

import tw.dalvomex.network.speed.testing.libs.DownloadTask;

class SimpleDownloadCallback implements DownloadTask.DownloadListener {
    final SpeedTestFragment fragment;
    /**
     * When false, ping times still arrive but are not displayed.
     */
    final boolean showPing;

    SimpleDownloadCallback(SpeedTestFragment fragment, boolean showPing) {
        this.fragment = fragment;
        this.showPing = showPing;
    }

    @Override
    public void onPing(long timeMillis) {
        this.fragment.activity.runOnUiThread(new SimpleDownloadPingUpdater(this, timeMillis));
    }

    @Override
    public void onError(Exception e) {
        // To handle exception
        Log.v("DalvoMex", "download test exception:" + e.getMessage());
        this.fragment.activity.runOnUiThread(new SimpleDownloadExceptionReporter(this, e));
    }

    @Override
    public void onComplete(long byteLength, long elapsedTimeMillis) {
        this.fragment.activity.runOnUiThread(new SimpleDownloadProgressUpdater(this, byteLength, elapsedTimeMillis));
    }

    @Override
    public void onProgress(long byteLength, long elapsedTimeMillis) {
        // Called on whatever thread reports progress, with no posting to the UI thread.
        this.fragment.updateDownloadProgress(byteLength, elapsedTimeMillis);
    }

    @Override
    public void onHttpStatusError(int statusCode) {
        Log.v("DalvoMex", "download test error:" + statusCode);
        this.fragment.activity.runOnUiThread(new SimpleDownloadErrorReporter(this));
    }
}
