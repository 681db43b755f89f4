package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.common.BackgroundTask;
import app.core.handler.RootFragmentHandler;
import app.core.util.ErrorLogger;
import app.feed.adapters.HomeListAdapter;
import app.feed.articles.FeedArticleListFragment;
import app.feed.articles.ItemClickSupport;
import app.feed.catalog.enums.DisplayType;
import app.feed.receivers.RefreshReceiver;
import app.feed.ui.ExploreData;
import app.feed.ui.NavigationCallback;
import app.feed.ui.ThemedBottomSheetDialog;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumConversationFragment;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.AdHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The launcher activity: the app's frame (toolbar, tabs, content frame, bottom bar, mini player)
 * and its navigation between modules.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleListener,
        ForumBrowseFragment.OnHeadlineSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {

    /** The navigation entry type of a forum module's conversations. */
    public static final String CONVERSATIONS = "Forum.Conversations";

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public View appBarSearch;
    public View tabFrame;
    public View bottomBar;
    public TextView unreadTotalView;
    public AdHelper adHelper = new AdHelper();
    public RootFragmentHandler rootFragmentHandler;
    public Fragment currentFragment;
    /** The active modules, in the order the navigation lists them. */
    public List<Module> modules = new ArrayList<>();
    public ExploreData exploreData = new ExploreData();
    public Long currentModuleId;
    public String currentEntryType;
    public ThemedBottomSheetDialog navigationDialog;
    /** Recounts the unread articles when a sync has stored new ones. */
    public RefreshReceiver receiver = new RefreshReceiver(intent -> refreshUnreadCount());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarSearch = findViewById(R.id.app_bar_search);
        tabFrame = findViewById(R.id.home_tab_frame);
        bottomBar = findViewById(R.id.main_bottom_bar);
        unreadTotalView = findViewById(R.id.main_bottom_bar_unread);
        appContext.overlayManager.overlay = appBarSearch;
        View miniPlayer = findViewById(R.id.bottom_sheet_frame);
        appContext.mediaManager.miniPlayer = miniPlayer;
        BottomSheetBehavior.from(miniPlayer).setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.main_bottom_bar_navigation).setOnClickListener(v -> handleNavigation());
        toolbar.setNavigationOnClickListener(v -> {
            if (currentFragment instanceof NavigationCallback) {
                ((NavigationCallback) currentFragment).onNavigate();
            } else {
                handleNavigation();
            }
        });
        resetToolbar();
        getSupportFragmentManager().addOnBackStackChangedListener(this::followContent);
        new StartTask(savedInstanceState == null ? getIntent() : null).execute();
    }

    /** Loads the active modules; on a fresh start opens the intent's feed link or the first module. */
    public class StartTask extends BackgroundTask<Void, Void, List<Module>> {
        public final Intent intent;

        public StartTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public List<Module> doInBackground(Void... params) {
            List<Module> active = new ArrayList<>();
            try {
                for (Module module : appContext.database.getModules()) {
                    if (module.getIsActive()) active.add(module);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return active;
        }

        @Override
        public void onPostExecute(List<Module> active) {
            modules = active;
            buildNavigation();
            if (intent == null || isFinishing()) return;
            Uri data = intent.getData();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
                openPreview(data.toString(), false);
            } else if (!modules.isEmpty()) {
                Module first = modules.get(0);
                openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            }
            appContext.syncManager.syncAll(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(appContext.refreshAction));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openPreview(intent.getData().toString(), true);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction()) && shown instanceof FeedArticleListFragment) {
            // The system search dialog's query runs the shown list's search.
            ((FeedArticleListFragment) shown).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /**
     * Shows the feed at link in the article list's preview mode. A preview opened at start is the
     * screen itself, so only a link opened while the app runs goes on the back stack.
     */
    public void openPreview(String link, boolean addToBackStack) {
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Preview");
        bundle.putString("PreviewLink", link);
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(bundle);
        showContent(fragment, addToBackStack, false);
    }

    /** Puts the module's screen, or a forum module's conversations (CONVERSATIONS), into the content frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean clearBackStack) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        if ("Feed".equals(type) || "FeedQuery".equals(type) || "FeedGroup".equals(type)
                || "Media".equals(type) || "Download".equals(type)) {
            fragment = new FeedArticleListFragment();
            bundle.putString("DisplayType", type);
            bundle.putLong("ModuleId", moduleId);
        } else if ("Forum".equals(type)) {
            fragment = new ForumBrowseRootFragment();
            bundle.putLong("ModuleId", moduleId);
        } else if (CONVERSATIONS.equals(type)) {
            fragment = new ForumConversationBoxFragment();
            bundle.putLong("ARG_MODULE_ID", moduleId);
        } else {
            return;
        }
        fragment.setArguments(bundle);
        currentModuleId = moduleId;
        currentEntryType = type;
        showContent(fragment, addToBackStack, clearBackStack);
        markSelected();
    }

    public void showContent(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (clearBackStack) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        rootFragmentHandler = null;
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /** The navigation rows: a search row, one entry per active module and one for each forum's conversations. */
    public void buildNavigation() {
        List<ExploreData.Entry> entries = new ArrayList<>();
        ExploreData.Entry search = new ExploreData.Entry();
        search.type = "_SEARCH";
        entries.add(search);
        for (Module module : modules) {
            ExploreData.Entry entry = new ExploreData.Entry();
            entry.type = module.getType();
            entry.moduleId = module.getModuleId();
            entry.title = module.getName();
            entries.add(entry);
            if ("Forum".equals(module.getType())) {
                ExploreData.Entry conversations = new ExploreData.Entry();
                conversations.type = CONVERSATIONS;
                conversations.moduleId = module.getModuleId();
                conversations.title = getString(R.string.main_conversations, module.getName());
                entries.add(conversations);
            }
        }
        exploreData.entries = entries;
        exploreData.adapter = new HomeListAdapter(appContext, exploreData, new ArrayList<>(entries),
                R.layout.home_list_item, false, appContext.themeManager.isDarkTheme());
        markSelected();
        refreshUnreadCount();
    }

    public void markSelected() {
        for (ExploreData.Entry entry : exploreData.entries) {
            boolean selected = entry.isItem() && entry.moduleId != null && entry.moduleId.equals(currentModuleId)
                    && entry.type.equals(currentEntryType);
            if (entry.selected != selected) {
                entry.selected = selected;
                if (exploreData.adapter != null) exploreData.adapter.refreshItem(entry);
            }
        }
    }

    /** Moves the selected mark to the entry whose screen the content frame shows, as after Back. */
    public void followContent() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        Bundle args = shown != null ? shown.getArguments() : null;
        if (args == null) return;
        // The conversation box and a conversation's messages name their forum module ARG_MODULE_ID.
        boolean conversations = args.containsKey("ARG_MODULE_ID");
        currentModuleId = conversations ? Long.valueOf(args.getLong("ARG_MODULE_ID"))
                : args.containsKey("ModuleId") ? args.getLong("ModuleId") : null;
        currentEntryType = conversations ? CONVERSATIONS : shown instanceof ForumBrowseRootFragment ? "Forum" : args.getString("DisplayType");
        markSelected();
    }

    /** Shows the module navigation; choosing an entry opens it. */
    public void handleNavigation() {
        if (exploreData.adapter == null) return;
        exploreData.search(null);
        RecyclerView list = (RecyclerView) getLayoutInflater().inflate(R.layout.main_navigation, null);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(exploreData.adapter);
        ItemClickSupport.addTo(list).setOnItemClickListener((recyclerView, position, v) -> {
            ExploreData.Entry entry = exploreData.adapter.getItem(position);
            if (!entry.isItem()) return;
            navigationDialog.dismiss();
            openEntry(entry);
        });
        navigationDialog = new ThemedBottomSheetDialog(this, appContext.themeManager.isDarkTheme()
                ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight);
        navigationDialog.setContentView(list);
        navigationDialog.setOnDismissListener(dialog -> list.setAdapter(null));
        navigationDialog.show();
    }

    public void openEntry(ExploreData.Entry entry) {
        if (CONVERSATIONS.equals(entry.type)) {
            openModule(CONVERSATIONS, entry.moduleId, null, true, true);
            return;
        }
        for (Module module : modules) {
            if (module.getModuleId().equals(entry.moduleId)) {
                openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                return;
            }
        }
    }

    /** Recounts each module's unread items; updates the badges and the bottom bar's total. */
    public void refreshUnreadCount() {
        final List<Module> counted = modules;
        new BackgroundTask<Void, Void, Hashtable<Long, Integer>>() {
            @Override
            public Hashtable<Long, Integer> doInBackground(Void... params) {
                Hashtable<Long, Integer> counts = new Hashtable<>();
                try {
                    for (Module module : counted) {
                        counts.put(module.getModuleId(), appContext.database.getUnreadCount(module.getModuleId()));
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                return counts;
            }

            @Override
            public void onPostExecute(Hashtable<Long, Integer> counts) {
                int total = 0;
                for (ExploreData.Entry entry : exploreData.entries) {
                    if (!entry.isItem() || !counts.containsKey(entry.moduleId)) continue;
                    int count = counts.get(entry.moduleId);
                    entry.badgeText = count > 0 ? String.valueOf(count) : null;
                    if (exploreData.adapter != null) exploreData.adapter.refreshItem(entry);
                }
                for (Module module : counted) {
                    // A group's and a query's articles are counted already under their feeds' modules.
                    if (!"FeedGroup".equals(module.getType()) && !"FeedQuery".equals(module.getType())) {
                        total += counts.getOrDefault(module.getModuleId(), 0);
                    }
                }
                unreadTotalView.setText(getString(R.string.main_unread_total, total));
            }
        }.execute();
    }

    /** Opens the article at position by its link. */
    @Override
    public void openArticle(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                            int pageIndex, boolean endReached, int position, Long moduleId) {
        FeedItem item = items.get(position);
        if (item != null && item.getLink() != null) {
            appContext.openUrl(item.getLink());
        }
    }

    /** Opens the conversation the conversation list selected. */
    @Override
    public void onConversationSelected(Long moduleId, String threadId) {
        Fragment fragment = ForumConversationFragment.newInstance(moduleId, threadId);
        showContent(fragment, true, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (rootFragmentHandler != null && rootFragmentHandler.popChild()) {
            return;
        }
        super.onBackPressed();
    }

    public void setRootFragmentHandler(RootFragmentHandler handler) {
        rootFragmentHandler = handler;
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public boolean isToolbarHidden() { return !isToolbarShown(); }

    public void hideToolbar(Runnable onDone) {
        toolbar.setVisibility(View.GONE);
        if (onDone != null) onDone.run();
    }

    public void showToolbar(Runnable onDone) {
        toolbar.setVisibility(View.VISIBLE);
        if (onDone != null) onDone.run();
    }

    public void showToolbar(Runnable onDone, boolean animate) { showToolbar(onDone); }

    public boolean isBottomBarShown() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Runnable onDone) {
        bottomBar.setVisibility(View.GONE);
        if (onDone != null) onDone.run();
    }

    public void showBottomBar(Runnable onDone) {
        bottomBar.setVisibility(View.VISIBLE);
        if (onDone != null) onDone.run();
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    /** The ad stand-in has nothing to refresh. */
    public void refreshAds() {
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    /** The plain toolbar: shown, with the navigation button. */
    public void resetToolbar() {
        showToolbar(null);
        toolbar.setNavigationIcon(R.drawable.main_navigation_icon);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
