/*
 * Tests the forum browser screen with Robolectric against a forum server whose data the tests can
 * edit. The root fragment's child fragment manager swaps one ForumBrowseFragment per level. The
 * current, forums and tap helpers read that fragment, wait for its load task to finish and click
 * rows by their title. The tests cover moving down and back up the forum tree, opening topic lists
 * and link forums, refresh through the menu and by pull, searching, and a server that is down.
 * setUp starts the server before each test, and openRoot must run before any helper that reads
 * root.
 */
package app.forum.browse;

import static app.forum.browse.ForumTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;
import standin.ForumServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {

	ForumBrowseRootFragment root;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	void openRoot() throws Exception {
		openRoot(start());
	}

	/**
	 * forums() is called at the end so that each test begins only after the top-level list has
	 * loaded.
	 */
	void openRoot(MainActivity started) throws Exception {
		activity = open(started, "Forum");
		root = (ForumBrowseRootFragment) shown(activity);
		forums();
	}

	/**
	 * Only the fragment in the root frame counts, so after a tap or a back press this returns
	 * whichever level is now shown.
	 */
	Fragment current() {
		return root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
	}

	List<String> forums() throws Exception {
		// Waiting for both the fragment type and a FINISHED load task keeps rows from reading a
		// list that has not loaded yet, or the previous level's list.
		waitFor(() -> current() instanceof ForumBrowseFragment && ((ForumBrowseFragment) current()).loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		return rows(((ForumBrowseFragment) current()).listView, R.id.title);
	}

	/** Taps the row with this name in the list shown. */
	void tap(String name) throws Exception {
		// The click position is one past the title's index in forums(), so position 0 is a row
		// that rows() does not report. A name that is not found gives -1 + 1 = 0.
		int position = forums().indexOf(name) + 1;
		ForumBrowseFragment fragment = (ForumBrowseFragment) current();
		fragment.listView.performItemClick(null, position, position);
		// Running the pending transactions makes the level or screen opened by the click current
		// before the caller checks it.
		root.getChildFragmentManager().executePendingTransactions();
	}

	@Test
	public void rootListsTopLevelForums() throws Exception {
		openRoot();
		assertEquals(Arrays.asList("News and Announcements", "Community"), forums());
	}

	@Test
	public void categoryOpensChildrenAndBackGoesUpOneLevel() throws Exception {
		openRoot();
		tap("News and Announcements");
		assertEquals(Arrays.asList("Announcements", "Site Feedback"), forums());
		tap("Site Feedback");
		// a forum with sub-forums lists itself first, then its children
		assertEquals(Arrays.asList("Site Feedback", "Bug Reports"), forums());
		activity.onBackPressed();
		assertEquals(Arrays.asList("Announcements", "Site Feedback"), forums());
		activity.onBackPressed();
		assertEquals(Arrays.asList("News and Announcements", "Community"), forums());
	}

	@Test
	public void leafAndOwnRowOpenTopics() throws Exception {
		openRoot();
		tap("Community");
		tap("General Discussion");
		ListView topics = current().getView().findViewById(R.id.list);
		waitFor(() -> topics.getAdapter() != null);
		assertEquals(Arrays.asList("Favourite podcast of the year", "Which feeds do you follow?"), rows(topics, R.id.title));
		assertEquals(Arrays.asList("alice", "carol"), rows(topics, R.id.author));
		activity.onBackPressed();
		activity.onBackPressed();
		tap("News and Announcements");
		tap("Site Feedback");
		// The first tap on Site Feedback opens its level, where it lists itself first. The second
		// tap hits that own row, which opens the forum's topics instead of its children.
		tap("Site Feedback");
		ListView own = current().getView().findViewById(R.id.list);
		waitFor(() -> own.getAdapter() != null);
		assertEquals(Arrays.asList("Ideas for the home screen"), rows(own, R.id.title));
	}

	@Test
	public void linkForumOpensItsUrl() throws Exception {
		openRoot();
		tap("Community");
		tap("Project Website");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:18080/forum/index.html", intent.getDataString());
		// Opening the link starts a VIEW intent, and the browse level stays in place instead of
		// being replaced.
		assertTrue(current() instanceof ForumBrowseFragment);
	}

	@Test
	public void menuAndPullRefreshReloadTheChangedTree() throws Exception {
		openRoot();
		ForumServer.data.forums.add(forum("8", "Marketplace"));
		// The new server forum is not shown until a refresh, so the shown list still has two
		// entries.
		assertEquals(2, forums().size());
		current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals(Arrays.asList("News and Announcements", "Community", "Marketplace"), forums());
		// Removing a forum and then pulling to refresh proves that onRefresh reloads the tree too,
		// not only the menu item.
		ForumServer.data.forums.remove(0);
		((ForumBrowseFragment) current()).onRefresh();
		assertEquals(Arrays.asList("Community", "Marketplace"), forums());
	}

	@Test
	public void refreshWhileTheTreeLoadsKeepsIt() throws Exception {
		openRoot();
		ForumBrowseFragment fragment = (ForumBrowseFragment) current();
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// The loop polls up to 2000 × 10 ms, about 20 s, for the refreshed tree to be loaded but
		// not yet shown. That is the moment at which the next two refresh calls land.
		for (int i = 0; fragment.forum.forums == null && i < 2000; i++) Thread.sleep(10); // loaded, not yet shown
		// A pull refresh and a menu refresh while the load is finishing must leave the list
		// visible with the same forums, and no error toast.
		fragment.onRefresh();
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals(Arrays.asList("News and Announcements", "Community"), forums());
		assertEquals(View.VISIBLE, fragment.listView.getVisibility());
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.standard_error_message)));
	}

	@Test
	public void orphanRootIsTakenWhenNoForumHasTheRootParent() throws Exception {
		// All top-level forums are changed from parent "-1" to "0", so no forum has the parent
		// "-1". The browser must then use "0" as its root id.
		for (ForumServer.ForumData forum : ForumServer.data.forums) {
			if (forum.parent_id.equals("-1")) forum.parent_id = "0";
		}
		openRoot();
		assertEquals(Arrays.asList("News and Announcements", "Community"), forums());
		assertEquals("0", ((ForumBrowseFragment) current()).forumId);
	}

	@Test
	public void searchListsMatchingTopics() throws Exception {
		openRoot();
		((ForumBrowseFragment) current()).onQueryTextSubmit("feed");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		ListView list = search.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Which feeds do you follow?", "Atom feed dates shown wrong", "Feed reader 2.0 released"), rows(list, R.id.title));
	}

	@Test
	public void serverDownShowsEmptyViewAndError() throws Exception {
		// The activity starts before the server stops, so only the forum load hits the down
		// server.
		MainActivity started = start();
		StandInServer.stop();
		try {
			openRoot(started);
			ForumBrowseFragment fragment = (ForumBrowseFragment) current();
			assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
			assertEquals(View.GONE, fragment.listView.getVisibility());
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.standard_error_message)));
			fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
			activity.openModule("Feed", 1L, null, false, true); // the screen is left while the failing load runs
			activity.getSupportFragmentManager().executePendingTransactions();
			// The test waits for the failing load to finish after its screen has been replaced, so
			// that its completion runs with the fragment no longer shown.
			waitFor(() -> fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		} finally {
			// The server is restarted even when an assertion fails, so ForumServer is running
			// again afterwards.
			startServer();
		}
	}

	/**
	 * Builds a top-level forum, because "-1" is the parent id that the default root level lists.
	 */
	static ForumServer.ForumData forum(String id, String name) {
		ForumServer.ForumData forum = new ForumServer.ForumData();
		forum.id = id;
		forum.name = name;
		forum.parent_id = "-1";
		return forum;
	}
}
