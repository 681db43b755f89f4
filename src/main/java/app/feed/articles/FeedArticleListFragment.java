/*
 * Shows a paged, scrollable list of feed items for one display mode. The modes are a module, a
 * feed group, a feed query, a search, all items, downloads, media, or a live preview of a feed
 * link. The user can star, mark read, mark played, delete, download and open the items. The
 * argument bundle read in onActivityCreated sets displayType and moduleId. ReloadTask then loads
 * the first page, adds null slots and a leading null, and hands the list to configureLayout, which
 * builds an ArticleAdapter and a GridLayoutManager for the module's layout string;
 * EndlessScrollListener then starts LoadMoreTask to append 50-row pages. The background tasks
 * share the fragment's fields (adapter, module, feedsById, pageIndex, pageSize, endReached), and
 * each one brackets its work with startRefreshIndicator and clearRefreshIndicator. onResume and
 * onPause pair up the refresh receiver, the bottom sheet callback and a one-second poll of visible
 * rows.
 */
package app.feed.articles;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import app.feed.adapters.ArticleAdapter;
import app.feed.catalog.enums.DisplayType;
import app.feed.catalog.enums.ScreenType;
import app.core.common.BackgroundTask;
import app.core.util.DisplayUtils;
import app.core.helper.MenuIconHelper;
import app.core.helper.StringHelper;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.feed.managers.ConfigurationManager;
import app.feed.models.FeedGroupData;
import app.feed.parsing.formats.AtomParser;
import app.feed.parsing.formats.ParseResult;
import app.feed.parsing.formats.RdfParser;
import app.feed.parsing.formats.RssParser;
import app.feed.receivers.RefreshCallback;
import app.feed.receivers.RefreshReceiver;
import app.feed.ui.NavigationCallback;
import app.feed.ui.ThemedBottomSheetDialog;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MenuSheetView;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class is its own listener for refresh broadcasts, the search view, the scroll callbacks,
 * navigation and the layout picker. Many methods below are therefore entered from those components
 * rather than from inside this class.
 */
