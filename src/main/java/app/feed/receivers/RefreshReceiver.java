package app.feed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's refresh broadcast (ApplicationContext.refreshAction) to its callback.
 */
public class RefreshReceiver extends BroadcastReceiver {

    public final RefreshCallback callback;

    public RefreshReceiver(RefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onRefreshBroadcast(intent);
    }
}
