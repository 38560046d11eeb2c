/*
 * Relays download-task events to the fragment. Ping results, completion, HTTP-status errors and
 * exceptions are each wrapped in a Runnable and posted to the activity's UI thread. Progress goes
 * straight to the fragment. The completion Runnable picks the next download, so this listener
 * drives a repeating chain of runs.
 */
package tw.dalvomex.network.speed.testing;

import android.util.Log;

import tw.dalvomex.network.speed.testing.libs.DownloadTask;

class LongRetryDownloadCallback implements DownloadTask.DownloadListener {
    final SpeedTestFragment fragment;
    /**
     * When false, ping times still arrive but are not displayed.
     */
    final boolean showPing;

    LongRetryDownloadCallback(SpeedTestFragment fragment, boolean showPing) {
        this.fragment = fragment;
        this.showPing = showPing;
    }

    @Override
    public void onPing(long timeMillis) {
        this.fragment.activity.runOnUiThread(new LongRetryPingUpdater(this, timeMillis));
    }

    @Override
    public void onError(Exception e) {
        // 例外處理
        Log.v("DalvoMex", "download test exception:" + e.getMessage());
        this.fragment.activity.runOnUiThread(new LongRetryExceptionReporter(this, e));
    }

    @Override
    public void onComplete(long byteLength, long elapsedTimeMillis) {
        this.fragment.activity.runOnUiThread(new LongRetryProgressUpdater(this, byteLength, elapsedTimeMillis));
    }

    @Override
    public void onProgress(long byteLength, long elapsedTimeMillis) {
        // Called on whatever thread reports progress, with no posting to the UI thread.
        this.fragment.updateDownloadProgress(byteLength, elapsedTimeMillis);
    }

    @Override
    public void onHttpStatusError(int statusCode) {
        Log.v("DalvoMex", "download test error:" + statusCode);
        this.fragment.activity.runOnUiThread(new LongRetryErrorReporter(this));
    }
}