public class FeedArticleListFragment extends Fragment
        implements RefreshCallback,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        NavigationCallback,
        LayoutPickerDialog.OnLayoutSelectedListener {
    public static final Uri placeholderUri =
            Uri.parse("assets://html/pixel.webp");
    /**
     * Used only by onRefresh to stop the swipe spinner one second later. The separate handler
     * field below carries the state poll, so onPause can cancel the poll with
     * removeCallbacksAndMessages without affecting this handler.
     */
    public final Handler mainHandler = new Handler();
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public ObservableRecyclerView recyclerView;
    public ArticleAdapter adapter;
    public SearchView searchView;
    public TextView appBarSearchView;
    /**
     * Null when the arguments carry no DisplayType or no ModuleId, as for the all-items view and a
     * search started from it.
     */
    public Long moduleId = null;
    /**
     * Id of an item to bring back into view after a layout rebuild. onConfigurationChanged sets
     * it, and scrollToPendingItem always clears it in its finally block, whether or not it found a
     * match.
     */
    public Long scrollTargetId;
    public Module module;
    public DisplayType displayType;
    /**
     * ReloadTask fills both tables on a background thread. Entries are added or replaced by id,
     * and a table is cleared only when the database returns null, so ids from earlier loads stay
     * mapped.
     */
    public Hashtable<Long, Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    public MenuItem searchMenuItem = null;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public int spacingPx;
    public AppBarLayout appBarLayout;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public ArticleListener articleListener;
    /**
     * Counts started background tasks so the delayed spinner can check whether any work is still
     * pending. startRefreshIndicator adds one, and clearRefreshIndicator resets it to zero rather
     * than subtracting one.
     */
    public int pendingRefreshes = 0;
    /**
     * Layout manager state captured on pause, on save-instance, on restore and on orientation
     * change. The next configureLayout call that creates a layout manager applies it once and then
     * sets it to null.
     */
    public Parcelable listState;
    /**
     * Stays -1 until onActivityCreated reads the current orientation. onResume and
     * onConfigurationChanged compare against it to detect a rotation and then update it.
     */
    public int orientation = -1;
    public ReloadTask reloadTask;
    public LoadMoreTask loadMoreTask = null;
    public StatesTask updateTask;
    public RefreshReceiver receiver;
    public String searchTerm;
    public boolean hideTabStrip = true;
    /**
     * Row count of the first page. ReloadTask sets it to 50, or to the adapter's current count
     * when that is larger, and LoadMoreTask uses it as the base offset for every appended page.
     */
    public long pageSize;
    /**
     * Number of 50-row pages appended after the first. ReloadTask and a layout rebuild reset it
     * to 0, and LoadMoreTask increments it before each query.
     */
    public int pageIndex = 0;
    /**
     * When true, LoadMoreTask stops querying. onCreate and ReloadTask set it to false, and it
     * turns true when an appended page comes back empty or shorter than 50 entries.
     */
    public boolean endReached = true;
    /**
     * After ReloadTask it holds the loaded row count before null slots are added. After
     * LoadMoreTask it holds the adapter's full count.
     */
    public int itemCount;
    public EndlessScrollListener endlessScrollListener;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Set in onPause and read by the next onResume, which then runs refreshItemStates once to pick
     * up changes made while the fragment was away.
     */
    public boolean paused = false;

    /**
     * Syncs only this module, as opposed to the full sync in onRefresh, which uses it when the
     * module type is Feed.
     */
    public final void refreshModuleFeeds() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement ArticleListener. A failed cast is rethrown as a new
        // ClassCastException that carries the context's description, so attaching to any other
        // activity fails at once.
        super.onAttach(context);
        try {
            articleListener = (ArticleListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    public Handler handler = new Handler();
    /**
     * onResume first posts this runnable through handler. After that, updateVisibleItemStates
     * reposts it through the view, so the poll repeats about once per second for as long as a view
     * exists.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };
    /**
     * Registered on the activity's bottom_sheet_frame in onResume and removed in onPause. Whenever
     * that sheet settles hidden or collapsed, the list is reloaded; any failure is only logged.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    try {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            reloadItems();
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            reloadItems();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            };

    /**
     * Each toggle runs its own task. The task reads the item at position in its onPreExecute on
     * the UI thread, so the position must still match the adapter's list when execute is called.
     */
    public final void togglePlayed(int position) {
        try {
            new PlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Same pattern as togglePlayed. ReadTask flips the read flag of the item at position, and any
     * exception raised while starting it is only logged.
     */
    public final void toggleRead(int position) {
        try {
            new ReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Same pattern as togglePlayed. StarTask reads the item in onPreExecute and, unlike the other
     * two toggles, skips the work when the slot is null.
     */
    public final void toggleStar(int position) {
        try {
            new StarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Paired with registerRefreshReceiver, which onResume calls. Because onPause calls this,
     * refresh broadcasts reach the fragment only while it is resumed.
     */
    public final void unregisterRefreshReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Only the confirm button starts UnsubscribeTask. The dialog is dismissed right after the task
     * starts, not when it finishes, and cancel or back does nothing further.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            new UnsubscribeTask().execute();
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Walks only the positions from the first to the last visible one. For each row it copies the
     * download state and percent from the download tracker and notifies the adapter only where
     * something differs. It then schedules itself again.
     */
    public final void updateVisibleItemStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // With no layout manager there are no visible positions. Returning here also skips the
            // repost at the end, so the poll stops until onResume posts it again.
            if (layoutManager == null) return;

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            for (int position = first; position <= last; position++) {
                FeedItem item = adapter.getItem(position);
                // Skips the null slots (the leading slot and any inserted ones) and items whose id
                // is null or negative.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;

                // Only items with an enclosure link are looked up in the tracker, keyed by their
                // media URL. A null tracker leaves download state untouched.
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download =
                            downloadTracker.getDownload(item.getMediaUrl());

                    if (download != null) {
                        // The row is refreshed only when the state or the percent actually moved,
                        // for example from 40 to 45 percent. The item itself is passed as the
                        // change payload.
                        if (item.DownloadState != download.state
                                || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(position, item);
                            ErrorLogger.logMessage("mAdapter: " + position);
                        }
                    } else {
                        // When the tracker has no download for the URL, any state other than -2 or
                        // -1 is reset to -1 once, so later polls do not keep notifying the same
                        // row.
                        if (item.DownloadState != -2
                                && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(position, item);
                            ErrorLogger.logMessage("mAdapter: " + position);
                        }
                    }
                }

                // Notifies when the row's isPlaying flag disagrees with whether this item is
                // appContext.playingFeedItemId. That holds for the row that stopped and the row
                // that started. This method never writes isPlaying itself.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId))
                        || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(position, item);
                    ErrorLogger.logMessage("mAdapter: " + position);
                }

                // For the row that is both flagged and actually playing, a difference between its
                // playState and appContext.playState also triggers a refresh.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                        && item.playState != appContext.playState) {
                    adapter.notifyItemChanged(position, item);
                    ErrorLogger.logMessage("mAdapter: " + position);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // The repost happens even after a logged exception. It goes through the view rather than
        // handler; once the view is destroyed getView() returns null and the loop ends.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000L);
        }
    }

    /**
     * Replaces every scroll listener on the recycler with a fresh EndlessScrollListener bound to
     * the current GridLayoutManager. It must run after setLayoutManager, and
     * clearOnScrollListeners also drops any scroll listener added elsewhere.
     */
    public final void setupEndlessScroll() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (null == endlessScrollListener) {
                endlessScrollListener =
                        new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                            @Override
                            public void onLoadMore(int page) {
                                // Starts a LoadMoreTask only when none exists or the last one is
                                // pending or finished. Scrolling during a running load therefore
                                // never starts a second query.
                                if (loadMoreTask == null
                                        || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                        || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                    loadMoreTask = new LoadMoreTask();
                                    loadMoreTask.execute();
                                }
                            }
                        };
            } else {
                endlessScrollListener =
                        new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                            @Override
                            public void onLoadMore(int page) {
                                if (loadMoreTask == null
                                        || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                        || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                    loadMoreTask = new LoadMoreTask();
                                    loadMoreTask.execute();
                                }
                            }
                        };
                // Only when an older listener is being replaced does paging follow the adapter:
                // the next page starts right after the articles it shows, its null slots not
                // counted. For example, 120 articles give pageSize 120 and 30 give 50, and
                // pageIndex starts again from 0.
                int articles = 0;
                if (adapter != null) {
                    for (FeedItem item : adapter.getItems()) {
                        if (item != null) articles++;
                    }
                }
                pageSize = Math.max(articles, 50);
                pageIndex = 0;
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Always removes index 0, because each removal shifts the remaining decorations down. The loop
     * ends when the count reaches zero.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks row layouts and a column count from module.getLayout(): the GRID family, the LIST
     * family, the CARD_MAGAZINE family, CARD_FLAT, or a default list. A new ArticleAdapter over
     * enclosures is built only when forceReset is true. A new GridLayoutManager is built only when
     * none is attached or forceRecreation is true. Otherwise the call just sets the view
     * background.
     */
    public final void configureLayout(boolean forceReset, List<FeedItem> enclosures, boolean scrollToTarget, boolean forceRecreation) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp. For example, 1080 px at density 2.625 gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        int columnsPortrait = 1;
        int columnsLandscape = 1;

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // With spacingPx at 0, two portrait columns need at least 660 dp and two landscape
            // columns need 980 dp. A 411 dp phone gets 1 and 1. A 720 dp tablet gets 2 and 2,
            // because columnsLandscape falls back to columnsPortrait below 980.
            columnsPortrait =
                    dpWidth
                            >= (2 * spacingPx)
                            + 640
                            + 20
                            ? 2
                            : 1;
            columnsLandscape =
                    dpWidth >= (2 * spacingPx) + (960) + 20 ? 2 : columnsPortrait;
        }

        if (module != null) {
            // An empty layout is replaced by the preference default and written back into module.
            // Later calls and insertGridPlaceholders therefore see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grid layouts use three cells per landscape column (3 or 6) and tiles use two (2
                // or 4). The adapter receives spanCount + 1 as its last argument.
                int spanCount = columnsLandscape * 3;
                int layoutId = 0;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columnsLandscape * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutId = R.layout.feeditem_grid_item_classic_simple;
                }

                // Without forceReset the existing adapter is kept, so a new layout string alone
                // does not change its row layouts. onLayoutSelected passes true to get a new
                // adapter.
                if (forceReset) {
                    adapter =
                            new ArticleAdapter(
                                    appContext,
                                    enclosures,
                                    module,
                                    feedsById,
                                    modulesById,
                                    layoutId,
                                    -1,
                                    DisplayUtils.dpToPx(appContext, 6.0f),
                                    true,
                                    false,
                                    module.getLayout(),
                                    mainActivity.getAdHelper(),
                                    spanCount + 1);
                    // Stable ids are set before the adapter is attached. RecyclerView rejects
                    // changing this setting once the adapter has registered observers.
                    adapter.setHasStableIds(false);
                }

                // A rebuild happens only when no layout manager is attached or one is forced.
                // onConfigurationChanged and onLayoutSelected detach the old one first so they
                // reach this path.
                if ((recyclerView.getLayoutManager() == null) || forceRecreation) {
                    final GridLayoutManager layoutManager =
                            new GridLayoutManager(appContext, spanCount);

                    final int finalSpanCount = spanCount;
                    // The callback returns the full column count for view types -2, -1 and 0, and
                    // 1 for every other type. With 3 columns those rows take all three cells while
                    // ordinary items take one. It returns 1 while adapter is null.
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }

                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                            return finalSpanCount;
                                        case -1:
                                            return finalSpanCount;
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }
                            });

                    // Applies the state saved before the rebuild exactly once, then clears it so a
                    // later rebuild does not jump back to an old position.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    // setupEndlessScroll reads the layout manager back from the recycler, so it
                    // must come after this call. The item click listeners are also attached only
                    // on this rebuild path.
                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    removeItemDecorations();
                    getHeaderOffset();

                    setupItemListeners();

                    if (scrollToTarget) {
                        // Passes spanCount as the offset. With 3 columns and the target at index
                        // 20, position 17 is scrolled into view, one grid row above the target.
                        scrollToPendingItem(spanCount);
                    }
                }
                return;
            }

            // LIST_RICH selects the _ex row layout and LIST the plain one. Both use
            // columnsLandscape columns with 4 dp spacing, where the grids use 6 dp.
            if (module.getLayout().equals("LIST")
                    || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (forceReset) {
                    adapter =
                            new ArticleAdapter(
                                    appContext,
                                    enclosures,
                                    module,
                                    feedsById,
                                    modulesById,
                                    module.getLayout().equals("LIST_RICH")
                                            ? R.layout.feeditem_list_item_classic_rich_ex
                                            : R.layout.feeditem_list_item_classic_rich,
                                    R.layout.feeditem_list_item_classic_rich_3thumb,
                                    DisplayUtils.dpToPx(appContext, 4.0f),
                                    false,
                                    true,
                                    module.getLayout(),
                                    mainActivity.getAdHelper(),
                                    columnsLandscape
                                            + 1);
                    adapter.setHasStableIds(false);
                }

                if ((recyclerView.getLayoutManager() == null) || forceRecreation) {
                    final GridLayoutManager layoutManager =
                            new GridLayoutManager(appContext, columnsLandscape);

                    final int finalColumnsLandscape = columnsLandscape;
                    // Same rule as the grid branch, using columnsLandscape. On a 720 dp screen,
                    // types -2, -1 and 0 take both columns.
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }

                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                            return finalColumnsLandscape;
                                        case -1:
                                            return finalColumnsLandscape;
                                        case 0:
                                            return finalColumnsLandscape;
                                        default:
                                            return 1;
                                    }
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    removeItemDecorations();
                    getHeaderOffset();

                    setupItemListeners();

                    if (scrollToTarget) {
                        // An offset of 0 scrolls the target item itself into view instead of a row
                        // above it.
                        scrollToPendingItem(0);
                    }
                }
                return;
            }

            // Card magazine layouts multiply columnsPortrait by the X2 or X3 suffix. For example,
            // CARD_MAGAZINE_X3 on a 720 dp screen gives 2 × 3 = 6. FLAT variants use the flat row
            // layouts, and the two layout ids given to the adapter are identical.
            if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layoutId = 0;
                int imageLayoutId = 0;

                int spanCount = columnsPortrait;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columnsPortrait * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        imageLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columnsPortrait * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        imageLayoutId =
                                R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = columnsPortrait;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        imageLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = columnsPortrait * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        imageLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = columnsPortrait * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        imageLayoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        spanCount = columnsPortrait;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        imageLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (forceReset) {
                    adapter =
                            new ArticleAdapter(
                                    appContext,
                                    enclosures,
                                    module,
                                    feedsById,
                                    modulesById,
                                    layoutId,
                                    imageLayoutId,
                                    DisplayUtils.dpToPx(appContext, 4.0f),
                                    false,
                                    false,
                                    module.getLayout(),
                                    mainActivity.getAdHelper(),
                                    spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if ((recyclerView.getLayoutManager() == null) || forceRecreation) {
                    final GridLayoutManager layoutManager =
                            new GridLayoutManager(appContext, spanCount);

                    final int finalSpanCount = spanCount;
                    // Same rule as the grid branch, using spanCount. For CARD_MAGAZINE_X2 on a
                    // 411 dp screen that is 2 for the full-width types and 1 otherwise.
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }

                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                            return finalSpanCount;
                                        case -1:
                                            return finalSpanCount;
                                        case 0:
                                            return finalSpanCount;
                                        default:
                                            return 1;
                                    }
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    removeItemDecorations();
                    getHeaderOffset();

                    setupItemListeners();

                    if (scrollToTarget) {
                        scrollToPendingItem(1);
                    }
                }
                return;
            }

            // CARD_FLAT uses columnsPortrait columns, with the stroke row layout and a separate
            // 3thumb row layout.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (forceReset) {
                    adapter =
                            new ArticleAdapter(
                                    appContext,
                                    enclosures,
                                    module,
                                    feedsById,
                                    modulesById,
                                    R.layout.feeditem_list_item_classic_nice_flat_stroke,
                                    R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                                    DisplayUtils.dpToPx(appContext, 4.0f),
                                    false,
                                    false,
                                    module.getLayout(),
                                    mainActivity.getAdHelper(),
                                    columnsPortrait
                                            + 1);
                    adapter.setHasStableIds(false);
                }

                if ((recyclerView.getLayoutManager() == null) || forceRecreation) {
                    final GridLayoutManager layoutManager =
                            new GridLayoutManager(appContext, columnsPortrait);

                    final int finalColumnsPortrait = columnsPortrait;
                    // Same rule as the grid branch, using columnsPortrait.
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }

                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                            return finalColumnsPortrait;
                                        case -1:
                                            return finalColumnsPortrait;
                                        case 0:
                                            return finalColumnsPortrait;
                                        default:
                                            return 1;
                                    }
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    removeItemDecorations();
                    getHeaderOffset();

                    setupItemListeners();

                    if (scrollToTarget) {
                        scrollToPendingItem(1);
                    }
                }
                return;
            }
        }
        // Reached when module is null or its layout matches none of the branches above. The
        // adapter is told LIST when module is null.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (forceReset) {
            adapter =
                    new ArticleAdapter(
                            appContext,
                            enclosures,
                            module,
                            feedsById,
                            modulesById,
                            R.layout.feeditem_list_item_classic_nice,
                            R.layout.feeditem_list_item_classic_nice_3thumb,
                            DisplayUtils.dpToPx(appContext, 4.0f),
                            false,
                            true,
                            module != null ? module.getLayout() : "LIST",
                            mainActivity.getAdHelper(),
                            columnsPortrait
                                    + 1);
            adapter.setHasStableIds(false);
        }

        if ((recyclerView.getLayoutManager() == null) || forceRecreation) {
            final GridLayoutManager layoutManager =
                    new GridLayoutManager(appContext, columnsPortrait);

            final int finalColumnsPortrait = columnsPortrait;
            // Same rule as the grid branch, using columnsPortrait.
            layoutManager.setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalColumnsPortrait;
                                case -1:
                                    return finalColumnsPortrait;
                                case 0:
                                    return finalColumnsPortrait;
                                default:
                                    return 1;
                            }
                        }
                    });

            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(layoutManager);

            setupEndlessScroll();
            removeItemDecorations();
            getHeaderOffset();

            setupItemListeners();

            if (scrollToTarget) {
                scrollToPendingItem(1);
            }
        }
    }

    /**
     * Confirming starts DeleteAllTask with no preselected items and the undo flag set, so the task
     * gathers the rows itself. onlyRead limits the deletion to read items.
     */
    public void showDeleteAllDialog(final boolean onlyRead) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            new DeleteAllTask(null, true, onlyRead).execute();
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Marks the item deleted in memory before the task runs, so a repeated request for an item
     * already marked is ignored. Null slots are ignored too.
     */
    public void deleteItem(int position) {
        FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the media URL, using the item id as the
     * download id and mp4 as the type. If a download already exists, nothing happens and no
     * message is shown.
     */
    public void downloadMedia(int position) {
        FeedItem feedItem = getItemAt(position);
        if (feedItem == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (null == download) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            // The snackbar stays for 6000 ms, matching the delete snackbars below.
            int duration = 6000;
            Snackbar snackbar =
                    Snackbar.make(
                            getActivity().findViewById(R.id.main_coordinator_layout),
                            getResources().getString(R.string.downloading)
                                    + ": "
                                    + feedItem.getTitle(),
                            duration);
            appContext.themeManager.applySnackbarStyle(snackbar);

            snackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Returns an offset in pixels based on the stored orientation field, not the live
     * configuration. It is 48 dp in landscape or 56 dp in portrait, and 46 dp more in either case
     * when the fragment has a parent fragment (94 and 102 dp).
     */
    public int getHeaderOffset() {
        int offset = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DisplayUtils.dpToPx(appContext, 94f);
            } else {
                offset = DisplayUtils.dpToPx(appContext, 48f);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DisplayUtils.dpToPx(appContext, 102f);
            } else {
                offset = DisplayUtils.dpToPx(appContext, 56f);
            }
        }
        return offset;
    }

    /**
     * Returns the adapter's item at the position. That is null for the null slots ReloadTask and
     * insertGridPlaceholders add, so callers check for null.
     */
    public final FeedItem getItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * downloadMedia uses the feed item id as the request id, so each id parses back to a feed item
     * id. A non-numeric id makes Long.valueOf throw NumberFormatException into the caller's catch.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry :
                ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (null != download && null != download.request)
                downloadIds.add(Long.valueOf(download.request.id));
        }
        return downloadIds;
    }

    /**
     * Saves the query as a recent suggestion under the package's .suggestion.provider authority.
     * It then swaps the main content frame to a new instance of this fragment in Search mode,
     * carrying this moduleId (when the view has one) and hiding the tab strip.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(
                        getActivity(),
                        getActivity().getPackageName() + ".suggestion.provider",
                        SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (moduleId != null) bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        // A retained instance keeps its fields, adapter included, when its view is recreated.
        // onActivityCreated relies on that when adapter is already set.
        fragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        // The search action view is collapsed after the query is submitted, so the old search
        // field does not stay open.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onNavigate() {
        mainActivity.handleNavigation();
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the suggestions adapter's cursor at the given position.
     */
    public final String getSuggestion(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestion(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Resets the counter to zero rather than subtracting one, so the first task to finish ends the
     * indicator for all tasks. The hide runs 500 ms later. If a task starts and finishes within
     * 100 ms, its show check at 500 ms finds zero and the spinner never appears.
     */
    public final void clearRefreshIndicator() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(
                () -> {
                    if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                },
                500);
    }

    /**
     * Stops the swipe spinner one second later whether or not the work is done, then reloads the
     * list from the database. Outside Preview it also starts a sync: only this module when its
     * type is Feed, otherwise a full sync unless one is already active, with the same toast either
     * way.
     */
    @Override
    public void onRefresh() {
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                },
                1000);
        reloadItems();
        if (!(displayType == DisplayType.Preview)) {
            if (module != null && module.getType().equals("Feed")) {
                refreshModuleFeeds();
            } else {
                if (appContext.getActiveSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks for confirmation only when the preference requires it. Both the positive button and the
     * no-confirmation path run ClearTask, and the negative button does nothing.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    new ClearTask().execute();

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No button clicked
                                    break;
                            }
                        }
                    };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder =
                        new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new ClearTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Needs both scrollTargetId and an adapter. It scans every row, compares ids, and scrolls for
     * each match, with columns setting how many positions above the target to scroll to.
     */
    public final void scrollToPendingItem(int columns) {
        try {
            if (scrollTargetId == null) return;
            if (adapter == null) return;

            FeedItem item;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                item = adapter.getItem(i);

                if (item != null && item.getFeedItemId().equals(scrollTargetId)) {
                    // Example: columns 3 and a match at index 20 scroll position 17 into view. The
                    // slot at index 0 is null and is skipped.
                    recyclerView.getLayoutManager().scrollToPosition(i - columns);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            // Clearing the target here makes the scroll one-shot, even when no row matched or an
            // exception was logged.
            scrollTargetId = null;
        }
    }

    /**
     * Hands the whole item list, including null slots, to the host along with the paging state
     * (pageIndex, endReached) and the search term, so the receiving screen can keep paging with
     * the same query. position counts the null slots.
     */
    public final void openItem(int position) {
        articleListener.openArticle(
                adapter.getItems(),
                module,
                displayType,
                searchTerm,
                pageIndex,
                endReached,
                position,
                moduleId);
    }

    /**
     * Finds the activity's app bar and tab views, sets up the recycler and swipe container, and
     * decodes the arguments into displayType. It depends on onCreate having set appContext and
     * mainActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final View view = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Row views come from appContext.recycledViewPool, a pool the application context
            // holds rather than this recycler.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Registers the recycler, the empty container and the empty text as the swipe
            // container's swipeable children.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle bundle = this.getArguments();
            // "Feed" also maps to DisplayType.Module. Search reads the term, and Preview reads the
            // link, title and image list. A string matching none of the branches leaves
            // displayType unset.
            if (null != bundle && bundle.containsKey("DisplayType")) {
                String moduleType = bundle.getString("DisplayType");
                // A search from a view with no module (all items) carries no ModuleId and keeps none.
                moduleId = bundle.containsKey("ModuleId") ? bundle.getLong("ModuleId") : null;
                if (moduleType.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (moduleType.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (moduleType.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (moduleType.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (moduleType.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (moduleType.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    // A title the preview already took from its feed stays when Back remakes the view.
                    if (TextUtils.isEmpty(previewTitle)) previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (moduleType.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (moduleType.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }

            // The tab strip is hidden unless the arguments explicitly pass HideTabStrip as false.
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Only a fragment that is not hosted by TabPagerFragment resets the activity toolbar,
            // which leaves the tab pager's toolbar as it is.
            if (!(getParentFragment() instanceof TabPagerFragment)) {
                mainActivity.resetToolbar();
            }

            // Restores the two flags written by onSaveInstanceState. The fallbacks are false for
            // pauseOnScroll and true for pauseOnFling, the same as the field initialisers.
            if (null != savedInstanceState && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (null != savedInstanceState && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance still holds its adapter when the view is recreated. In that case
            // the code builds a layout manager on the new recycler, which has none yet, and
            // reattaches the adapter instead of reloading. A count of 1, the leading slot alone,
            // means empty.
            if (adapter == null) {
                reloadItems();
            } else {
                configureLayout(false, null, false, false);

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigurationManager.applyTo(getActivity());

            // Records the id of the first fully visible item as scrollTargetId. If that slot is
            // null, the previous target is left in place.
            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    final int position =
                            ((GridLayoutManager) recyclerView.getLayoutManager())
                                    .findFirstCompletelyVisibleItemPosition();
                    FeedItem item = adapter.getItem(position);
                    if (item != null) {
                        scrollTargetId = item.getFeedItemId();
                    }
                }
            }

            // Detaching the layout manager makes the configureLayout call below build a new one
            // with the new orientation's column count.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null) {
                    // The column count changes with orientation, so the null slots are spaced
                    // again. removeNulls strips every null, including the leading slot, which is
                    // why a null is put back at index 0 right after.
                    if (!appContext.adFree) {
                        insertGridPlaceholders(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            configureLayout(false, null, false, false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Positions pass through resolvePosition unchanged and are routed to the same star, read,
     * played and delete helpers the bottom sheet menu uses. Any other menu item goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = info.position;
            position = resolvePosition(position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = ((ApplicationContext) getActivity().getApplicationContext());
        mainActivity = (MainActivity) getActivity();

        // Each new instance starts paging from scratch. The field's default endReached of true is
        // overridden to false here, so the first scroll can load more.
        pageIndex = 0;
        endReached = false;
        scrollTargetId = null;

        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
        appContext.preferences.reload();

        final float CARD_HEIGHT_DP =
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150f : 130f;
        int cardSize =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                CARD_HEIGHT_DP,
                                appContext.getResources().getDisplayMetrics());

        // spacingPx feeds the column thresholds in configureLayout and insertGridPlaceholders,
        // both of which add 2 × spacingPx to the dp limits.
        spacingPx = DisplayUtils.dpToPx(appContext, 0.0f);
        int spacingThinPx = DisplayUtils.dpToPx(appContext, 2.0f);
    }

    /**
     * Shows the item's title as the header. The delete entry follows the feed's metadata
     * permission and stays visible when the feed has no metadata entry. A null slot shows no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int position = info.position;
            position = resolvePosition(position);

            FeedItem item = getItemAt(position);

            if (item == null) {
                return;
            }

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed =
                    appContext.feedQueryManager.metadataFeedsById.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);

            if (metadataModuleFeed != null) {
                deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Search mode 1 makes the search menu item visible. Mode 2 shows the app bar search box
     * instead, which onResume sets up.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchDisplayMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchView();

            // When getContrastColor returns white for the action bar background, the search icon is
            // tinted white; otherwise it is tinted grey600. Both branches set the same magnify
            // icon.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconHelper.tint(
                        appContext,
                        searchMenuItem,
                        R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconHelper.tint(
                        appContext,
                        searchMenuItem,
                        R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter drops the recycler's hold on it. The adapter field is kept, so a
     * retained instance can attach it again to a new view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (null != recyclerView) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clears the application context's memory cache before passing the call on.
     */
    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Undoes what onResume set up: the adapter goes inactive, the receiver is unregistered and the
     * search view collapses. The list position goes into listState, and paused is set for the next
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterRefreshReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        paused = true;

        // Cancels refreshRunnable posts made through handler. Posts made through the view by
        // updateVisibleItemStates are on a separate queue.
        handler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(sheetCallback);
    }

    /**
     * The show-read and hide-read items change the global preference and then reload the list.
     * Every branch still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        // Preview hides every item except the layout switch, which this branch leaves as it is.
        if (displayType == DisplayType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteAllReadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);

            // Only the opposite of the current setting is offered: with read items hidden,
            // show-read is visible, and vice versa. The metadata setting can then remove both.
            if (appContext.preferences.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenuItem.setVisible(false);
                deleteAllReadMenuItem.setVisible(false);
            }

            // Unsubscribe is hidden here too. The layout switch needs a moduleId and is removed
            // again if metadata forbids switching layouts.
            unsubscribeMenuItem.setVisible(false);
            layoutMenuItem.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks this fragment as current, reactivates the adapter, restores the toolbar, wires the app
     * bar search box and registers the receiver. It also refreshes item states if the fragment was
     * paused and restarts the one-second poll.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // While read items are hidden, every resume shows a long toast saying so.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG)
                    .show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isToolbarHidden()) {
            mainActivity.showToolbar(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search box is wired only outside a ContainerFragment parent and outside
        // Preview. Tapping it expands searchMenuItem, and it is visible only in search mode 2.
        if (!(getParentFragment() instanceof ContainerFragment)
                && !(displayType == DisplayType.Preview)) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                searchMenuItem.expandActionView();
                            }
                        });
                if (appContext.preferences.getSearchDisplayMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }

        registerRefreshReceiver();

        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);

        // Handles a rotation that happened while the fragment was not resumed. With a layout
        // manager attached and forceRecreation false, configureLayout rebuilds nothing; it updates
        // the background and the stored orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            configureLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Runs once after a pause so that read, star and download changes made on other screens
        // reach the rows.
        if (paused) {
            refreshItemStates();
            paused = false;
        }
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(sheetCallback);
        // Starts the poll that the onPause cleanup above cancels.
        handler.postDelayed(refreshRunnable, 1000);

        // The spinner's start and end are the dimension margins moved down by getHeaderOffset. In
        // portrait without a parent fragment that adds 56 dp to both.
        final int swipeStart =
                getResources()
                        .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEnd =
                getResources()
                        .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false, swipeStart + offset, offset + swipeEnd);

        // Ads are refreshed on resume only when appContext.adFree is false.
        if (!appContext.adFree) {
            mainActivity.refreshAds();
        }
    }

    /**
     * listState is refreshed here as well as being written to outState, so the in-memory copy and
     * the saved copy match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Picks up the saved LIST_STATE_KEY so that the next configureLayout rebuild applies it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public final int resolvePosition(int position) {
        return position;
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * An upward scroll hides the bottom bar and mini player, and a downward scroll shows them.
     * Each happens only when the bar is not already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Builds a bottom sheet menu from feeditem_context_menu, hiding entries by id based on the
     * item's enclosure, its download state, the module type and metadata permissions. It returns
     * without showing anything when module is null, in Preview, for a null slot, or for an
     * enclosure item when ExoDownLoadManger has no instance.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            // do not show contextMenu on preview page
            return;
        }

        resolvePosition(position);

        final FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        MetadataModuleFeed metadataModuleFeed =
                appContext.feedQueryManager.metadataFeedsById.get(item.getFeed().getFeedId());

        final int themeResId =
                appContext.themeManager.isDarkTheme()
                        ? R.style.BottomSheetDialogDark
                        : R.style.BottomSheetDialogLight;

        // The dialog theme follows the app's dark or light setting, as does the menu background
        // set below.
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), themeResId);
        MenuSheetView menu =
                new MenuSheetView(
                        getActivity(),
                        MenuSheetView.MenuType.LIST,
                        null,
                        new MenuSheetView.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Every click first dismisses the sheet, then dispatches on the
                                // menu id. Download delete, resume and pause go through
                                // mediaManager and refresh only that row.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                                    toggleStar(position);
                                    return true;
                                } else if (menuItem.getItemId()
                                        == R.id.feeditem_context_menu_toggle_read) {
                                    toggleRead(position);
                                    return true;
                                } else if (menuItem.getItemId()
                                        == R.id.feeditem_context_menu_goto_channel) {
                                    openChannel(position);
                                    return true;
                                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                                    togglePlayed(position);
                                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                                    deleteItem(position);
                                    return true;
                                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                                    downloadMedia(position);
                                    return true;
                                } else if (menuItem.getItemId() == R.id.menu_delete) {
                                    appContext.mediaManager.removeDownload(item);
                                    adapter.refreshItem(item);
                                    return true;
                                } else if (menuItem.getItemId() == R.id.menu_resume) {
                                    appContext.mediaManager.resumeDownload(item);
                                    adapter.refreshItem(item);
                                    return true;
                                } else if (menuItem.getItemId() == R.id.menu_pause) {
                                    appContext.mediaManager.pauseDownload(item);
                                    adapter.refreshItem(item);
                                }
                                return true;
                            }
                        },
                        appContext.themeManager.isDarkTheme());

        // ids of the menu entries to hide
        List<Integer> list = new ArrayList<>();

        // Delete is hidden only when the feed has metadata and either the feed or the global
        // setting forbids deletion. With no feed metadata it stays visible regardless of the
        // global setting.
        if (metadataModuleFeed != null
                && (!metadataModuleFeed.IsAllowDelete
                || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            list.add(R.id.feeditem_context_menu_delete);
        }

        // The go-to-channel entry is shown only for FeedQuery and FeedGroup modules, which mix
        // several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            list.add(R.id.feeditem_context_menu_goto_channel);
        }
        // For enclosure items the download entries follow the tracker. With no download, only
        // menu_media_download stays. With a download, that entry is hidden, resume is hidden while
        // downloading, pause is hidden when failed, stopped or queued, and both are hidden once
        // completed.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (null == download) {
                list.add(R.id.menu_resume);
                list.add(R.id.menu_pause);
                list.add(R.id.menu_delete);
            } else {
                list.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    list.add(R.id.menu_resume);
                }

                if(download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
                    list.add(R.id.menu_pause);

                if(download.state == Download.STATE_COMPLETED){
                    list.add(R.id.menu_resume);
                    list.add(R.id.menu_pause);
                }
            }

        } else {
            // Items without an enclosure lose every download entry as well as the played toggle.
            list.add(R.id.menu_resume);
            list.add(R.id.menu_pause);
            list.add(R.id.menu_delete);
            list.add(R.id.menu_media_download);
            list.add(R.id.feeditem_context_menu_toggle_played);
        }
        // hideDownload is true when a download already exists or the item has no enclosure, and
        // either way menu_download is hidden. The tracker is looked up a second time here.
        boolean hideDownload = false;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());

            if (null != download)
                hideDownload = true;
        } else
            hideDownload = true;

        if (hideDownload)
            list.add(R.id.menu_download);

        // When podcast downloads are disallowed, the four download entries are hidden no matter
        // what the state above decided.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            list.add(R.id.menu_resume);
            list.add(R.id.menu_pause);
            list.add(R.id.menu_delete);
            list.add(R.id.menu_media_download);
        }

        // The same id can appear in list more than once. For example, menu_resume is added both by
        // the COMPLETED check and by the podcast setting.
        menu.inflateMenu(R.menu.feeditem_context_menu, list);
        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opening straight to expanded, with the collapsed state skipped, shows the whole menu at
        // once. A downward drag then goes to hidden instead of stopping halfway.
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setSkipCollapsed(true);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Applies the chosen layout and rebuilds both the adapter and the layout manager around the
     * same item list. The item list is changed in place, since enclosures is the adapter's own
     * list.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        final List<FeedItem> enclosures = adapter.getItems();

        // The null slots are spaced again for the new layout's column count. removeNulls also
        // drops the leading slot, so it is put back at index 0.
        if (!appContext.adFree) {
            insertGridPlaceholders(enclosures, true, false);

            enclosures.add(0, null);
        }

        // Detaching both the adapter and the layout manager lets configureLayout(true, …, true)
        // attach new ones cleanly.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        configureLayout(true, enclosures, false, true);

        // A count of 1, the leading slot alone, shows the empty view. Otherwise the new adapter is
        // attached if configureLayout left the recycler without one.
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checked entry is the stored sort order index, and choosing another entry stores the new
     * index.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] entries =
                    getResources().getTextArray(R.array.sortarticleby_entries);

            int checkedItem = appContext.preferences.getSortOrder();

            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
            alert.setSingleChoiceItems(
                            entries,
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    appContext.preferences.setSortOrder(which);
                                    // Dropping the adapter and detaching it forces ReloadTask's
                                    // onPostExecute down the configureLayout(true) path, which
                                    // builds a fresh adapter over the re-sorted rows.
                                    adapter = null;
                                    recyclerView.setAdapter(null);
                                    reloadItems();
                                    dialog.dismiss();
                                }
                            })
                    .show();

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Opens LayoutPickerDialog with this fragment as its listener, so a choice arrives in
     * onLayoutSelected. The fragment tag is used as given, and the dismiss listener does nothing.
     */
    public final void showLayoutPicker() {
        LayoutPickerDialog picker = LayoutPickerDialog.newInstance();
        picker.moduleId = moduleId;
        picker.module = module;
        picker.listener = this;
        picker.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

        picker.setDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Broadcasts received while the fragment is not visible are ignored. The list catches up
     * through onResume's state refresh instead.
     */
    @Override
    public void onRefreshBroadcast(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Inserts null slots into the list at a fixed interval that depends on the layout's column count
    public final void insertGridPlaceholders(
            List<FeedItem> enclosures, boolean removeNulls, boolean hideFirst) {
        // With removeNulls, every existing null is stripped first, including the leading slot.
        // Callers that need the leading slot put it back at index 0 afterwards.
        if (removeNulls) {
            Iterator<FeedItem> itr = enclosures.iterator();
            FeedItem item;
            while (itr.hasNext()) {
                item = itr.next();
                if (item == null) {
                    itr.remove();
                }
            }
        }
        // By default the first null goes at index endIndex: 1, or 2 on screens that pass the same
        // 660 dp check as configureLayout. After that comes one null every iterationIncrement + 1
        // = 11 positions. LIST, LIST_RICH and CARD_FLAT keep these defaults because the switch
        // below does not name them.
        int iterationIncrement = 10;
        int endIndex = 1;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();

        if (activity != null) {
            if (dpWidth >= (2 * spacingPx) + 640 + 20) {
                endIndex = 2;
                iterationIncrement = 10;
            } else {
                endIndex = 1;
                iterationIncrement = 10;
            }

            if (dpWidth >= (2 * spacingPx) + (960) + 20) {
                endIndex = 2;
                iterationIncrement = 10;
            }
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // GRID on a 1-column screen gives endIndex 3 and increment 15, and TILE gives 2 and
            // 10. The magazine X2 and X3 variants multiply both values, while plain CARD_MAGAZINE
            // and CARD_MAGAZINE_FLAT keep the defaults.
            switch (module.getLayout()) {
                case "GRID":
                case "GRID_COMPACT":
                case "TILE":
                    int columns = endIndex;
                    iterationIncrement = 5 * (columns * 3);
                    endIndex = columns * 3;
                    if (module.getLayout().equals("TILE")) {
                        iterationIncrement = 5 * (columns * 2);
                        endIndex = columns * 2;
                    }
                    break;
                case "CARD_MAGAZINE":
                case "CARD_MAGAZINE_X2":
                case "CARD_MAGAZINE_X3":
                case "CARD_MAGAZINE_FLAT":
                case "CARD_MAGAZINE_FLAT_X2":
                case "CARD_MAGAZINE_FLAT_X3":
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            iterationIncrement = 5 * (endIndex * 2);
                            endIndex = endIndex * 2;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            iterationIncrement = 5 * (endIndex * 3);
                            endIndex = endIndex * 3;
                        }
                    } else {
                        if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                            iterationIncrement = 5 * (endIndex * 2);
                            endIndex = endIndex * 2;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            iterationIncrement = 5 * (endIndex * 3);
                            endIndex = endIndex * 3;
                        }
                    }
                    break;
            }
        }

        // Used for appended pages. The first index is iterationIncrement minus (adapter size −
        // endIndex − 2) mod (iterationIncrement + 1). Example: 60 adapter rows, endIndex 1 and
        // increment 10 give start = 57 % 11 = 2, so the page gets nulls at 8, 19 and 30.
        if (hideFirst && !removeNulls) {
            int start =
                    (adapter.getItems().size() - endIndex - 2)
                            % (iterationIncrement + 1);
            if (enclosures != null) {
                int index = iterationIncrement - start;

                while (index <= enclosures.size()) {
                    enclosures.add(index, null);
                    index = index + iterationIncrement + 1;
                }
            }
        } else {
            // Example: 40 GRID items on a 1-column screen get nulls at 3, 19 and 35, ending at 43
            // entries. The bound is checked against the growing size, so an index equal to the
            // size appends a null at the end.
            if (enclosures != null) {
                int index = endIndex;

                while (index <= enclosures.size()) {
                    enclosures.add(index, null);
                    index = index + iterationIncrement + 1;
                }
            }
        }
    }

    /**
     * A reload requested while one is pending or running is dropped, not queued. ReloadTask sets
     * reloadTask back to null in onPostExecute, so the next request can start.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null
                    || reloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Same gating as reloadItems. StatesTask sets updateTask back to null when it finishes, and
     * overlapping requests are dropped.
     */
    public void refreshItemStates() {
        try {
            if (updateTask == null
                    || updateTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateTask = new StatesTask();
                updateTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Does nothing until onResume has found app_bar_search. The priority is the search term, then
     * the preview title, then the module's display name. Exceptions with a null message are
     * dropped without logging.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleTitle = StringHelper.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleTitle);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() == null) return;
            ErrorLogger.logException(e);
        }
    }

    /**
     * Creates a new receiver on every call and listens for appContext.refreshAction. onPause
     * unregisters whichever receiver was created last.
     */
    public final void registerRefreshReceiver() {
        receiver = new RefreshReceiver(this);

        IntentFilter intentFilter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * A tap opens the item through openItem, and a long press opens the bottom sheet menu while
     * reporting the event as handled.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> openItem(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView1, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * The searchable configuration comes from the activity's component. This fragment receives
     * query text, close and suggestion events.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true); // set expandable
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The spinner appears only if some task is still counted 500 ms later, so tasks that finish
     * sooner never show it.
     */
    public final void startRefreshIndicator() {
        pendingRefreshes++;
        swipeRefresh.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (pendingRefreshes > 0) {
                            swipeRefresh.setRefreshing(true);
                        }
                    }
                },
                500);
    }

    /**
     * The host activity implements this interface, and onAttach enforces it. openItem passes the
     * current rows and paging state through it.
     */
    public interface ArticleListener {
        void openArticle(
                List<FeedItem> items,
                Module module,
                DisplayType displayType,
                String searchTerm,
                int pageIndex,
                boolean endReached,
                int position,
                Long moduleId);
    }

    /**
     * Rebuilds the whole list. Paging is reset on the UI thread; the background step reloads
     * modules, feeds and metadata maps and queries the first page. The result then replaces the
     * adapter's items or becomes a new adapter.
     */
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty view is hidden before loading starts. onPostExecute shows it again if the
            // result has no rows.
            emptyView.setVisibility(View.GONE);
            startRefreshIndicator();
            pageIndex = 0;
            endReached = false;
            if (endlessScrollListener != null) {
                endlessScrollListener.reset();
            }
            // Keeps the depth already loaded. If the user had scrolled to 150 rows, the reload
            // asks for 150 rows instead of 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Modules and feeds are read in full from the database each time, so permission
                // and metadata changes show up on every reload.
                List<Module> modules = appContext.database.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (Module loadedModule : modules) {
                        modulesById.put(loadedModule.getModuleId(), loadedModule);
                    }
                } else {
                    modulesById.clear();
                }

                // module is replaced by the freshly loaded object on each reload, and a null
                // moduleId gives null.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedQueryManager.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }
                // The shared metadataFeedsById map on feedQueryManager is cleared and refilled.
                // Each feed is matched by Guid to the first metadata entry that has the same Guid.
                if (appContext.feedQueryManager.metadataFeedsById == null) {
                    appContext.feedQueryManager.metadataFeedsById =
                            new Hashtable<>();
                } else {
                    appContext.feedQueryManager.metadataFeedsById.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataFeed :
                                appContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedQueryManager.metadataFeedsById.put(
                                        feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Publishes this fragment's feed table to feedQueryManager, so the preview feed
                // and other lookups go through the same map.
                appContext.feedQueryManager.feedsById = feedsById;

                // Each mode fetches pageSize × (pageIndex + 1) rows from offset 0. pageIndex is 0
                // here, so that is exactly pageSize rows, for example 50 or the previous adapter
                // count. Media uses the same query as Module.
                switch (displayType) {
                    case Media:
                    case Module: {
                        items = appContext.database.getModuleFeedItems(
                                        moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case FeedGroup: {
                        // FeedGroupData is built from module.getJsonData(). Rows are queried only
                        // when it and its feedGuids list are non-null and non-empty; otherwise items
                        // stays null and becomes an empty list below.
                        FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);

                        if (null != feedGroup
                                && null != feedGroup.feedGuids
                                && 0 < feedGroup.feedGuids.size())
                            items = appContext.database.getFeedGroupItems(feedGroup, pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case All:
                        items = appContext.database.getAllFeedItems(
                                        pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(
                                        searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedQueryManager.queryFeedItems(
                                        module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        // Download mode covers items that have an enclosure and are not deleted,
                        // and it passes the ids of downloads the tracker knows about.
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),  pageSize * (pageIndex + 1), 0);
                        break;

                    // Preview fetches and parses previewLink on this background thread, trying
                    // RSS, then Atom, then RDF. Each later parser runs only if the previous one
                    // returned null or Failed, and the successful feed is tagged with its type.
                    // The preview gets a new empty Module, also when the link is no feed.
                    case Preview: {
                        module = new Module();
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            ParseResult feedResult;
                            feedResult = new RssParser(appContext).parse(feed);

                            if (feedResult != null
                                    && feedResult.getStatus()
                                    == ParseResult.Status.Success) {
                                feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (feedResult == null
                                    || feedResult.getStatus() == ParseResult.Status.Failed) {
                                feedResult = new AtomParser(appContext).parse(feed);
                                if (feedResult != null
                                        && feedResult.getStatus()
                                        == ParseResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (feedResult == null
                                    || feedResult.getStatus() == ParseResult.Status.Failed) {
                                feedResult = new RdfParser(appContext).parse(feed);
                                if (feedResult != null
                                        && feedResult.getStatus()
                                        == ParseResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // A failed parse, a missing feed or missing items leaves items unset,
                            // and so does a NoChange result: the list below then shows empty.
                            if (feedResult == null
                                    || feedResult.getStatus() == ParseResult.Status.Failed || feedResult.getFeed() == null || feedResult.getFeed().getFeedItems() == null) {
                                break;
                            }

                            if (feedResult.getStatus() == ParseResult.Status.NoChange) {
                                break;
                            }

                            items = feedResult.getFeed().getFeedItems();
                            // The preview gets a Feed with id -1 registered in
                            // feedQueryManager.feedsById, titled as the caller passed or else as
                            // the feed names itself. Its items get ids 0, 1, 2 and so on in order,
                            // then pass through the sync manager's item processing.
                            if (TextUtils.isEmpty(previewTitle)) previewTitle = feedResult.getFeed().getTitle();

                            feed = new Feed();
                            feed.setFeedId((long) -1);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }

                            appContext.feedQueryManager.feedsById.put(
                                    feed.getFeedId(), feed);

                            long id = 0;
                            for (FeedItem item : items) {
                                item.setFeed(feed);
                                item.setFeedItemId(id);

                                appContext.syncManager.processFeedItem(feed, item);
                                id++;
                            }

                            appContext.syncManager.processFeedItems(items, false);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }

                        break;
                    }
                    default:
                        break;
                }

                // An empty or failed query becomes an empty list, so the steps below never see
                // null.
                if (items == null) items = new ArrayList<>();
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Null slots are added only when appContext.adFree is false, using the spacing
                // rules in insertGridPlaceholders.
                if (!appContext.adFree) {
                    insertGridPlaceholders(items, false, false);
                }

                // Index 0 always holds a null slot, so a list with no rows reports a count of 1.
                // onPostExecute treats 1 as empty.
                items.add(0, null);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A fragment that was detached while the query ran skips all UI work. reloadTask
                // is still cleared at the end.
                if (!isAdded()) {
                    return;
                }

                clearRefreshIndicator();

                if (!(getParentFragment() instanceof TabPagerFragment)) {
                    updateTitle();
                }

                // An attached adapter only swaps its items. Otherwise configureLayout(true)
                // creates the adapter, and the layout manager too if none is attached.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    configureLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            reloadTask = null;
        }
    }

    /**
     * Marks every item in the current view as read, then reloads and refreshes the activity's
     * unread count.
     */
    public class ClearTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read in one call by module id.
                if (module != null && (module.getType().equals("Feed")
                        || module.getType().equals("Media")
                        || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // For a FeedQuery module, the code looks for the metadata module whose Guid
                    // matches this module. The first SQL entry belonging to it is run as a
                    // mark-read query, and the task stops there.
                    for (MetadataModuleFeedSql sql :
                            appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule :
                                appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId
                                    && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.markReadByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Any other module type, and a view with no module (all items, say), marks
                    // exactly the rows currently in the adapter's list.
                    List<FeedItem> enclosures = adapter.getItems();
                    appContext.database.markItemsRead(enclosures);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // Reloads so read rows drop out when read items are hidden. The unread count is
            // refreshed for the navigation.
            reloadItems();
            clearRefreshIndicator();
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Deactivates this module and runs the database clean-up off the UI thread. Afterwards, if the
     * fragment is still added, it calls the activity's support fragment manager.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleActive(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> items;
        public List<FeedItem> selectedItems;
        public boolean onlyRead;

        public int deletedCount = 0;
        public boolean hasProvidedItems;

        /**
         * onlyDeleteView becomes showUndo. A null list means the items are gathered in
         * doInBackground; a non-null list is deleted as given, which is what the snackbar's undo
         * action passes.
         */
        public DeleteAllTask(List<FeedItem> items, boolean onlyDeleteView, boolean onlyRead) {
            showUndo = onlyDeleteView;
            if (items == null) {
                selectedItems = new ArrayList<>();
                this.onlyRead = onlyRead;
                hasProvidedItems = false;
            } else {
                selectedItems = items;
                this.onlyRead = onlyRead;
                hasProvidedItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshIndicator();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasProvidedItems) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // Each mode fetches up to 50000 rows, using the same queries as
                            // ReloadTask.
                            items = appContext.database.getModuleFeedItems(
                                            moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);

                            if (null != feedGroup
                                    && null != feedGroup.feedGuids
                                    && 0 < feedGroup.feedGuids.size())
                                items = appContext.database.getFeedGroupItems(feedGroup, 50000, 0);
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(
                                            50000, 0);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(
                                            searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            items = appContext.feedQueryManager.queryFeedItems(
                                            module, 50000, 0);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),  50000, 0);
                            break;
                        default:
                            break;
                    }

                    // Starred items are never selected, and with onlyRead neither are unread ones.
                    // Items whose feed metadata forbids deletion are skipped as well.
                    for (FeedItem item : items) {
                        if (onlyRead && !item.getIsRead()) continue;
                        if (item.getIsStar()) continue;

                        MetadataModuleFeed metadataModuleFeed =
                                appContext.feedQueryManager.metadataFeedsById.get(item.getFeed().getFeedId());

                        if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete)
                            continue;

                        selectedItems.add(item);
                    }
                }

                if (selectedItems != null) {
                    // deletedCount is the number deleteFeedItems returns, and the snackbar shows
                    // it.
                    deletedCount = appContext.database.deleteFeedItems(selectedItems, showUndo);
                }

            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // With showUndo the list reloads and a six-second snackbar shows the count. Its
                // action reruns this task on the same selection with showUndo false, and that run
                // only reloads afterwards.
                if (showUndo) {
                    reloadItems();
                    clearRefreshIndicator();
                    mainActivity.refreshUnreadCount();

                    Snackbar snackbar =
                            Snackbar.make(
                                    getActivity()
                                            .findViewById(R.id.main_coordinator_layout),
                                    deletedCount
                                            + " "
                                            + getResources().getString(R.string.deleted),
                                    6000);
                    appContext.themeManager.applySnackbarStyle(snackbar);
                    snackbar.setAction(
                            R.string.undo,
                            view -> new DeleteAllTask(selectedItems, false, onlyRead).execute());

                    snackbar.show();
                    mainActivity.refreshAds();
                } else {
                    reloadItems();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Deletes a single item, honouring the feed's metadata delete permission.
     */
    public class DeleteTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;

        public DeleteTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed =
                        appContext.feedQueryManager.metadataFeedsById.get(item.getFeed().getFeedId());

                // With no metadata for the feed, deletion is allowed.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // With showUndo the row is removed locally without a reload. The snackbar's action
            // reruns the task for the same item with showUndo false, and that run reloads the list
            // 500 ms later.
            if (showUndo) {
                adapter.removeItem(item);

                List<FeedItem> feedItems = adapter.getItems();
                if (appContext.feedQueryManager != null && feedItems != null) {
                    feedItems.remove(item);
                }

                Snackbar snackbar =
                        Snackbar.make(
                                getActivity()
                                        .findViewById(R.id.main_coordinator_layout),
                                "1 " + getResources().getString(R.string.deleted),
                                6000);
                appContext.themeManager.applySnackbarStyle(snackbar);
                snackbar.setAction(
                        R.string.undo,
                        view -> new DeleteTask(item, false).execute());

                snackbar.show();
                mainActivity.refreshAds();
            } else {
                new Handler()
                        .postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadItems();
                                    }
                                },
                                500);
            }
            // Runs on both paths, so the indicator and unread count update even before a delayed
            // reload.
            clearRefreshIndicator();
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Brings the rows already shown back in line with the database without reloading or reordering
     * them.
     */
    public class StatesTask extends BackgroundTask<Void, Void, Void> {
        public boolean changed;
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Rereads the adapter's items from the database and indexes them by id. Changes
                // are copied into the adapter's own objects in place, so rows keep their
                // positions; null slots and negative ids are skipped.
                items = appContext.database.reloadFeedItems(adapter.getItems());

                itemsById = new Hashtable<>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;

                    FeedItem savedItem = itemsById.get(item.getFeedItemId());

                    if (savedItem != null && !savedItem.compare(item, appContext)) {
                        item.applyChange(savedItem);
                        changed = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                clearRefreshIndicator();

                if (!(getParentFragment() instanceof TabPagerFragment)) {
                    updateTitle();
                }

                // The whole list is redrawn once only if at least one item actually changed.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a layout manager attached and forceRecreation false, configureLayout only
                // updates the background. It rebuilds only when none is attached.
                configureLayout(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            updateTask = null;
        }
    }

    /**
     * Flips the star of the item at position and writes it to the database.
     */
    public class StarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public StarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();

            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                // Unstarring only clears the star. Starring also marks the item unread when the
                // isUnreadOnStar preference is on.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStarred(item.getFeedItemId(), true);

                    if (appContext.preferences.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            // Only this item's row is refreshed; the rest of the list is untouched.
            clearRefreshIndicator();
            adapter.refreshItem(item);
        }
    }

    /**
     * Flips the read flag of the item at position, writes it to the database, refreshes that row,
     * and refreshes the unread count.
     */
    public class ReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();

            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            clearRefreshIndicator();
            adapter.refreshItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Toggles whether an enclosure counts as played by moving its stored position and keeping the
     * read flag in step.
     */
    public class PlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public PlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();

            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fully played means the position equals a positive duration. Example: duration
                // 300 and position 300 resets the position to 0 and marks the item unread.
                if (item.getEnclosureCurrentPosition() != null
                        && item.getEnclosureDuration() != null
                        && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // Known duration: duration 300 and position 120 becomes 300 and marks the item
                    // read. Unknown or zero duration: a positive position becomes 0 (unread);
                    // otherwise it becomes 1 (read), so two toggles go 0 → 1 → 0.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null
                            && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    }
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            clearRefreshIndicator();
            adapter.refreshItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * This task's module field hides the fragment's module, so the channel's module is opened
     * without replacing the list's own module.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshIndicator();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Resolves the item's feed through feedsById, then loads the module that feed
                // belongs to. A null slot or an unknown feed leaves module null, and nothing
                // opens.
                FeedItem item = adapter.getItem(position);

                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    mainActivity.openModule(
                            module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Appends the next 50-row page when the endless scroll listener asks for it.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex goes up before the query. With pageSize 50 the first append reads from
                // offset 50 + 0 × 50 = 50 and the second from 100; after a 120-row reload the
                // offsets are 120, 170 and so on.
                pageIndex++;
                // Nothing is queried once endReached is set or there is no adapter. pageIndex has
                // already been incremented at that point.
                if (adapter != null && !endReached) {

                    switch (displayType) {
                        case Media:
                        case Module: {
                            items = appContext.database.getModuleFeedItems(
                                            moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        }
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);

                            if (null != feedGroup
                                    && null != feedGroup.feedGuids
                                    && 0 < feedGroup.feedGuids.size())
                                items = appContext.database.getFeedGroupItems(feedGroup, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(
                                            50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(
                                            searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            items = appContext.feedQueryManager.queryFeedItems(
                                            module, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),  50, pageSize + (pageIndex - 1) * 50);
                            break;
                        default:
                            break;
                    }
                }
                // hideFirst makes the first inserted null follow the spacing already present in
                // the adapter. Those existing nulls are kept, since removeNulls is false.
                if (!appContext.adFree) {
                    insertGridPlaceholders(items, false, true);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page ends paging. The adapter is left unchanged.
                if (items == null || items.size() == 0) {
                    endReached = true;
                    return;
                }
                adapter.appendItems(items);
                itemCount = adapter.getItemCount();
                // A page shorter than 50 entries is treated as the last one, so later scrolls stop
                // querying.
                if (items.size() < 50) {
                    endReached = true;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }
}
