/*
 * Relays download-task events for the small-run stage to the fragment. Ping results, completion,
 * HTTP-status errors and exceptions are each posted to the activity's UI thread as a Runnable.
 * Progress goes directly to the fragment. The completion Runnable chooses the next download, which
 * keeps runs going until the time limit.
 */
package tw.dalvomex.network.speed.testing;

import android.util.Log;

import tw.dalvomex.network.speed.testing.libs.DownloadTask;

class ShortRetryDownloadCallback implements DownloadTask.DownloadListener {
    final SpeedTestFragment fragment;
    /**
     * When false, ping times still arrive but are not displayed.
     */
    final boolean showPing;

    ShortRetryDownloadCallback(SpeedTestFragment fragment, boolean showPing) {
        this.fragment = fragment;
        this.showPing = showPing;
    }

    @Override
    public void onPing(long timeMillis) {
        this.fragment.activity.runOnUiThread(new ShortRetryPingUpdater(this, timeMillis));

    }

    @Override
    public void onError(Exception e) {
        // 處理例外
        Log.v("DalvoMex", "download test exception:" + e.getMessage());
        this.fragment.activity.runOnUiThread(new ShortRetryExceptionReporter(this, e));
    }

    @Override
    public void onComplete(long byteLength, long elapsedTimeMillis) {
        this.fragment.activity.runOnUiThread(new ShortRetryProgressUpdater(this, byteLength, elapsedTimeMillis));
    }

    @Override
    public void onProgress(long byteLength, long elapsedTimeMillis) {
        // Called on whatever thread reports progress, with no posting to the UI thread.
        this.fragment.updateDownloadProgress(byteLength, elapsedTimeMillis);
    }

    @Override
    public void onHttpStatusError(int statusCode) {
        Log.v("DalvoMex", "download test error:" + statusCode);
        this.fragment.activity.runOnUiThread(new ShortRetryErrorReporter(this));
    }
}
