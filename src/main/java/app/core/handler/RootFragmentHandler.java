package app.core.handler;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Lets the activity's Back pop the root fragment's child back stack before leaving.
 */
public class RootFragmentHandler {

    public MainActivity activity;
    public Fragment fragment;

    public RootFragmentHandler(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
