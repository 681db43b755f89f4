/*
 * Writes one PNG per list adapter and checks nothing. screenshots creates coloured picture files
 * and sample rows of every kind. For each adapter, shoot opens a fresh list activity, optionally
 * applies one update, waits for the pictures to load and fade in, then draws the window into a
 * bitmap and saves it under out. Robolectric's native graphics mode and the fixed screen
 * qualifiers make the drawing real and the image size steady. shoot sets the list field before the
 * update runs, which is how an update lambda reaches the row holders.
 */
package app.feed.adapters;

import static app.feed.adapters.AdapterHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

import app.core.feed.NewsData;
import app.feed.ui.ExploreData;
import app.feed.ui.HomeData;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * The example of the eight list adapters (not part of the test suite): each one shows a few rows
 * of every kind in an activity, applies its update once, and its window is saved as
 * target/adapters-example/NAME.png. Run: mvn -B test -Dtest=AdaptersExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdaptersExample {

    /**
     * The Robolectric application, cast to the app's own context class that each adapter
     * constructor takes.
     */
    final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    final File out = new File("target/adapters-example");

    @Test
    public void screenshots() throws Exception {
        // The folder must exist before picture writes into it.
        out.mkdirs();
        // Each call writes a solid 96 by 96 PNG and returns its absolute path. The feed rows take
        // it through uri as a file URI, while the media rows take the bare path.
        String red = picture("red.png", Color.rgb(229, 57, 53)), green = picture("green.png", Color.rgb(67, 160, 71));
        String blue = picture("blue.png", Color.rgb(30, 136, 229)), amber = picture("amber.png", Color.rgb(255, 179, 0));

        List<NewsData.NewsItem> news = list(news(null, true, null, null), news(1L, false, "World news", "12", uri(red)),
                news(2L, false, "Science and technology", null, uri(green)), news(3L, false, "Sport", "3", uri(blue)));
        NewsListAdapter newsAdapter = new NewsListAdapter(app, news, R.layout.home_list_item, false);
        // The update drops the row at index 2 and appends a new one, so the saved picture shows
        // the list as replaceItems left it.
        shoot("NewsListAdapter", newsAdapter, 1, () -> newsAdapter.replaceItems(list(news.get(0), news.get(1), news.get(3),
                news(4L, false, "Business (added by replaceItems)", "7", uri(amber)))));

        List<ExploreData.ExploreItem> explore = list(explore("_HEADER", null, null, false), explore("_SEARCH", null, null, false),
                explore("_GROUP", "News", null, false), explore("Feed", "World news", "5", false, uri(red)),
                explore("Feed", "Science", null, true, uri(green)), explore("_GROUP", "Podcasts", null, false),
                explore("Media", "Morning show", null, false, uri(blue)));
        ExploreListAdapter exploreAdapter = new ExploreListAdapter(app, new ExploreData(), explore, R.layout.home_list_item);
        shoot("ExploreListAdapter", exploreAdapter, 1, () -> {
            // A copy of the shown rows, so the appended row reaches the adapter only through
            // replaceItems.
            List<ExploreData.ExploreItem> rows = list(explore.toArray(new ExploreData.ExploreItem[0]));
            rows.add(explore("Feed", "Travel (added by replaceItems)", null, true, uri(amber)));
            exploreAdapter.replaceItems(rows);
        });

        ExploreData data = new ExploreData();
        data.entries = list(entry("_HEADER", null, null, false), entry("_SEARCH", null, null, false),
                entry("_GROUP", "News", null, false), entry("Feed", "World news", "5", false, uri(red)),
                entry("Feed", "Science news", null, true, uri(green)), entry("_GROUP", "Podcasts", null, false),
                entry("Media", "Morning show", "2", false, uri(blue)), entry("Media", "Evening news", null, false, uri(amber)));
        // The adapter gets a copy of data.entries, and data.adapter then links the data back to
        // this adapter.
        HomeListAdapter homeAdapter = new HomeListAdapter(app, data, list(data.entries.toArray(new ExploreData.Entry[0])),
                R.layout.home_list_item, false, false);
        data.adapter = homeAdapter;
        shoot("HomeListAdapter", homeAdapter, 1, () -> {
            // The search row's IME search: rows whose title holds "news", under their groups.
            EditText search = ((HomeListAdapter.SearchViewHolder) list.findViewHolderForAdapterPosition(1)).searchView;
            search.setText("news");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        });

        List<HomeData.HomeItem> home = list(home("_HEADER", null, false), home("_GROUP", "My modules", false),
                home("Feed", "World news", true, uri(red)), home("Feed", "Science", false, uri(green)),
                home("_GROUP", "More", false), home("Forum", "Community forum", false, uri(blue)));
        HomeListAdapter2 home2Adapter = new HomeListAdapter2(app, home, R.layout.home_list_item);
        shoot("HomeListAdapter2", home2Adapter, 1, () -> home2Adapter.setItems(list(home.get(0), home.get(1), home.get(2),
                home("Feed", "Science (selected by setItems)", true, uri(green)), home.get(4), home.get(5))));

        File dir = new File(out, "files");
        dir.mkdirs();
        // The red picture file also appears as a row; the other files are created at the given
        // sizes, so each row shows a different size text.
        List<File> files = list(file(dir, "Episode 12.mp3", 3_500_000), new File(red), file(dir, "notes.txt", 2_400),
                file(dir, "readme", 300), file(dir, "archive.zip", 1_048_576));
        FileListAdapter fileAdapter = new FileListAdapter(app, files, R.layout.file_list_item);
        // Removes readme, the row at index 3.
        shoot("FileListAdapter", fileAdapter, 1, () -> fileAdapter.removeFile(files.get(3)));

        // A span of 3 puts three folders to a row, while the rows of view type 0, the section
        // titles, run across the whole grid.
        shoot("MediaFolderAdapter", new MediaFolderAdapter(app, list(media(0, null, "Folders", 0, null, 0),
                media(1, null, "Camera", 24, red, 0), media(1, null, "Downloads", 3, green, 0), media(1, null, "Music", 120, blue, 0),
                media(0, null, "On the SD card", 0, null, 0), media(1, null, "Movies", 8, amber, 0)), R.layout.media_folder_item), 3, null);
        shoot("MediaListAdapter", new MediaListAdapter(app, list(media(0, null, "Recently added", 0, null, 0),
                media(1, "Local.Audio", "Song one", 0, red, 185_000), media(1, "Local.Video", "Holiday", 0, green, 3_725_000),
                media(1, "Local.Audio", "Song two", 0, blue, 61_000), media(0, null, "Older", 0, null, 0),
                media(1, "Local.Video", "Birthday", 0, amber, 95_000)), R.layout.media_list_item), 3, null);
        shoot("LocalMediaAdapter", new LocalMediaAdapter(app, list(media(0, null, "Videos", 0, null, 0),
                media(1, "Local.Video", "Holiday", 0, red, 3_725_000), media(1, "Local.Video", "Birthday", 0, green, 95_000),
                media(0, null, "Pictures", 0, null, 0), media(1, "Local.Image", "Beach", 0, blue, 0),
                media(1, "Local.Image", "Garden", 0, amber, 0)), R.layout.media_local_item), 3, null);
    }

    /**
     * The list of the activity that shoot opened most recently; it is set before the update runs.
     */
    RecyclerView list;

    /** Shows the adapter (in a grid of the given span, headers across), applies the update, saves the window. */
    void shoot(String name, RecyclerView.Adapter<?> adapter, int span, Runnable update) throws Exception {
        AdapterHost.ListActivity activity = Robolectric.buildActivity(AdapterHost.ListActivity.class).setup().get();
        list = activity.list;
        // With a span of 1, the LinearLayoutManager from ListActivity stays in place.
        if (span > 1) {
            GridLayoutManager grid = new GridLayoutManager(activity, span);
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example with span 3: a title row at position 0 takes all 3 columns, and each
                    // folder row takes 1.
                    return adapter.getItemViewType(position) == 0 ? span : 1;
                }
            });
            list.setLayoutManager(grid);
        }
        list.setAdapter(adapter);
        // 20 rounds of 50 ms, one second on both the looper clock and the real clock.
        settle(20);
        if (update != null) {
            update.run();
        }
        // Two more seconds after the update, for any rows it added and their pictures.
        settle(40);
        View window = activity.getWindow().getDecorView();
        // Sized to the decor view, so the file has the window's pixel size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco fades a picture in from the first frame that draws it: draw, let the fade pass, draw again.
        window.draw(new Canvas(bitmap));
        settle(10);
        // The second draw captures the pictures fully faded in.
        window.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** Gives Fresco's background decoding time to post its pictures, and the clock time to fade them in. */
    static void settle(int times) throws InterruptedException {
        // idleFor advances Robolectric's clock and runs the main-looper tasks due by then.
        // Thread.sleep gives worker threads real time to finish and post their results.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    String picture(String name, int color) throws Exception {
        File file = new File(out, name);
        // An ARGB_8888 bitmap with every pixel set to one colour.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getAbsolutePath();
    }

    static String uri(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    static File file(File dir, String name, long size) throws Exception {
        File file = new File(dir, name);
        // setLength makes the file exactly size bytes long without writing its contents.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }
}
