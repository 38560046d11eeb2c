/*
 * Shows one ping time, written as "<n> ms", in the ping text view on the UI thread, but only when
 * the callback's showPing flag is set.
 */
package tw.dalvomex.network.speed.testing;

import android.widget.TextView;

class LongRetryPingUpdater implements Runnable {
    final LongRetryDownloadCallback callback;
    final long ping;

    LongRetryPingUpdater(LongRetryDownloadCallback callback, long ping) {
        this.callback = callback;
        this.ping = ping;
    }

    @Override
    public void run() {
        if(this.callback.showPing) {
            TextView pingTextView = this.callback.fragment.rootView.findViewById(R.id.textPingResult);
            // Skips the update when the layout has no such view.
            if(pingTextView!=null){
                pingTextView.setText(this.ping + " ms");
            }
        }
    }
}
