/*
 * Checks the eight list adapters under Robolectric. Each test builds rows with AdapterHost's
 * factories and shows the adapter in a fresh activity. It then reads the bound holders by adapter
 * position and asserts their text, badges, visibility or background. Most tests then apply an
 * update, idle the looper and check the result. Some rebind a holder directly to another row to
 * check that no thumbnail is carried over. viewTypesFollowTheRowType checks the row-type mapping
 * without showing anything.
 */
package app.feed.adapters;

import static app.feed.adapters.AdapterHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core.feed.NewsData;
import app.feed.ui.ExploreData;
import app.feed.ui.HomeData;
import mel.mitsapp.png.news.feeds.ky.R;
import widget.badge.view.Badge;
import widget.badge.view.BadgeView;

/**
 * The tall screen lets each test list lay out all its rows, which row relies on:
 * findViewHolderForAdapterPosition returns null for a position with no laid-out view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AdaptersTest {

    final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    /**
     * A row given this URI is expected to show its thumbnail view; no such file is created.
     */
    static final String IMAGE = "file:///none.png";

    /**
     * Casts to the holder type of the variable it is assigned to; a wrong type fails with
     * ClassCastException at that assignment.
     */
    static <T> T row(RecyclerView list, int position) {
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    static String text(Badge badge) {
        // Reads the BadgeView's text field; null means no badge text was set.
        return ((BadgeView) badge).badgeText;
    }

    @Test
    public void newsListShowsHeaderAndItemsAndReplacesThem() {
        // The header row has a null id; Sport has no urls, so its thumbnail is expected to be
        // gone.
        NewsListAdapter adapter = new NewsListAdapter(app, list(news(null, true, null, null),
                news(1L, false, "World", "12", IMAGE), news(2L, false, "Sport", null)), R.layout.home_list_item, true);
        RecyclerView list = show(adapter);
        assertTrue(row(list, 0) instanceof NewsListAdapter.NewsHeaderViewHolder);
        NewsListAdapter.NewsItemViewHolder world = row(list, 1), sport = row(list, 2);
        assertEquals("World", world.titleView.getText().toString());
        assertEquals("12", text(world.badge));
        assertEquals(View.VISIBLE, world.thumbView.getVisibility());
        assertNull(text(sport.badge));
        assertEquals(View.GONE, sport.thumbView.getVisibility());

        // Keeps the header and swaps both items for Business, so two children remain and Business
        // is at position 1.
        adapter.replaceItems(list(adapter.getItem(0), news(3L, false, "Business", "1", IMAGE)));
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Business", ((NewsListAdapter.NewsItemViewHolder) row(list, 1)).titleView.getText().toString());
    }

    @Test
    public void newsListIdsOfHeaderRowsAreMinusOneAndMinusTwo() {
        // Two header rows with null ids, around one item.
        NewsListAdapter adapter = new NewsListAdapter(app, list(news(null, true, null, null), news(7L, false, "A", null),
                news(null, true, null, null)), R.layout.home_list_item, false);
        // The first header row gets -1 and the second -2, while the item keeps its own id, 7.
        assertEquals(-1, adapter.getItemId(0));
        assertEquals(7, adapter.getItemId(1));
        assertEquals(-2, adapter.getItemId(2));
    }

    @Test
    public void exploreListShowsEveryKindAndReplacesItems() {
        List<ExploreData.ExploreItem> items = list(explore("_HEADER", null, null, false), explore("_SEARCH", null, null, false),
                explore("_GROUP", "News", null, false), explore("Feed", "World", "5", false, IMAGE), explore("Feed", "Science", null, true));
        ExploreListAdapter adapter = new ExploreListAdapter(app, new ExploreData(), items, R.layout.home_list_item);
        RecyclerView list = show(adapter);
        assertTrue(row(list, 1) instanceof ExploreListAdapter.ExploreSearchViewHolder);
        assertEquals("News", ((ExploreListAdapter.ExploreGroupViewHolder) row(list, 2)).titleView.getText().toString());
        ExploreListAdapter.ExploreItemViewHolder world = row(list, 3), science = row(list, 4);
        assertEquals("World", world.titleView.getText().toString());
        assertEquals("5", text(world.badge));
        // Science has no badge text but is selected, so it shows the selection mark and the
        // selected background colour.
        assertEquals("\u221a", text(science.badge));
        assertEquals(app.getResources().getColor(R.color.home_item_background_selected),
                ((android.graphics.drawable.ColorDrawable) science.rootLayout.getBackground()).getColor());
        // Rebinding the World holder to Science, which has no urls, must drop the controller that
        // World's thumbnail had.
        adapter.onBindViewHolder(world, 4); // a recycled row keeps no thumbnail of the item it showed
        assertNull(world.thumbView.getController());

        List<ExploreData.ExploreItem> next = new ArrayList<>(items);
        // Removing World leaves four rows, and Science moves up to position 3.
        next.remove(3);
        adapter.replaceItems(next);
        idle();
        assertEquals(4, list.getChildCount());
        assertEquals("Science", ((ExploreListAdapter.ExploreItemViewHolder) row(list, 3)).titleView.getText().toString());
    }

    @Test
    public void homeListSearchRowFiltersByTitleAndClearShowsAllAgain() {
        ExploreData data = new ExploreData();
        data.entries = list(entry("_HEADER", null, null, false), entry("_SEARCH", null, null, false),
                entry("_GROUP", "News", null, false), entry("Feed", "World news", "3", true, IMAGE),
                entry("_GROUP", "Podcasts", null, false), entry("Media", "Morning show", null, false));
        // The adapter is given a copy of the entries, and data.adapter then links the data back to
        // it.
        HomeListAdapter adapter = new HomeListAdapter(app, data, new ArrayList<>(data.entries), R.layout.home_list_item, true, false);
        data.adapter = adapter;
        RecyclerView list = show(adapter);
        HomeListAdapter.ItemViewHolder world = row(list, 3);
        assertEquals("World news", world.titleView.getText().toString());
        assertEquals("\u221a", text(world.badge));
        // Morning show has neither badge text nor a selection, so its badge text stays null.
        assertNull(text(((HomeListAdapter.ItemViewHolder) row(list, 5)).badge));
        adapter.onBindViewHolder(world, 5);
        assertNull(world.thumbView.getController());
        assertEquals("Podcasts", ((HomeListAdapter.GroupViewHolder) row(list, 4)).titleView.getText().toString());

        ClearableEditText search = ((HomeListAdapter.SearchViewHolder) row(list, 1)).searchView;
        // The spaces and capitals in the query are expected to be ignored. The result is the
        // header, the search row, the News group and World news, 4 rows; Podcasts drops out with
        // its only entry.
        search.setText(" NEWS ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(4, adapter.getItemCount());
        assertEquals("News", adapter.getItem(2).title);
        assertEquals("World news", adapter.getItem(3).title);

        long now = SystemClock.uptimeMillis();
        // A synthetic ACTION_UP 2 pixels from the right edge, half way down, is expected to empty
        // the field and bring all 6 rows back.
        search.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, search.getHeight() / 2f, 0));
        idle();
        assertEquals("", search.getText().toString());
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void homeList2MarksSelectedRowsAndTakesNewItems() {
        List<HomeData.HomeItem> items = list(home("_HEADER", null, false), home("_GROUP", "Mine", false),
                home("Feed", "World", true, IMAGE), home("Feed", "Sport", false));
        HomeListAdapter2 adapter = new HomeListAdapter2(app, items, R.layout.home_list_item);
        RecyclerView list = show(adapter);
        assertEquals("Mine", ((HomeListAdapter2.GroupHolder) row(list, 1)).title.getText().toString());
        assertEquals("\u221a", text(((HomeListAdapter2.ItemHolder) row(list, 2)).badge));
        assertEquals("World", ((HomeListAdapter2.ItemHolder) row(list, 2)).title.getText().toString());
        assertNull(text(((HomeListAdapter2.ItemHolder) row(list, 3)).badge));
        HomeListAdapter2.ItemHolder world = row(list, 2);
        // Rebinding to Sport, which has no urls, leaves the thumbnail without a controller.
        adapter.onBindViewHolder(world, 3);
        assertNull(world.thumb.getController());

        // With Sport now selected, the list shrinks to 3 rows and Sport's row at position 2 shows
        // the selection mark.
        adapter.setItems(list(items.get(0), items.get(1), home("Feed", "Sport", true)));
        idle();
        assertEquals(3, list.getChildCount());
        assertEquals("\u221a", text(((HomeListAdapter2.ItemHolder) row(list, 2)).badge));
    }

    @Test
    public void viewTypesFollowTheRowType() {
        String[] types = {"_HEADER", "_GROUP", "_SEARCH", "Feed", null};
        // Expected view types for each entry of types. ExploreListAdapter and HomeListAdapter map
        // _HEADER to 0, _GROUP to 2, _SEARCH to 3 and anything else, null included, to 1.
        // HomeListAdapter2 has no search type and gives _SEARCH 1.
        int[] explore = {0, 2, 3, 1, 1}, home2 = {0, 2, 1, 1, 1};
        for (int i = 0; i < types.length; i++) {
            // Each adapter is built with one row and asked only for its view type; nothing is
            // shown.
            assertEquals(explore[i], new ExploreListAdapter(app, null, list(explore(types[i], "t", null, false)), 0).getItemViewType(0));
            assertEquals(explore[i], new HomeListAdapter(app, null, list(entry(types[i], "t", null, false)), 0, true, false).getItemViewType(0));
            assertEquals(home2[i], new HomeListAdapter2(app, list(home(types[i], "t", false)), 0).getItemViewType(0));
        }
    }

    /**
     * Makes a file exactly size bytes long.
     */
    static File file(File dir, String name, long size) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    @Test
    public void fileListShowsSizesPassesMenuClicksAndRemovesFiles() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        // 1_572_864 is 1.5 times 1_048_576; the others are exactly 1_048_576, 500 and 1_025 bytes.
        List<File> files = list(file(dir, "a.mp3", 1_572_864), file(dir, "b.txt", 1_048_576), file(dir, "c", 500), file(dir, "d.bin", 1_025));
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        int[] clicked = {-1};
        // The listener records the position it is called with.
        adapter.setListener((position, view) -> clicked[0] = position);
        RecyclerView list = show(adapter);
        // Expected texts: 1.5 MB for 1_572_864, 1024 KB even for exactly 1_048_576, bytes below
        // one KB, and 1 KB for 1_025.
        String[] sizes = {"1.5 MB", "1024 KB", "500 bytes", "1 KB"};
        for (int i = 0; i < sizes.length; i++) {
            FileListAdapter.FileViewHolder holder = row(list, i);
            assertEquals(files.get(i).getName(), holder.titleView.getText().toString());
            assertEquals(sizes[i], holder.sizeView.getText().toString());
        }

        // Removing b.txt at position 1 moves c up from position 2 to position 1.
        adapter.removeFile(files.get(1));
        idle();
        assertEquals(3, list.getChildCount());
        FileListAdapter.FileViewHolder moved = row(list, 1);
        assertEquals("c", moved.titleView.getText().toString());
        moved.menuButton.performClick();
        // The menu click must report c's current position, 1, and not the 2 it had before the
        // removal.
        assertEquals(1, clicked[0]);
    }

    @Test
    public void mediaFolderListShowsHeadersNamesAndCounts() {
        RecyclerView list = show(new MediaFolderAdapter(app, list(media(0, null, "Folders", 0, null, 0),
                media(1, null, "Camera", 24, "/sdcard/DCIM/a.jpg", 0)), R.layout.media_folder_item));
        assertEquals("Folders", ((MediaFolderAdapter.HeaderHolder) row(list, 0)).title.getText().toString());
        MediaFolderAdapter.FolderHolder camera = row(list, 1);
        assertEquals("Camera", camera.name.getText().toString());
        // The folder's count is shown as plain digits.
        assertEquals("24", camera.folderCount.getText().toString());
    }

    @Test
    public void mediaListShowsHeadersNamesAndDurations() {
        RecyclerView list = show(new MediaListAdapter(app, list(media(0, null, "Recent", 0, null, 0),
                media(1, "Local.Audio", "Song", 0, "/sdcard/Music/song.mp3", 65_000)), R.layout.media_list_item));
        assertEquals("Recent", ((MediaListAdapter.MediaHeaderViewHolder) row(list, 0)).titleView.getText().toString());
        MediaListAdapter.MediaItemViewHolder song = row(list, 1);
        assertEquals("Song", song.nameView.getText().toString());
        // 65_000 ms is 1 minute 5 seconds, shown as 1:05.
        assertEquals("1:05", song.durationView.getText().toString());
    }

    @Test
    public void localMediaShowsTheDurationOfVideosOnly() {
        RecyclerView list = show(new LocalMediaAdapter(app, list(media(0, null, "Videos", 0, null, 0),
                media(1, "Local.Video", "Trip", 0, "/sdcard/trip.mp4", 3_725_000),
                media(1, "Local.Image", "Beach", 0, "/sdcard/beach.jpg", 0)), R.layout.media_local_item));
        assertEquals("Videos", ((LocalMediaAdapter.HeaderHolder) row(list, 0)).title.getText().toString());
        LocalMediaAdapter.MediaHolder trip = row(list, 1), beach = row(list, 2);
        // 3_725_000 ms is 3725 seconds, or 1 hour 2 minutes 5 seconds, so the hour is shown:
        // 1:02:05.
        assertEquals("1:02:05", trip.info.getText().toString());
        assertEquals(View.VISIBLE, trip.infoWrap.getVisibility());
        // The image row hides its whole info area.
        assertEquals(View.GONE, beach.infoWrap.getVisibility());
    }
}
