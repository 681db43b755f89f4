/*
 * Feeds a RecyclerView with explore rows of four kinds, chosen from each ExploreItem's type
 * string: a header, a group title, a search box, and an item card with a title, badge, selection
 * highlight and thumbnail. getItemViewType and onCreateViewHolder agree on the numeric codes 0, 2,
 * 3 and 1. onBindViewHolder reads the same type string again to cast the holder it receives, so
 * all three must change together. The adapter keeps the list it was given and changes it in place
 * through replaceItems, and refreshItem rebinds single rows. Thumbnails load through Fresco as
 * first-available request lists, all decoded at one shared size.
 */
package app.feed.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import mel.mitsapp.png.news.feeds.ky.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.ErrorLogger;
import app.feed.ui.ExploreData;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import widget.badge.view.Badge;
import widget.badge.view.BadgeView;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Themed application context, which supplies the theme manager, RTL flag, resources and system
     * services used while creating and binding rows.
     */
    public ApplicationContext context;
    /**
     * The caller's list is held as is, so replaceItems changes the caller's copy too. A null list
     * reads as zero rows in getItemCount, but the other methods index it directly.
     */
    public List<ExploreData.ExploreItem> items;
    /**
     * One decode size for every thumbnail request, built in the constructor from
     * DisplayUtils.dpToPx(context, 150f) for both width and height.
     */
    public ResizeOptions imageResize;
    /**
     * Layout inflated for plain item rows (view type 1); it must contain the ids that
     * ExploreItemViewHolder looks up.
     */
    public int layoutResId;
    public int titleSize;

    public ExploreListAdapter(ApplicationContext context, ExploreData categoryData, List<ExploreData.ExploreItem> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        int imageSize = DisplayUtils.dpToPx(context, 150f);
        this.imageResize = new ResizeOptions(imageSize, imageSize);
        // Base size 13; on a tablet it becomes (int)(13 * 1.2f) = (int)15.6 = 15, because the cast
        // truncates.
        this.titleSize = 13;
        // Tweak title size for tablet layout
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleSize = (int)(titleSize * 1.2f);
        }
    }

    /**
     * Unlike getItemCount there is no null guard, so a null list or an out-of-range position
     * throws.
     */
    public ExploreData.ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreData.ExploreItem> getItems() {
        return items;
    }

    /**
     * The row is found with indexOf, so the item must equal one in the list; an absent item or a
     * null list does nothing. The item is passed as a payload, but only the two-argument
     * onBindViewHolder is overridden, so RecyclerView's default rebinds the whole row.
     */
    public void refreshItem(ExploreData.ExploreItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // "_HEADER" gives 0, "_GROUP" 2 and "_SEARCH" 3. Anything else, including a null type,
        // gives 1, the plain item row.
        ExploreData.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        else {
            return 1;
        }
    }

    public void replaceItems(List<ExploreData.ExploreItem> newItems) {
        // The diff is taken between the incoming list and the current contents. The current list
        // object is then cleared and refilled rather than replaced, so anyone holding it sees the
        // new items.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ExploreDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder homeViewHolder, final int position) {
        // The branches mirror getItemViewType; the casts below hold only while both map the same
        // type strings to the same holder classes.
        final ExploreData.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // Do nothing
        }
        else if (item.type != null && item.type.equals("_GROUP")) {
            ExploreGroupViewHolder viewHolder = (ExploreGroupViewHolder)homeViewHolder;
            viewHolder.titleView.setText(item.title);
        }
        else if (item.type != null && item.type.equals("_SEARCH")) {
            final ExploreSearchViewHolder viewHolder = (ExploreSearchViewHolder)homeViewHolder;

            // The clear icon goes on the left for right-to-left layouts and on the right
            // otherwise.
            if (context.isRtl()) {
                viewHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                viewHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Listeners are set anew on each bind, replacing any left on a recycled holder, and
            // they capture this holder's text field.
            viewHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                    // The second parameter carries the editor action id. On the search action the
                    // keyboard is hidden and true consumes the event; any other action returns
                    // false and gets the default handling.
                    if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewHolder.searchEditText.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            viewHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });

        }
        else {
            final ExploreItemViewHolder viewHolder = (ExploreItemViewHolder)homeViewHolder;

            // Display title
            viewHolder.titleView.setText(item.title);

            // Theme title color
            if (context.themeManager.isDarkTheme()) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);

            // Try to make title bold on tablet
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                viewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Display badge
            if (item.badge == null) {
                // A null badge hides the badge. Below, the selected-mark step sets the check mark on
                // a selected row; other rows keep their badge.
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badge);
            }

            // Display selected mark
            if (item.selected) {
                viewHolder.badge.setBadgeText("\u221a");
                // The background is set in both branches because holders are recycled. Without the
                // else branch, a row reused after a selected one would keep the highlight.
                viewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else {
                viewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Try to display image preview
            List<ImageRequest> singleImageRequests = new ArrayList<ImageRequest>();
            // Each URL becomes its own request at the shared decode size, in list order, which is
            // the order Fresco tries them.
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
                        builder.setLocalThumbnailPreviewsEnabled(false);
                        builder.setResizeOptions(imageResize);
                        singleImageRequests.add(builder.build());
                    } catch (Exception e) {
                        // A URL whose request fails to build is logged and skipped, so the others
                        // still count. If every one fails, the row takes the no-image branch
                        // below.
                        ErrorLogger.log(e);
                    }
                }
            }

            ImageRequest[] imageRequests = singleImageRequests.toArray(new ImageRequest[singleImageRequests.size()]);

            // The requests are passed as a first-available list, tried in order. The old
            // controller is handed over so the view can reuse it. With no usable URL the thumb
            // view drops its controller and shows its placeholder.
            if (imageRequests.length > 0) {
                AbstractDraweeControllerBuilder draweeBuilder = Fresco.newDraweeControllerBuilder();
                // With false, the candidates get no cache-only check before being fetched in
                // order.
                draweeBuilder.setFirstAvailableImageRequests(imageRequests, false);
                draweeBuilder.setAutoPlayAnimations(false);
                draweeBuilder.setOldController(viewHolder.thumbView.getController());
                AbstractDraweeController controller = draweeBuilder.build();
                viewHolder.thumbView.setController(controller);
                viewHolder.thumbView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The codes match getItemViewType: 0 is the header, 2 the group, 3 the search row, and any
        // other value the item layout.
        if (viewType == 0) {
            // Create a new header view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new ExploreHeaderViewHolder(newView);
        }
        else if (viewType == 2) {
            // Create a new group view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            View groupTitleTag = newView.findViewById(R.id.group_title_tag);
            // The group tag takes the theme's primary color once, when the view is made, not on
            // each bind.
            groupTitleTag.setBackgroundColor(context.themeManager.getPrimaryColor());
            return new ExploreGroupViewHolder(newView);
        }
        else if (viewType == 3) {
            // Create a new search view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new ExploreSearchViewHolder(newView);
        }
        else {
            // Create a new view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            ExploreItemViewHolder vh = new ExploreItemViewHolder(newView);

            // These theme colors overwrite the resource colors the holder constructor gave the
            // badge, so rows show the theme colors.
            vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return vh;
        }
    }

    // Provide a reference to the views for each data item
    public static class ExploreItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        /**
         * The badge is created in code and attached to thumbWrap; the adapter uses it to set text,
         * hide it and recolor it.
         */
        public Badge badge;

        public ExploreItemViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            rootLayout = v.findViewById(R.id.home_item_root);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

            BadgeView badgeView = new BadgeView(v.getContext());
            badgeView.setBadgePadding(0, true);
            badgeView.setBadgeTextSize(17, true);
            badgeView.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0f, 0f, true);
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
            badgeView.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Holds the header view only; onBindViewHolder binds nothing into it.
     */
    public static class ExploreHeaderViewHolder extends RecyclerView.ViewHolder {
        public ExploreHeaderViewHolder(View v) {
            super(v);
        }
    }

    // Provide a reference to the views for each data item
    public static class ExploreGroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ExploreGroupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.group_title);
        }
    }

    // Provide a reference to the views for each data item
    public static class ExploreSearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public ExploreSearchViewHolder(View v) {
            super(v);
            searchEditText = v.findViewById(R.id.search_edittext);
        }
    }
}
