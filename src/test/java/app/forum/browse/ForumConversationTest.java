/*
 * Tests the forum's conversation box end to end under Robolectric. Each test resets the server's
 * forum data, may sign in as alice through the real sign-in screen, then opens the app's
 * conversations entry and waits for the box fragment's load task to finish. Paging, refresh, load
 * errors, the new-conversation flow and opening a conversation are then checked through the box's
 * adapter, list view and the application's forum state. The fields box and activity are set only
 * by openBox, and signIn must run before openBox where a signed-in user is needed.
 */
package app.forum.browse;

import static app.forum.browse.ForumTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import mel.mitsapp.png.news.feeds.ky.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest {

	/**
	 * Set by openBox; null in a test until openBox has run.
	 */
	ForumConversationBoxFragment box;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Resets the forum data and sets ForumTestSupport.moduleId, so each test starts from the
		// same conversations: 20 on the first page and 23 in all.
		startServer();
	}

	/**
	 * Starts the app, opens the conversations entry and keeps the fragment shown in the content
	 * frame; the cast fails if that entry shows anything else.
	 */
	void openBox() throws Exception {
		activity = open(start(), MainActivity.CONVERSATIONS);
		box = (ForumConversationBoxFragment) shown(activity);
		// The load task must already exist once the fragment transaction has run, since the
		// condition reads its status directly.
		waitFor(() -> box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	/** Fills in and submits a sign-in or new-conversation screen, and waits for its answer. */
	static <T extends android.app.Activity> T submit(Class<T> type, Intent intent, int button, Object... fields) throws Exception {
		// setup() takes the screen through create, start and resume, so its views exist before the
		// fields are filled.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		// fields alternates a view id and its text, e.g. (username, "alice", password, "secret")
		// fills two EditTexts.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		screen.findViewById(button).performClick();
		// The answer is detected by the button becoming enabled again; waitFor steps the looper 10
		// ms before each check.
		waitFor(() -> screen.findViewById(button).isEnabled());
		return screen;
	}

	void signIn(String password) throws Exception {
		// The sign-in screen needs the forum module's id, found by startServer.
		Intent intent = new Intent().putExtra("ARG_MODULE_ID", moduleId);
		ForumSignInActivity signIn = submit(ForumSignInActivity.class, intent, R.id.sign_in, R.id.username, "alice", R.id.password, password);
		// A correct password makes the screen finish itself; a wrong one keeps it open.
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void boxListsFirstPageThenNextAtTheEndAndPagesAgainAfterRefresh() throws Exception {
		signIn("secret");
		openBox();
		// Only the first page of 20 of the server's 23 conversations is loaded at first.
		assertEquals(20, box.adapter.getCount());
		assertEquals("Birthday surprise", box.adapter.getItem(0).title);
		View row = box.adapter.getView(0, null, box.listView);
		assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.conversationtime)).getText().toString().isEmpty());
		// The last list position is the loading footer, not an adapter row; selecting it asks for
		// the next page.
		box.listView.setSelection(box.listView.getCount() - 1);
		// Both conditions are needed: the count proves the second page was appended, the finished
		// status that no load is pending before hasMore is read.
		waitFor(() -> box.adapter.getCount() == 23 && box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertFalse(box.hasMore);
		assertEquals("Lunch on Friday?", box.adapter.getItem(22).title);
		// Refresh starts again from the first page, dropping the appended rows back to 20.
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> box.adapter.getCount() == 20 && box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		box.listView.setSelection(box.listView.getCount() - 1);
		// Reaching 23 again shows the refresh also reset the paging position.
		waitFor(() -> box.adapter.getCount() == 23);
	}

	@Test
	public void failedLaterPageKeepsTheShownRowsAndTheFooterIsNoRow() throws Exception {
		signIn("secret");
		openBox();
		// Clicking the footer must leave selectedConversation null, since the footer stands for no
		// conversation.
		box.listView.performItemClick(null, box.listView.getCount() - 1, 0); // the loading footer selects nothing
		assertNull(((ApplicationContext) RuntimeEnvironment.getApplication()).forumState.selectedConversation);
		StandInServer.stop();
		try {
			// The earlier task is already FINISHED, so the wait compares identities to be sure a
			// new page load has run and ended.
			Object first = box.loadTask;
			box.listView.setSelection(box.listView.getCount() - 1);
			waitFor(() -> box.loadTask != first && box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
			// With the server down the failed page shows the standard error toast while the 20
			// rows already shown stay.
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.standard_error_message)));
			assertEquals(View.VISIBLE, box.listView.getVisibility());
			assertEquals(20, box.adapter.getCount());
		} finally {
			// Restarting in finally keeps the server up for later tests even if an assertion here
			// fails.
			startServer();
		}
	}

	@Test
	public void signedOutNewConversationOpensSignIn() throws Exception {
		// This test never signs in, so the box is opened signed out.
		openBox();
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
		// -1 is the default, returned only if the module id extra is missing.
		assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", -1));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		Intent intent = new Intent().putExtra("ARG_MODULE_ID", moduleId);
		ForumSignInActivity signIn = submit(ForumSignInActivity.class, intent, R.id.sign_in, R.id.username, "alice", R.id.password, "wrong");
		// A failed sign-in keeps the screen open and shows the server's text in the error view,
		// with the site still signed out.
		assertFalse(signIn.isFinishing());
		assertEquals("The user name or password is incorrect.", ((TextView) signIn.findViewById(R.id.error)).getText().toString());
		assertFalse(((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager.getForumSite(moduleId).isLoggedIn());
	}

	@Test
	public void newConversationReloadsTheBoxWithItOnTop() throws Exception {
		signIn("secret");
		openBox();
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The write screen is started for a result with request code 8.
		assertEquals(8, started.requestCode);
		// Recipients are given as one comma-separated string.
		ForumNewConversationActivity write = submit(ForumNewConversationActivity.class, started.intent, R.id.send,
				R.id.recipients, "bob, carol", R.id.subject, "Hello both", R.id.body, "A new thread");
		assertEquals(1, shadowOf(write).getResultCode());
		// Hands result code 1 back for the started intent as Android would once the write screen
		// finishes; the box then reloads.
		shadowOf(activity).receiveResult(started.intent, 1, null);
		// Checking the count as well keeps item 0 from being read before any rows arrive.
		waitFor(() -> box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED && box.adapter.getCount() > 0);
		assertEquals("Hello both", box.adapter.getItem(0).title);
		// The reload fetches only the first page, so the new conversation on top still leaves 20
		// rows.
		assertEquals(20, box.adapter.getCount());
	}

	@Test
	public void tappingAConversationShowsItsMessages() throws Exception {
		signIn("secret");
		openBox();
		// List position 1 selects the conversation with id "23", which the app stores in
		// forumState.
		box.listView.performItemClick(null, 1, 1);
		assertEquals("23", ((ApplicationContext) RuntimeEnvironment.getApplication()).forumState.selectedConversation.id);
		// Runs the fragment transaction the tap queued so the messages fragment is the one shown.
		activity.getSupportFragmentManager().executePendingTransactions();
		ForumConversationFragment messages = (ForumConversationFragment) shown(activity);
		ListView list = messages.getView().findViewById(R.id.list);
		// The messages list gets its adapter only after its load finishes.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("bob", "alice"), rows(list, R.id.author));
		assertEquals(Arrays.asList("Hi, about \"Birthday surprise\": what do you think?", "Sounds good to me."), rows(list, R.id.content));
	}
}
