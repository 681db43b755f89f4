package app.core.handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

    /** Pops the root fragment's child back stack; false when it holds nothing to pop. */
    public boolean popChild() {
        if (!fragment.isAdded()) return false;
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0) return false;
        children.popBackStack();
        return true;
    }
}
