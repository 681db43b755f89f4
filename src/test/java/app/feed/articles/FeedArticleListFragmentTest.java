/*
 * Drives the article list fragment inside the running main activity. start launches the app
 * through AppRun and keeps the loaded list fragment. Each test acts through the fragment's
 * methods, the options menu, the long-press sheet, dialogs and snackbars, then checks the adapter,
 * the views and the rows stored in the database. After any action that can put a new fragment in
 * the content frame, call settle before using list again: it waits for the list to be idle and
 * re-reads the field. Null adapter entries are the slots that insertGridPlaceholders adds, and
 * articles leaves them out.
 */
package app.feed.articles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import app.feed.catalog.enums.DisplayType;
import com.appyet.activity.AppRun;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The article list's jobs, driven through the fragment inside the started app, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {

    MainActivity a;
    ApplicationContext app;
    /**
     * Reassigned by settle, because actions can replace the fragment instance.
     */
    FeedArticleListFragment list;

    @Before
    public void start() throws Exception {
        a = AppRun.start(null);
        app = (ApplicationContext) a.getApplicationContext();
        list = AppRun.loadedList(a);
    }

    List<FeedItem> articles(FeedArticleListFragment f) {
        List<FeedItem> result = new ArrayList<>();
        // Skips the null slots, so the sizes asserted below count articles only.
        for (FeedItem item : f.adapter.getItems()) if (item != null) result.add(item);
        return result;
    }

    int position(String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem item = list.adapter.getItem(i);
            // Matches the exact title, and the first match wins.
            if (item != null && item.getTitle().equals(title)) return i;
        }
        // The failure message names the missing title.
        throw new AssertionError(title);
    }

    FeedItem stored(FeedItem item) {
        // Reloads the item from the database, so assertions see what was stored and not the
        // in-memory object.
        return app.database.reloadFeedItems(Arrays.asList(item)).get(0);
    }

    void settle() throws Exception {
        // Waits until the content frame holds a list fragment that AppRun reports idle, then takes
        // that fragment, which may be a new instance.
        AppRun.waitFor("the list", () -> AppRun.content(a) instanceof FeedArticleListFragment
                && AppRun.idle((FeedArticleListFragment) AppRun.content(a)));
        list = (FeedArticleListFragment) AppRun.content(a);
    }

    /** Shows the all-items view, the list opened without a DisplayType. */
    void openAll() throws Exception {
        // commitNow applies the replace at once, so settle finds the new fragment straight away.
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, new FeedArticleListFragment(), "ContentFrameFragment").commitNow();
        settle();
    }

    static List<TextView> texts(View v, List<TextView> out) {
        // Collects only TextViews shown right now, in depth-first tree order.
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void tap(View root, String text) {
        for (TextView v : texts(root, new ArrayList<>())) {
            // A case-insensitive whole-text match; only the first match is clicked.
            if (v.getText().toString().equalsIgnoreCase(text)) { v.performClick(); return; }
        }
        throw new AssertionError("no " + text);
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The entries the long-press sheet shows for the row at position. */
    List<String> sheet(int position) throws Exception {
        // Opens the sheet for that adapter position and waits until the newest dialog is showing.
        list.showItemMenu(position);
        AppRun.waitFor("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> entries = new ArrayList<>();
        // Every shown text in the dialog counts as an entry, so the exact lists asserted below
        // also require the sheet to show no other text.
        for (TextView v : texts(dialogView(), new ArrayList<>())) entries.add(v.getText().toString());
        return entries;
    }

    void pick(String entry) throws Exception {
        tap(dialogView(), entry);
        // An entry can reload or replace the list, so settle follows each pick.
        settle();
    }

    @Test
    public void showsRowsSlotsAndEveryLayout() throws Exception {
        // The app starts on the News module with 7 articles.
        assertEquals("News", list.module.getName());
        assertEquals(7, articles(list).size());
        // Position 0 has view type -2 and position 2 has -1, while the article at position 1 and
        // an Ad text are on screen.
        assertEquals(-2, list.adapter.getItemViewType(0));
        assertEquals(-1, list.adapter.getItemViewType(2));
        List<String> shown = new ArrayList<>();
        for (TextView v : texts(list.recyclerView, new ArrayList<>())) shown.add(v.getText().toString());
        assertTrue(shown.contains(list.adapter.getItem(1).getTitle()));
        assertTrue(shown.contains("Ad"));
        // rows must follow the order of layout_values, and the loop runs over layout_values, so
        // rows needs an entry for each value.
        String[] layouts = a.getResources().getStringArray(R.array.layout_values);
        int[] rows = {R.layout.feeditem_grid_item_classic_simple, R.layout.feeditem_grid_item_classic_simple_compact,
                R.layout.feeditem_tile_item_classic_simple, R.layout.feeditem_list_item_classic_rich,
                R.layout.feeditem_list_item_classic_rich_ex, R.layout.feeditem_list_item_classic_mg_card_light,
                R.layout.feeditem_list_item_classic_mg_card_light, R.layout.feeditem_list_item_classic_mg_card_x3_light,
                R.layout.feeditem_list_item_classic_mg_card_flat_light, R.layout.feeditem_list_item_classic_mg_card_flat_light,
                R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, R.layout.feeditem_list_item_classic_nice_flat_stroke};
        for (int i = 0; i < layouts.length; i++) {
            list.onLayoutSelected(layouts[i]);
            settle();
            // The layout value is the failure message. The chosen row layout id must also be the
            // view type of the article row at position 1.
            assertEquals(layouts[i], rows[i], list.adapter.layoutId);
            assertEquals(layouts[i], rows[i], list.recyclerView.findViewHolderForAdapterPosition(1).getItemViewType());
        }
    }

    @Test
    public void showsEachModuleType() throws Exception {
        // The article is starred before any module opens, and the counts below are expected with
        // that star in place.
        app.database.setStarred(list.adapter.getItem(1).getFeedItemId(), true);
        // Each entry gives the module type, the module id and the number of articles expected.
        String[][] modules = {{"FeedGroup", "3", "5"}, {"Media", "4", "2"}, {"FeedQuery", "2", "1"}, {"Download", "5", "0"}};
        for (String[] m : modules) {
            a.openModule(m[0], Long.valueOf(m[1]), null, false, true);
            settle();
            assertEquals(m[0], Long.valueOf(m[1]), list.moduleId);
            assertEquals(m[0], Integer.parseInt(m[2]), articles(list).size());
        }
    }

    void assertColumns(String layout, int columns) {
        // Position 0 is expected to span every column, and position 1 a single column.
        list.onLayoutSelected(layout);
        GridLayoutManager lm = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertEquals(layout, columns, lm.getSpanCount());
        assertEquals(layout, columns, lm.getSpanSizeLookup().getSpanSize(0));
        assertEquals(layout, 1, lm.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void columnsPerLayoutOnAPhone() {
        String[] layouts = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
                "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "OTHER"};
        // One count per layout name, in the same order; OTHER gets 1, like LIST.
        int[] columns = {3, 3, 2, 1, 1, 1, 2, 3, 2, 3, 1, 1};
        for (int i = 0; i < layouts.length; i++) assertColumns(layouts[i], columns[i]);
    }

    @Test
    @Config(qualifiers = "w720dp-h1100dp")
    public void columnsPerLayoutOnATablet() {
        String[] layouts = {"GRID", "TILE", "LIST", "CARD_MAGAZINE", "CARD_MAGAZINE_X3", "CARD_FLAT", "OTHER"};
        // On the 720dp-wide screen each count is double the phone's: GRID goes from 3 to 6, TILE
        // from 2 to 4 and LIST from 1 to 2.
        int[] columns = {6, 4, 2, 2, 6, 2, 2};
        for (int i = 0; i < layouts.length; i++) assertColumns(layouts[i], columns[i]);
    }

    static List<FeedItem> rows(int n) {
        List<FeedItem> items = new ArrayList<>();
        // Blank items that are not null, so every null found later is a slot.
        for (int i = 0; i < n; i++) items.add(new FeedItem());
        return items;
    }

    static List<Integer> slots(List<FeedItem> items) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i) == null) slots.add(i);
        return slots;
    }

    @Test
    public void adSlotSpacing() {
        // With the module's starting layout, 20 rows get slots at 1 and 12, which are 11 apart.
        List<FeedItem> items = rows(20);
        list.insertGridPlaceholders(items, false, false);
        assertEquals(Arrays.asList(1, 12), slots(items));
        list.module.setLayout("GRID");
        items = rows(40);
        // With GRID, 40 rows get slots 16 apart: 3, 19 and 35.
        list.insertGridPlaceholders(items, false, false);
        assertEquals(Arrays.asList(3, 19, 35), slots(items));
        // re-spacing drops the old slots first
        items.add(0, null);
        // The null added at 0 must not survive, so the result is the same three slots and not
        // four.
        list.insertGridPlaceholders(items, true, false);
        assertEquals(Arrays.asList(3, 19, 35), slots(items));
        // an appended page continues the spacing of the 60 rows shown
        list.module.setLayout("LIST");
        list.adapter.items = rows(60);
        items = rows(50);
        // With 60 slot-free rows in the adapter, the 50-row page gets slots at 8, 19, 30, 41 and
        // 52, 11 apart as in the list layout.
        list.insertGridPlaceholders(items, false, true);
        assertEquals(Arrays.asList(8, 19, 30, 41, 52), slots(items));
    }

    @Test
    public void pagesOf50AtTheRightOffsets() throws Exception {
        Feed feed = app.database.getFeeds().get(0);
        List<FeedItem> more = new ArrayList<>();
        // Adds 120 new items, g0 to g119, one minute apart and newest first.
        for (int i = 0; i < 120; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("g" + i);
            item.setTitle("Item " + i);
            item.setPubDate(new Date(4000000000000L - i * 60000L));
            more.add(item);
        }
        // Together with the 7 existing articles, the module now holds 127.
        app.database.insertNewFeedItems(feed, more);
        list.reloadItems();
        settle();
        // The reload shows only the first page of 50.
        assertEquals(50, articles(list).size());
        // Each scroll to the end loads one more page: 100 articles, then the last 27 make 127.
        for (int expected : new int[] {100, 127}) {
            list.onLayoutSelected(expected == 100 ? "TILE" : "GRID"); // the next page still follows the last article
            list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
            AppRun.waitFor("a page", () -> articles(list).size() == expected);
        }
        List<FeedItem> all = app.database.getModuleFeedItems(1L, 200, 0);
        List<FeedItem> shown = articles(list);
        // Ids and order must match the database's order for module 1 item by item, so a page join
        // that skips or repeats an article fails here.
        for (int i = 0; i < all.size(); i++) assertEquals(all.get(i).getFeedItemId(), shown.get(i).getFeedItemId());
        // Once all 127 are shown, endReached must be set.
        assertTrue(list.endReached);
    }

    @Test
    public void searchSavesTheQueryAndSuggestionFillsIt() throws Exception {
        list.onQueryTextSubmit("bridge");
        settle();
        assertEquals(DisplayType.Search, list.displayType);
        assertEquals(1, articles(list).size());
        assertTrue(articles(list).get(0).getTitle().contains("bridge"));
        Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] c = new Cursor[1];
        // Polls the suggestion provider until the saved query appears; c[0] keeps the cursor from
        // the query that succeeded.
        AppRun.waitFor("the saved query", () -> (c[0] = a.getContentResolver().query(uri, null, " ?", new String[] {""}, null)).moveToFirst());
        assertEquals("bridge", c[0].getString(c[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // A cursor adapter over those rows gives onSuggestionClick a suggestion at index 0 to
        // read.
        list.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(a, android.R.layout.simple_list_item_1, c[0],
                new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0));
        list.searchView.setQuery("", false);
        // The click is expected to be handled, returning true, and to put the suggestion's text
        // into the query.
        assertTrue(list.onSuggestionClick(0));
        assertEquals("bridge", list.searchView.getQuery().toString());
        settle(); // the search the suggestion submitted
        // The same search also works from the all-items view.
        openAll();
        list.onQueryTextSubmit("bridge");
        settle();
        assertEquals(DisplayType.Search, list.displayType);
        assertEquals(1, articles(list).size());
        a.invalidateOptionsMenu();
        settle();
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_layout).isVisible()); // no module to store a layout for
    }

    @Test
    public void starReadDeleteWithUndoAndTapOpens() throws Exception {
        // Position 1 holds the first article.
        int pos = 1;
        FeedItem item = list.adapter.getItem(pos);
        sheet(pos);
        pick("Star / unstar");
        // Checked both in the database and on the row's star icon.
        assertTrue(stored(item).getIsStar());
        assertEquals(View.VISIBLE, list.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.feeditem_star).getVisibility());
        sheet(pos);
        pick("Mark read / unread");
        assertTrue(stored(item).getIsRead());
        sheet(pos);
        // Delete takes the row out of the adapter at once and marks it deleted in storage, and a
        // snackbar offers Undo.
        pick("Delete");
        assertFalse(list.adapter.getItems().contains(item));
        assertTrue(stored(item).getIsDeleted());
        tap(a.findViewById(R.id.main_coordinator_layout), "Undo");
        // Undo brings all 7 articles back and clears the deleted flag.
        AppRun.waitFor("the undo", () -> articles(list).size() == 7 && AppRun.idle(list));
        assertFalse(stored(item).getIsDeleted());
        // Tapping the row starts an ACTION_VIEW intent for the article's link; the item at pos is
        // read again after the undo.
        list.recyclerView.findViewHolderForAdapterPosition(pos).itemView.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(list.adapter.getItem(pos).getLink(), open.getData().toString());
    }

    @Test
    public void sheetEntriesFollowTheItem() throws Exception {
        // An ordinary article's sheet has exactly these three entries, in this order.
        List<String> plain = sheet(position("New bridge opens on the river road"));
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Delete"), plain);
        ShadowDialog.getLatestDialog().dismiss();
        int rdf = -1;
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem item = list.adapter.getItem(i);
            // Finds the last article of feed 3, whose sheet must have no Delete entry; delete all
            // below also keeps that feed's articles.
            if (item != null && item.getFeed().getFeedId() == 3L) rdf = i;
        }
        assertFalse(sheet(rdf).contains("Delete"));
        ShadowDialog.getLatestDialog().dismiss();
        a.openModule("Media", 4L, null, false, true);
        settle();
        // Media articles add the played and download entries, in this order.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Download", "Delete"), sheet(1));
        pick("Download");
        String url = list.adapter.getItem(1).getMediaUrl();
        // Waits until the tracker holds a completed download for the article's media URL.
        AppRun.waitFor("the download", () -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url) != null
                && ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url).state == Download.STATE_COMPLETED);
        // Once the download finishes, Download gives way to Delete download, and the row's status
        // reads Downloaded.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete download", "Delete"), sheet(1));
        AppRun.waitFor("the row's state", () -> ((TextView) list.recyclerView.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.feeditem_status)).getText().toString().equals("Downloaded"));
        ShadowDialog.getLatestDialog().dismiss();
        a.openModule("Download", 5L, null, false, true);
        settle();
        // The Download module then lists only the downloaded article.
        assertEquals(url, articles(list).get(0).getMediaUrl());
        assertEquals(1, articles(list).size());
        sheet(1);
        pick("Delete download");
        // Deleting the download removes it from the tracker, and the Download module is empty
        // afterwards.
        AppRun.waitFor("the removal", () -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url) == null);
        a.openModule("Download", 5L, null, false, true);
        settle();
        assertTrue(articles(list).isEmpty());
        a.openModule("FeedGroup", 3L, null, false, true);
        settle();
        // An article in the FeedGroup module offers Go to channel, which opens its feed's module,
        // id 1 here.
        assertTrue(sheet(1).contains("Go to channel"));
        pick("Go to channel");
        assertEquals(Long.valueOf(1), list.moduleId);
    }

    @Test
    public void playedToggleCases() throws Exception {
        a.openModule("Media", 4L, null, false, true);
        settle();
        FeedItem item = list.adapter.getItem(1);
        // duration, position, read before; position and read after
        Integer[][] cases = {{300, 300, 1, 0, 0}, {300, 120, 0, 300, 1}, {null, 5, 1, 0, 0}, {null, null, 0, 1, 1}, {0, 1, 1, 0, 0}};
        // A finished item, with position equal to duration and marked read, resets to 0 and
        // unread. A partly played unread item jumps to its duration and becomes read. With no
        // duration, a read item resets to 0, and an unread one gets position 1 and becomes read.
        // Duration 0 with position 1 and read also resets to 0 and unread.
        for (Integer[] c : cases) {
            item.setEnclosureDuration(c[0]);
            item.setEnclosureCurrentPosition(c[1]);
            item.setIsRead(c[2] == 1);
            // Sets read on both the object and the stored row, so each toggle starts from the same
            // state in both.
            app.database.setRead(item, c[2] == 1);
            list.togglePlayed(1);
            // Waits until pendingRefreshes is back to 0 before checking.
            AppRun.waitFor("the toggle", () -> list.pendingRefreshes == 0);
            assertEquals(c[3], item.getEnclosureCurrentPosition());
            // The new position is checked on the same object and in storage.
            assertEquals(c[3], stored(item).getEnclosureCurrentPosition());
            assertEquals(c[4] == 1, stored(item).getIsRead());
        }
    }

    @Test
    public void markAllReadAfterConfirming() throws Exception {
        // the Headlines group first (News' Atom feed keeps 2 unread), then News
        String[][] modules = {{"FeedGroup", "3", "4 unread"}, {"Feed", "1", "2 unread"}};
        for (String[] m : modules) {
            a.openModule(m[0], Long.valueOf(m[1]), null, false, true);
            settle();
            // Mark all read asks for confirmation first; the positive button confirms it.
            shadowOf(a).clickMenuItem(R.id.menu_mark_all_read);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            for (FeedItem item : articles(list)) assertTrue(m[0], item.getIsRead());
            // Waits for the unread total shown by the activity to reach the expected text.
            AppRun.waitFor("the total", () -> a.unreadTotalView.getText().toString().equals(m[2]));
        }
        openAll();
        shadowOf(a).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Every article of the all-items view is read in storage as well.
        for (FeedItem item : articles(list)) assertTrue(stored(item).getIsRead());
    }

    @Test
    public void deleteAllSkipsStarredAndProtectedThenUndo() throws Exception {
        FeedItem starred = list.adapter.getItem(position("Library extends its opening hours"));
        // A starred article is expected to survive delete all.
        app.database.setStarred(starred.getFeedItemId(), true);
        shadowOf(a).clickMenuItem(R.id.menu_delete_all);
        tap(dialogView(), "Yes");
        settle();
        List<FeedItem> left = articles(list);
        // Three articles remain: the starred one and the articles of feed 3.
        assertEquals(3, left.size());
        for (FeedItem item : left) assertTrue(item.getIsStar() || item.getFeed().getFeedId() == 3L);
        tap(a.findViewById(R.id.main_coordinator_layout), "Undo");
        // Undo brings all 7 back.
        AppRun.waitFor("the undo", () -> articles(list).size() == 7 && AppRun.idle(list));
    }

    @Test
    public void deleteAllReadAndHideRead() throws Exception {
        FeedItem read = list.adapter.getItem(position("Library extends its opening hours"));
        app.database.setRead(read, true);
        // Hiding read articles drops the one read article, taking 7 down to 6; showing read
        // articles brings it back.
        shadowOf(a).clickMenuItem(R.id.menu_hide_read);
        settle();
        assertEquals(6, articles(list).size());
        shadowOf(a).clickMenuItem(R.id.menu_show_read);
        settle();
        assertEquals(7, articles(list).size());
        shadowOf(a).clickMenuItem(R.id.menu_deleteallread);
        tap(dialogView(), "Yes");
        settle();
        // Delete all read removes that article from the list and marks it deleted in storage.
        assertEquals(6, articles(list).size());
        assertTrue(stored(read).getIsDeleted());
    }

    @Test
    public void sortOrderAndLayoutPicker() throws Exception {
        Long newest = list.adapter.getItem(1).getFeedItemId();
        // Item 1 of the sort dialog reverses the order, so the newest article ends up last.
        shadowOf(a).clickMenuItem(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        List<FeedItem> shown = articles(list);
        assertEquals(newest, shown.get(shown.size() - 1).getFeedItemId());
        // Kept so the wait below can tell the layout picker apart from this dialog.
        Dialog sort = ShadowDialog.getLatestDialog();
        shadowOf(a).clickMenuItem(R.id.menu_layout);
        AppRun.waitFor("the picker", () -> ShadowDialog.getLatestDialog() != sort);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker opens with index 3, the module's current layout, checked.
        assertEquals(3, picker.getListView().getCheckedItemPosition());
        picker.getListView().performItemClick(null, 0, 0);
        settle();
        // Picking index 0 stores GRID for module 1 and switches the rows to the grid layout.
        assertEquals("GRID", app.database.getModule(1L).getLayout());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list.adapter.layoutId);
    }

    @Test
    public void unsubscribeLeavesTheScreen() throws Exception {
        a.openModule("Media", 4L, null, true, false);
        settle();
        shadowOf(a).clickMenuItem(R.id.menu_unsubscribe);
        tap(dialogView(), "Yes");
        // Confirming returns to the News list, module 1, and leaves module 4 inactive.
        AppRun.waitFor("the news list", () -> ((FeedArticleListFragment) AppRun.content(a)).moduleId == 1L);
        assertFalse(app.database.getModule(4L).getIsActive());
    }

    @Test
    public void refreshSyncsBroadcastReloadsResumeUpdates() throws Exception {
        // Empties the articles and clears every ContentHash; the refresh is then expected to store
        // all 7 items again.
        app.database.getWritableDatabase().execSQL("DELETE FROM FeedItem");
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET ContentHash = NULL");
        list.onRefresh();
        AppRun.waitFor("the synced rows", () -> articles(list).size() == 7 && app.getActiveSyncCount() == 0);
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET Title = 'Changed'");
        // The refresh broadcast makes the list reload, picking up the changed titles.
        a.sendBroadcast(new Intent(app.refreshAction));
        AppRun.waitFor("the reload", () -> list.adapter.getItem(1).getTitle().equals("Changed"));
        FeedItem item = list.adapter.getItem(1);
        // The item is starred while the activity is paused; on resume, the list is expected to
        // update the state of this same object.
        AppRun.controller.pause();
        app.database.setStarred(item.getFeedItemId(), true);
        AppRun.controller.resume();
        AppRun.waitFor("the states", () -> item.getIsStar());
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp")
    public void scrollHidesBarsAndRotationKeepsThePlace() throws Exception {
        // Marks an item as playing, so the mini player sheet is expected back when the bars
        // return.
        app.playingFeedItemId = 1L;
        // Scrolling up hides the bottom bar and the player sheet; scrolling down shows the bar
        // again and collapses the sheet.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(a.isBottomBarShown());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet_frame)).getState());
        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(a.isBottomBarShown());
        AppRun.waitFor("the mini player", () -> BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet_frame)).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        settle(); // the sheet's settling reloads the list
        // GRID is stored in the database as well as applied to the list.
        app.database.setModuleLayout(1L, "GRID");
        list.onLayoutSelected("GRID");
        settle();
        list.recyclerView.scrollToPosition(8);
        AppRun.waitFor("the scroll", () -> true);
        GridLayoutManager before = (GridLayoutManager) list.recyclerView.getLayoutManager();
        int first = before.findFirstVisibleItemPosition();
        // After rotating to an 820dp-wide landscape screen, a new GridLayoutManager with 6 columns
        // must keep the same first visible position.
        RuntimeEnvironment.setQualifiers("w820dp-h411dp-land");
        AppRun.controller.configurationChange(a.getResources().getConfiguration());
        AppRun.waitFor("the new columns", () -> true);
        GridLayoutManager after = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertNotSame(before, after);
        assertEquals(6, after.getSpanCount());
        assertEquals(first, after.findFirstVisibleItemPosition());
    }
}
