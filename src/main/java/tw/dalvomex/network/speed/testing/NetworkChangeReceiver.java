/*
 * Turns connectivity broadcasts into callbacks on a single listener, reporting whether a connected
 * active network exists. Callers attach the listener with setListener and detach it with clear;
 * broadcasts that arrive with no listener attached are ignored.
 */
package tw.dalvomex.network.speed.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private NetworkChangeListener listener;

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public void clear() {
        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning first means no system service lookup happens while nobody is listening.
        if (this.listener == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Both the case of no active network at all (null) and a known but not connected network
        // count as unavailable.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Always passes true; loss of connectivity goes through the separate callback instead.
            this.listener.onNetworkAvailable(true);
        } else {
            this.listener.onNetworkUnavailable();
        }
    }

    public interface NetworkChangeListener {
        void onNetworkAvailable(boolean isAvailable);

        void onNetworkUnavailable();
    }
}
