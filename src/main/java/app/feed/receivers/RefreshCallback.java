package app.feed.receivers;

import android.content.Intent;

/**
 * Told by RefreshReceiver when the app's refresh broadcast arrives.
 */
public interface RefreshCallback {
    void onRefreshBroadcast(Intent intent);
}
