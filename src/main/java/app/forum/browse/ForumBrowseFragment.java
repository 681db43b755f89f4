/*
 * Shows one level of a forum site's hierarchy as a list and lets the user move deeper into it.
 * onActivityCreated reads ModuleId and an optional ForumId from the arguments, then resolves the
 * module, the site and the current forum. It adds a spacer header to the list and starts a
 * LoadForumTask. That task loads the site, its config and its forums when the site's list is
 * empty, then shows the forums whose parentId matches forumId through a ForumAdapter. Tapping a
 * row opens the row's URL, or pushes a deeper ForumBrowseFragment or a ForumTopicFragment onto the
 * parent fragment's child manager. The menu refresh and the pull refresh clear the caches and
 * reload, a search submission opens ForumSearchActivity, and scroll gestures show or hide the
 * activity toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import mel.mitsapp.png.news.feeds.ky.R;

import app.core.data.entity.Forum;
import app.core.data.entity.ForumSite;
import app.core.common.BackgroundTask;
import app.core.helper.MenuIconHelper;
import app.core.helper.StringHelper;
import app.core.type.forum.ForumDisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted inside a parent fragment whose child fragment manager owns
 * forum_browse_root_frame, because openForum commits its transactions there.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public Module module;
    /**
     * Read from the "ModuleId" argument; it keys every forum manager call and is passed on to
     * child screens.
     */
    public long moduleId;
    /**
     * "-1" stands for the root level. onPostExecute may replace it with the real root parent id
     * when the root has no direct children.
     */
    public String forumId = "-1";
    /**
     * The site's forums list is the shared source of rows. Both refresh paths set it to null so
     * the next task reloads it.
     */
    public ForumSite forum;
    /**
     * Null at the root level or when no ForumId argument was given. updateTitle then falls back to
     * the module name.
     */
    public Forum currentForum = null;

    /**
     * Kept across view recreation. onActivityCreated checks it to reuse a finished load instead of
     * starting another.
     */
    public LoadForumTask loadTask;
    public ObservableListView listView;
    public TextView emptyView;
    public ForumAdapter adapter;
    public SearchView searchView;
    /**
     * An adapter position, which is the list position minus the one header row.
     */
    public int selectedPosition;
    public ApplicationContext appContext;
    /**
     * Created on the thread that builds the fragment. onRefresh uses it to reset the swipe spinner
     * after a delay.
     */
    public final Handler handler = new Handler();
    public MainActivity mainActivity;
    /**
     * Stays null until onCreateOptionsMenu runs. The app bar search field set up in onResume
     * expands it on click.
     */
    public MenuItem searchMenuItem = null;

    public MultiSwipeRefreshLayout swipeRefresh;
    public View headerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            OnHeadlineSelectedListener listener = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 when the theme does not define
     * it. A fresh TypedValue has data 0, so the lookup uses the activity theme alone.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();

        TypedArray arr =
                this.getActivity().obtainStyledAttributes(tv.data,
                        new int[]{R.attr.actionBarSize});
        int actionBarHeight = arr.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use, so the size is read into a local first.
        arr.recycle();

        return actionBarHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // The host must be a MainActivity, or this cast throws. The reference drives toolbar show
        // and hide in onUpOrCancelMotionEvent.
        mainActivity = ((MainActivity) getActivity());
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    public static interface OnHeadlineSelectedListener {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(mel.mitsapp.png.news.feeds.ky.R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(mel.mitsapp.png.news.feeds.ky.R.id.menu_refresh);
            searchMenuItem = menu.findItem(mel.mitsapp.png.news.feeds.ky.R.id.menu_search);

            if (appContext.preferences.getSearchDisplayMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // The SearchView is wired only when the item is shown. Otherwise searchView stays null
            // and the query callbacks are never registered.
            if (forum.supportsSearch() || forum.isLoggedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Change icon color according to theme color

            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(mel.mitsapp.png.news.feeds.ky.R.drawable.refresh);
                MenuIconHelper.tint(appContext, refreshMenuItem, R.color.white);

                searchMenuItem.setIcon(mel.mitsapp.png.news.feeds.ky.R.drawable.magnify);
                MenuIconHelper.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(mel.mitsapp.png.news.feeds.ky.R.drawable.refresh);
                MenuIconHelper.tint(appContext, refreshMenuItem, mel.mitsapp.png.news.feeds.ky.R.color.grey600);

                searchMenuItem.setIcon(mel.mitsapp.png.news.feeds.ky.R.drawable.magnify);
                MenuIconHelper.tint(appContext, searchMenuItem, mel.mitsapp.png.news.feeds.ky.R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not taken from the container.
        return inflater.inflate(mel.mitsapp.png.news.feeds.ky.R.layout.forum_browse, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A missing argument bundle throws here. The catch below then only logs it, leaving
            // the list unset.
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);
            forum = appContext.forumManager.getForumSite(moduleId);

            // Get forum id
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                currentForum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                currentForum = null;
            }

            View view = getView();
            listView = (ObservableListView) view.findViewById(mel.mitsapp.png.news.feeds.ky.R.id.list);

            // The spacer is the action bar height plus 54dp, so the first row starts below the
            // toolbar that overlays the list.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable spacer consumes its own taps, so the item listener handles real rows
            // only.
            headerView.setClickable(true);
            // Because of this header, list position 1 maps to adapter item 0, which is why
            // onItemClick subtracts one.
            listView.addHeaderView(headerView);

            // The list stays hidden until a finished load decides whether the list or the empty
            // view is shown.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(mel.mitsapp.png.news.feeds.ky.R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.main_text_light));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Position is shifted by the list header
                    selectedPosition = position - 1;

                    handleForumSelected(selectedPosition);
                }
            });

            // The fragment instance can outlive its view, for example when returning from the back
            // stack. A finished task's adapter is then reattached instead of loading again, and a
            // task still running sets the adapter itself in onPostExecute.
            if (loadTask == null) {
                loadTask = new LoadForumTask();
                loadTask.execute();
            } else {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == mel.mitsapp.png.news.feeds.ky.R.id.menu_refresh) {
            // A new task starts only if none exists or the previous one finished, so two loads
            // never run at once. Only then are both caches and the in-memory list cleared, so the
            // new task's doInBackground sees forum.forums as null and reloads from source; a
            // running task keeps its list.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                appContext.forumManager.clearTopicCache(moduleId);
                appContext.forumManager.clearForumCache(moduleId);
                forum.forums = null;
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        }
        // The refresh item is not reported as consumed; the result of the superclass call is
        // returned as is.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The title is reapplied on every resume, so returning from a deeper level restores
            // this level's name.
            setMenuVisibility(true);
            updateTitle();
            // The field lives in the activity layout, not this fragment's view. Tapping it opens
            // the menu's search action view.
            TextView appBarSearch = (TextView) getActivity().findViewById(mel.mitsapp.png.news.feeds.ky.R.id.app_bar_search);
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            // Search display mode 2 shows this app bar field; every other mode hides it.
            if (appContext.preferences.getSearchDisplayMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between the topic list and a deeper browse level. A non-category forum that no forum
     * names as parent is a leaf and opens its topics. A category, or a forum with children, opens
     * another ForumBrowseFragment. For example, forum "7" with a child whose parentId is "7"
     * browses one level down.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        ForumSite forum = appContext.forumManager.getForumSite(moduleId);
        Forum toForum = appContext.forumManager.getForum(moduleId, forumId);
        if (toForum == null) {
            return;
        }
        boolean hasSubForums = false;
        // Categories skip the scan, since they always browse regardless of children.
        if (!toForum.category) {
            for (Forum subForum : forum.forums) {
                if (subForum.parentId.equals(forumId))
                    hasSubForums = true;
            }
        }

        // An equal current and target id means the current forum's own row was tapped. Its topics
        // open instead of browsing the same level again.
        if ((!toForum.category && !hasSubForums) || TextUtils.equals(currentForumId, forumId)) {
            // Open topic list
            Fragment newFragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // The topic fragment reads ARG_ keys, while the browse fragment uses the ModuleId and
            // ForumId keys read in onActivityCreated.
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            newFragment.setArguments(args);

            // getParentFragment() must be non-null here, or starting the transaction throws.
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the forum_browse_root_frame view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(mel.mitsapp.png.news.feeds.ky.R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Commit the transaction
            transaction.commit();
        } else {
            // Open forum
            Fragment newFragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);

            FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the forum_browse_root_frame view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(mel.mitsapp.png.news.feeds.ky.R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Receives an adapter position, already shifted past the header.
     */
    private void handleForumSelected(int selectedPosition) {
        onForumClicked(selectedPosition);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(mel.mitsapp.png.news.feeds.ky.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Both the list and the empty view count as swipeable, so pull to refresh works whichever
        // one is visible.
        swipeRefresh.setSwipeableChildren(mel.mitsapp.png.news.feeds.ky.R.id.list, mel.mitsapp.png.news.feeds.ky.R.id.empty);

        int startSpaceForProgressBar = getResources().getDimensionPixelSize(mel.mitsapp.png.news.feeds.ky.R.dimen.swipe_refresh_progress_bar_start_margin);
        int endSpaceForProgressBar = getResources().getDimensionPixelSize(mel.mitsapp.png.news.feeds.ky.R.dimen.swipe_refresh_progress_bar_end_margin);
        // Places the spinner below the overlaying toolbar. With a 112px action bar at density 2,
        // 50dp is 100px, so the offset is 212px before the start and end margins are added.
        int pullToRefreshOffset = this.getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, pullToRefreshOffset + startSpaceForProgressBar, pullToRefreshOffset + endSpaceForProgressBar);

        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.main_background_light));
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP hides the toolbar and overlay, and DOWN shows them. Each check on the current toolbar
     * state avoids calling hide or show again when it is already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.overlayManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.overlayManager.show();
            }
        }
    }

    public void updateTitle() {
        // At the root, or when no forum resolved, the module name is shown instead of a forum
        // name.
        updateTitle(getActivity(), currentForum == null ? module.getName() : currentForum.name);
    }

    /**
     * Shows the name as the activity's title; the topic list, the conversation box and a
     * conversation show theirs through it too.
     */
    public static void updateTitle(Activity activity, String name) {
        try {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            // The span covers the whole title. Its color comes from getTitleColor applied to the
            // parsed action bar background.
            SpannableString title = new SpannableString(StringHelper.format(appContext, name));
            title.setSpan(new ForegroundColorSpan(ColorUtils.getTitleColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            // Exceptions without a message are swallowed without being logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * searchView must already be set from the menu item. The null check on SearchManager guards
     * getSystemService returning null.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The view starts collapsed to its icon until the menu item or the app bar field
            // expands it.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(mel.mitsapp.png.news.feeds.ky.R.string.search));
            // Set the searchable info from the SearchManager
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Listen to query submissions
            searchView.setOnQueryTextListener(this);

            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The position is an adapter index. Passing forumId as the current id lets openForum tell a
     * tap on the current forum's own row from a tap on a child.
     */
    public final void onForumClicked(int position) {
        Forum item = adapter.getItem(position);

        try {
            // A row with a valid URL is opened as a link rather than navigated as a forum.
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                appContext.openUrl(item.url);
            } else {
                openForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // After detach there is no view to animate, so the fade is skipped.
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(mel.mitsapp.png.news.feeds.ky.R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), mel.mitsapp.png.news.feeds.ky.R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // Unlike fadeOutProgress this has no view check; a missing view throws and is logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(mel.mitsapp.png.news.feeds.ky.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        // The search screen receives the module and query, and searching happens there rather than
        // in this fragment.
        appContext.startActivity(intent);

        // The expanded search field is collapsed so it is closed when the user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true tells the SearchView the submission was handled, so it performs no
        // default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default behavior.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse itself as usual.
        return false;
    }


    @Override
    public void onRefresh() {
        // The swipe spinner is cleared after one second whatever the load does. The list's own
        // progress bar shows the real loading state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh().setRefreshing(false);
            }
        }, 1000L);
        try {
            // Unlike the menu refresh, a pull refresh does nothing when no task has been created
            // yet; caches are cleared only when a new task starts, as in the menu refresh.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                appContext.forumManager.clearTopicCache(moduleId);
                appContext.forumManager.clearForumCache(moduleId);
                forum.forums = null;
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Yields true when loading succeeded or nothing needed loading, and false when any step threw.
     */
    public class LoadForumTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Show the progress bar in place of the empty view
            getEmptyView().setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Load forums if none are cached

                if (forum.forums == null || forum.forums.size() == 0) {
                    appContext.forumManager.loadForumSite(moduleId);
                    // The config is fetched only when the site lacks one. It is downloaded only if
                    // not downloaded yet, and the download must precede loadConfig, which reads it
                    // back.
                    if (forum.config == null) {
                        if (!appContext.forumManager.isConfigDownloaded()) {
                            String url = appContext.forumConfigHelper.getConfigUrl(forum);
                            String storageLocation = appContext.forumConfigHelper.getConfigStorageLocation(forum);
                            appContext.forumManager.downloadConfig(url, storageLocation);
                        }
                        appContext.forumManager.loadConfig(moduleId);
                    }
                    // onPostExecute reads getForum().forums afterwards, so this step must leave
                    // that list filled for the module.
                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // False makes onPostExecute show the empty view and an error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while loading; its views and strings are gone then.
            if (!isAdded())
                return;

            if (result != null && result) {
                try {

                    // Add current forum
                    if (listedForums == null) {
                        listedForums = new ArrayList<Forum>();
                    } else {
                        listedForums.clear();
                    }
                    // The current forum is listed first only when it is not a category. openForum
                    // treats a tap on it as opening its topics.
                    if (getCurrentForum() != null && getCurrentForum().category == false) {
                        listedForums.add(getCurrentForum());
                    }

                    // Direct children only: with forumId "5", every forum whose parentId is "5" is
                    // listed.
                    for (Forum f : getForum().forums) {
                        if (f.parentId.equals(getForumId())) {
                            listedForums.add(f);
                        }
                    }

                    // If no forums is found and current forumId is -1, show the first root forum
                    if (getForumId().equals("-1") && getForum().forums.size() > 0 && listedForums.size() == 0) {
                        for (Forum f : getForum().forums) {
                            boolean isFound = false;
                            for (Forum forum : getForum().forums) {
                                if (f.parentId.equals(forum.id)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (isFound == false) {
                                // Changing forumId here also changes the current id that later row
                                // taps pass to openForum.
                                forumId = f.parentId;

                                for (Forum childF : getForum().forums) {
                                    if (childF.parentId.equals(getForumId())) {
                                        listedForums.add(childF);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Rows are built by getView from the last argument; the layout passed to the
                    // superclass is not used to draw them.
                    adapter = new ForumAdapter(appContext, mel.mitsapp.png.news.feeds.ky.R.layout.forum_browse, listedForums, mel.mitsapp.png.news.feeds.ky.R.layout.forum_browse_item);

                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        getEmptyView().setVisibility(View.VISIBLE);
                        getListView().setVisibility(View.GONE);
                    } else {
                        getEmptyView().setVisibility(View.GONE);
                        getListView().setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // Any failure while building the rows leaves the empty view shown with an
                    // error toast.
                    getEmptyView().setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(mel.mitsapp.png.news.feeds.ky.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                getEmptyView().setVisibility(View.VISIBLE);
                getListView().setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(mel.mitsapp.png.news.feeds.ky.R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // The progress bar fades out on success and on failure alike once the fragment is
            // still attached.
            hideProgressBar();
        }
    }

    private void showProgressBar() {
        showProgress();
    }

    private void hideProgressBar() {
        fadeOutProgress();
    }

    public ObservableListView getListView() {
        return listView;
    }

    public TextView getEmptyView() {
        return emptyView;
    }

    /**
     * Stored as the row's tag, so each inflated row looks up its views only once.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    /**
     * Holds the same list given to the superclass, and getView reads rows from it by position.
     */
    public class ForumAdapter extends ArrayAdapter<Forum> {
        public LayoutInflater inflater;
        public List<Forum> items;
        public int layoutResId;
        public ApplicationContext appContext;

        public ForumAdapter(Context context, int textViewResourceId, List<Forum> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    // A recycled row keeps its holder, so inflation happens only for new rows.
                    convertView = inflater.inflate(layoutResId, null, false);

                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                Forum item = items.get(position);

                viewHolder.title.setText(item.name);

                // When the site supports subscriptions and the user is logged in, unsubscribed
                // forums use the dimmer footer color. Every other row uses the title color, in the
                // dark or light theme variant.
                if (appContext.themeManager.isDarkTheme()) {
                    if (getForum().supportsSubscription() && getForum().isLoggedIn() && !item.subscribed) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_dark_footer));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_dark_footer));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_dark_title));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_dark_title));
                    }
                } else {
                    if (getForum().supportsSubscription() && getForum().isLoggedIn() && !item.subscribed) {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_light_footer));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_light_footer));
                    } else {
                        viewHolder.title.setTextColor(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_light_title));
                        viewHolder.icon.setColorFilter(appContext.getResources().getColor(mel.mitsapp.png.news.feeds.ky.R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * Fading does not change the bar's visibility, so it is set GONE when the animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private MultiSwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    private ForumSite getForum() {
        return forum;
    }

    private Forum getCurrentForum() {
        return currentForum;
    }

    /**
     * The rows currently shown; each successful load clears and refills it before building a new
     * adapter over it.
     */
    public List<Forum> listedForums;

    private String getForumId() {
        return forumId;
    }
}
