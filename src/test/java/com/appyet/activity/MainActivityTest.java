/*
 * Tests MainActivity as Android starts it: AppRun.start brings up the server and a validated
 * network, registers the receiver that sets AppRun.synced after the first sync, and builds the
 * activity. Tests then step the main looper with AppRun.waitFor or loadedList until the shown
 * FeedArticleListFragment is idle, and check the first module's list, the navigation sheet's
 * unread badges and filtering, feed-link view intents with their back stack, and the search
 * intent. preview and back reuse AppRun's static controller, so they work only after AppRun.start
 * in the same test.
 */
package com.appyet.activity;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapters.HomeListAdapter;
import app.feed.articles.FeedArticleListFragment;
import app.feed.catalog.enums.DisplayType;
import app.feed.ui.ExploreData;

import mel.mitsapp.png.news.feeds.ky.R;
import widget.badge.view.BadgeView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, its navigation between modules and its feed-link intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the first navigation entry with this title and fails with the title as message if
     * there is none.
     */
    static ExploreData.Entry entry(MainActivity a, String title) {
        for (ExploreData.Entry e : a.exploreData.entries) if (title.equals(e.title)) return e;
        throw new AssertionError(title);
    }

    /** The text the badge of the sheet's row at position draws. */
    static String badge(RecyclerView nav, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers first
        // wait for the rows to exist.
        return ((BadgeView) ((HomeListAdapter.ItemViewHolder) nav.findViewHolderForAdapterPosition(position)).badge).badgeText;
    }

    @Test
    public void startShowsTheFirstModulesSyncedArticles() throws Exception {
        MainActivity a = AppRun.start(null);
        // loadedList returns once the first sync has ended, the list is idle and its adapter holds
        // more than one item.
        FeedArticleListFragment list = AppRun.loadedList(a);
        assertEquals(Long.valueOf(1), list.moduleId);
        assertEquals("News", a.getSupportActionBar().getTitle().toString());
        // Position 1 holds the first article; idle treats an adapter of one item as an empty list,
        // so position 0 is no article row.
        View row = list.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(list.adapter.getItem(1).getTitle(), ((TextView) row.findViewById(R.id.feeditem_title)).getText().toString());
    }

    @Test
    public void navigationOpensAnotherModuleAndShowsUnreadCounts() throws Exception {
        MainActivity a = AppRun.start(null);
        AppRun.loadedList(a);
        // Counts arrive after the sync, so they are waited for rather than read at once.
        AppRun.waitFor("the counts", () -> "7".equals(entry(a, "News").badgeText) && "2".equals(entry(a, "Podcast").badgeText));
        assertTrue(entry(a, "News").selected);
        // The bottom bar total is the sum of the two badges: 7 + 2 = 9.
        assertEquals("9 unread", a.unreadTotalView.getText().toString());
        // Opens the navigation sheet as a dialog; its list is then found through the latest
        // dialog.
        a.findViewById(R.id.main_bottom_bar_navigation).performClick();
        RecyclerView nav = ShadowDialog.getLatestDialog().findViewById(R.id.main_navigation_list);
        // Row 4 being laid out means rows 1 to 4 can be read by badge.
        AppRun.waitFor("the sheet's rows", () -> nav.findViewHolderForAdapterPosition(4) != null);
        // Row 2 draws no badge text, so its entry in the list is null.
        assertEquals(Arrays.asList("\u221a", null, "5", "2"), Arrays.asList(badge(nav, 1), badge(nav, 2), badge(nav, 3), badge(nav, 4)));
        a.exploreData.search("pod");
        // Filtering by "pod" leaves two adapter items, with the Podcast entry at position 1.
        AppRun.waitFor("the filtered entries", () -> a.exploreData.adapter.getItemCount() == 2);
        nav.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Module 4 is the podcast module; the list must also be idle before its items are counted.
        AppRun.waitFor("the podcast list", () -> AppRun.content(a) instanceof FeedArticleListFragment
                && ((FeedArticleListFragment) AppRun.content(a)).moduleId == 4L
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        assertEquals(4, ((FeedArticleListFragment) AppRun.content(a)).adapter.getItemCount());
        assertTrue(entry(a, "Podcast").selected);
    }

    /** Opens link as a running app gets it, and waits until its preview has loaded. */
    static FeedArticleListFragment preview(MainActivity a, String link) throws Exception {
        // newIntent delivers the link to the running activity, as a second link would arrive while
        // the app is open.
        AppRun.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/feeds/" + link)));
        // previewLink ends with the link only once the new preview replaced the old one, and idle
        // waits for its load to end.
        AppRun.waitFor(link, () -> AppRun.content(a) instanceof FeedArticleListFragment
                && ((FeedArticleListFragment) AppRun.content(a)).previewLink.endsWith(link)
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        return (FeedArticleListFragment) AppRun.content(a);
    }

    static FeedArticleListFragment back(MainActivity a) throws Exception {
        // Once the last screen is left the activity finishes, so the wait also ends on
        // isFinishing.
        a.onBackPressed();
        AppRun.waitFor("the screen before", () -> a.isFinishing() || AppRun.content(a) != null
                && AppRun.content(a).getView() != null && AppRun.content(a).isResumed());
        // Returns null when the activity has finished and nothing is shown, since casting null
        // succeeds.
        return (FeedArticleListFragment) AppRun.content(a);
    }

    @Test
    public void feedLinkIntentOpensThePreviewAndBackReturnsThroughLaterOnes() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/feeds/news.atom"));
        MainActivity a = AppRun.start(intent);
        // The first sync must finish too, so its result cannot land in the preview after the
        // checks.
        AppRun.waitFor("the preview", () -> AppRun.synced && AppRun.content(a) instanceof FeedArticleListFragment
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        FeedArticleListFragment list = (FeedArticleListFragment) AppRun.content(a);
        assertEquals(DisplayType.Preview, list.displayType);
        assertEquals(4, list.adapter.getItemCount());
        // Preview items carry feed item id 0 and feed id -1, so they are not rows of the stored
        // feeds.
        assertEquals(Long.valueOf(0), list.adapter.getItem(1).getFeedItemId());
        assertEquals(Long.valueOf(-1), list.adapter.getItem(1).getFeed().getFeedId());
        // The toolbar takes the previewed feed's title.
        assertEquals("Harbour Log", a.getSupportActionBar().getTitle().toString());
        // A link the server answers without a feed shows the empty view.
        assertEquals(View.VISIBLE, preview(a, "missing.rss").emptyView.getVisibility());
        preview(a, "news.rss");
        // Back from the second preview returns to the empty one before it.
        assertEquals(View.VISIBLE, back(a).emptyView.getVisibility());
        // A second back returns the very fragment instance of the first preview, which shows its
        // rows and title again.
        assertSame(list, back(a));
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
        assertEquals("Harbour Log", a.getSupportActionBar().getTitle().toString());
        back(a);
        // Back from the first screen of a link-started activity finishes it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void previewOfALinkThatIsNoFeedShowsEmptyAndTakesALayout() throws Exception {
        MainActivity a = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/feeds/missing.rss")));
        AppRun.waitFor("the preview", () -> AppRun.synced && AppRun.content(a) instanceof FeedArticleListFragment
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        FeedArticleListFragment list = (FeedArticleListFragment) AppRun.content(a);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        // Switching to the grid layout keeps the empty view visible for an empty preview.
        list.onLayoutSelected("GRID");
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void searchIntentRunsTheShownListsSearch() throws Exception {
        MainActivity a = AppRun.start(null);
        AppRun.loadedList(a);
        // A search intent delivered to the running activity switches the shown list into search
        // mode.
        AppRun.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bridge"));
        AppRun.waitFor("the search", () -> ((FeedArticleListFragment) AppRun.content(a)).displayType == DisplayType.Search
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        // Position 1 is the first search hit, the only stored title containing "bridge" at the
        // top.
        assertEquals("New bridge opens on the river road", ((FeedArticleListFragment) AppRun.content(a)).adapter.getItem(1).getTitle());
    }
}
