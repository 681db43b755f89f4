/*
 * Hosts an empty frame and, once the activity exists, fills it with one child ForumBrowseFragment
 * that carries this fragment's module id. onCreateView must run before that step, because it
 * copies ModuleId from the arguments into moduleId, which the deferred child setup then passes on.
 * onResume registers this fragment with the hosting MainActivity through a RootFragmentHandler.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;

import app.core.handler.RootFragmentHandler;
import app.core.util.ErrorLogger;

import mel.mitsapp.png.news.feeds.ky.R;

public class ForumBrowseRootFragment extends Fragment {

	/**
	 * Set in onCreateView from the "ModuleId" argument and read later by the posted runnable, so
	 * it holds a value before the child is built.
	 */
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The child transaction is posted to the current thread's looper with no delay, so it
			// runs after the current lifecycle callback returns rather than inside it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// By the time the runnable runs, the fragment may already be detached, and
					// then the child fragment manager must not be touched.
					if (!isAdded())
						return;
					Fragment browseFragment = null;
					// The tag lookup stops a second child from being added when one already
					// exists, for example after the activity is recreated.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						browseFragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						browseFragment.setArguments(args);
						browseFragment.setRetainInstance(true);

						// Replace the existing fragment with the newly
						// created one.
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get ModuleId
		final Bundle arguments = getArguments();
		moduleId = arguments.getLong("ModuleId");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			this.setMenuVisibility(true);

			final MainActivity mainActivity = (MainActivity) getActivity();
			// Each resume replaces the activity's root handler with one bound to this fragment;
			// the cast throws if the host is not a MainActivity, and that exception is only
			// logged.
			mainActivity.setRootFragmentHandler(new RootFragmentHandler(mainActivity, this));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

}
