/*
 * Test support for the list adapters. ListActivity hosts one vertical RecyclerView. show builds a
 * fresh activity through Robolectric, attaches an adapter and runs the main looper so the rows are
 * laid out before the caller reads them. The static factories build row objects, setting just the
 * fields they are given.
 */
package app.feed.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.entity.mediastore.MediaStoreItem;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.feed.NewsData;
import app.feed.ui.ExploreData;
import app.feed.ui.HomeData;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * For the adapter tests and the example: an activity holding one RecyclerView, and the rows.
 */
public class AdapterHost {

    /** A plain activity in the app's theme whose content is one list. */
    public static class ListActivity extends AppCompatActivity {
        public RecyclerView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so the activity and every view it creates use the app's
            // theme from the start.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            // Without an item animator, updates take effect at once. After idle, getChildCount and
            // the holder at each position already reflect replaced or removed rows, with no views
            // still animating out.
            list.setItemAnimator(null);
            setContentView(list);
        }
    }

    /** Shows the adapter in a new activity's list and lays the rows out. */
    public static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list has a size to lay out in.
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        activity.list.setAdapter(adapter);
        idle();
        return activity.list;
    }

    public static void idle() {
        // Robolectric's main looper does not run posted work by itself. This call runs every task
        // queued so far, including the layout that setAdapter requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> List<T> list(T... rows) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the callers add and
        // remove rows.
        return new ArrayList<>(Arrays.asList(rows));
    }

    public static NewsData.NewsItem news(Long id, boolean isHeader, String title, String badge, String... urls) {
        NewsData.NewsItem item = new NewsData.NewsItem();
        item.id = id;
        item.isHeader = isHeader;
        item.title = title;
        item.badge = badge;
        // With no urls the image list is empty; the tests use this for rows without a thumbnail.
        item.imageUrls = Arrays.asList(urls);
        return item;
    }

    public static ExploreData.ExploreItem explore(String type, String title, String badge, boolean selected, String... urls) {
        ExploreData.ExploreItem item = new ExploreData.ExploreItem();
        item.type = type;
        item.title = title;
        item.badge = badge;
        item.selected = selected;
        item.imageUrls = Arrays.asList(urls);
        return item;
    }

    public static ExploreData.Entry entry(String type, String title, String badgeText, boolean selected, String... urls) {
        ExploreData.Entry entry = new ExploreData.Entry();
        entry.type = type;
        entry.title = title;
        // The subtitle repeats the title.
        entry.subtitle = title;
        entry.badgeText = badgeText;
        entry.selected = selected;
        entry.images = Arrays.asList(urls);
        return entry;
    }

    public static HomeData.HomeItem home(String type, String title, boolean selected, String... urls) {
        HomeData.HomeItem item = new HomeData.HomeItem();
        item.type = type;
        item.title = title;
        item.selected = selected;
        item.thumbnails = Arrays.asList(urls);
        return item;
    }

    public static MediaStoreItem media(int viewType, String type, String name, int count, String path, long duration) {
        MediaStoreItem item = new MediaStoreItem();
        item.viewType = viewType;
        item.type = type;
        item.name = name;
        item.count = count;
        item.path = path;
        item.duration = duration;
        return item;
    }
}
