/*
 * Handles the end of one download run on the UI thread. It adds the run's bytes and time to the
 * fragment's running totals, then keeps and shows the fastest single-run rate. Once the summed
 * time reaches the fragment's time limit it starts the upload test. Otherwise it queues another
 * small run, or a medium run after the small counter reaches 2.
 */
package tw.dalvomex.network.speed.testing;

import android.widget.TextView;

import java.math.BigDecimal;

class ShortRetryProgressUpdater implements Runnable {
    final ShortRetryDownloadCallback callback;
    final long bytes;
    final long elapsedMillis;

    ShortRetryProgressUpdater(ShortRetryDownloadCallback callback, long bytes, long elapsedMillis) {
        this.callback = callback;
        this.bytes = bytes;
        this.elapsedMillis = elapsedMillis;
    }

    @Override
    public void run() {
        this.callback.fragment.baseBytes = this.callback.fragment.baseBytes + bytes;
        this.callback.fragment.baseTime = this.callback.fragment.baseTime + elapsedMillis;
        // Rate of this run alone in megabits per second. For example, 1,000,000 bytes in 500 ms is
        // 8,000,000 bits over 0.5 s, which is 16 Mbps.
        double mbps = ((double) bytes * 8 / ((double) elapsedMillis / 1000)) / 1000000;
        // A run with zero elapsed time would divide by zero, so it never replaces the best rate.
        if (elapsedMillis > 0 && mbps > this.callback.fragment.downloadSpeed) {
            this.callback.fragment.downloadSpeed = mbps;
        }

        if (this.callback.fragment.downloadSpeed > 0) {
            // Rounds half up to two places, so 16.005 is shown as 16.01 when the stored double is
            // at or above that value.
            BigDecimal roundFinalSpeed = new BigDecimal(this.callback.fragment.downloadSpeed).setScale(2,BigDecimal.ROUND_HALF_UP);
            TextView speedTextView = this.callback.fragment.rootView.findViewById(R.id.textDownloadResult);
            if (speedTextView != null) {
                speedTextView.setText(roundFinalSpeed + " Mbps");
            }
        }

        if (this.callback.fragment.baseTime >= this.callback.fragment.timeoutMillis) {
            callback.fragment.startUploadTestAlt();
        } else {
            if (this.callback.fragment.smallRunCount >= 2) {
                this.callback.fragment.runMediumDownload(false);
            } else {
                this.callback.fragment.runSmallDownload(false);
            }
        }
    }
}
