package app.feed.managers;

import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

/**
 * Keeps the application's resources in step with the activity's after a configuration change
 * (rotation, screen size), since the lists measure and inflate through the application context.
 */
public class ConfigurationManager {

    public static void applyTo(FragmentActivity activity) {
        if (activity == null) return;
        Resources resources = activity.getResources();
        activity.getApplicationContext().getResources()
                .updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
    }
}
