/*
 * Feeds a RecyclerView from a caller-owned list of HomeItem objects. Each item's type string picks
 * one of three row kinds: a static header, a group title row, or a selectable item row with a
 * title, a check badge and a thumbnail. getItemViewType and onCreateViewHolder share the numeric
 * codes 0, 2 and 1, and onBindViewHolder repeats the same type-string test, so all three must
 * change together. Title size, thumbnail decode size and colours come from the ApplicationContext
 * and its theme manager. setItems refills the list object in place, so anyone else holding that
 * list sees the change.
 */
package app.feed.adapters;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.core.util.ErrorLogger;
import app.feed.ui.HomeData.HomeItem;
import app.core.util.DisplayUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

import widget.badge.view.Badge;
import widget.badge.view.BadgeView;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeItem> items;
    /**
     * Layout resource inflated for ordinary item rows (view type 1); it must contain the
     * home_item_* ids that ItemHolder looks up.
     */
    public int itemLayoutId;

    /**
     * Title size in dp, fixed in the constructor: 13, or 15 on tablets.
     */
    public int textSize;
    /**
     * Square decode target shared by every thumbnail request, built once so each bind reuses the
     * same object.
     */
    public ResizeOptions resizeOptions;

    public static class HeaderFooterHolder extends RecyclerView.ViewHolder {
        public HeaderFooterHolder(final View itemView) {
            super(itemView);
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupHolder(final View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Holds the views of an item row. The badge is created here once per holder, anchored to
     * thumbWrap and given a check-mark text, so binding only has to set that text again or hide
     * it.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemHolder(final View itemView) {
            super(itemView);

            this.root = itemView.findViewById(R.id.home_item_root);
            this.title = itemView.findViewById(R.id.home_item_title);
            this.thumb = itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);

            // Badge
            BadgeView badgeView = new BadgeView(itemView.getContext());
            badgeView.setBadgePadding(0, true);
            badgeView.setBadgeTextSize(17f, true);
            badgeView.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0, 0, true);
            badgeView.bindTarget(thumbWrap);
            this.badge = badgeView;

            // Set Default Badge signal
            this.badge.setBadgeText("√");
            this.badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            this.badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public HomeListAdapter2(final ApplicationContext context, List<HomeItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        // The thumbnail decode size is the value DisplayUtils.dpToPx returns for 150, used for
        // both width and height.
        int size = DisplayUtils.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(size, size);

        this.textSize = 13;

        // Tablets get a 20% larger title: 13 * 1.2f = 15.6, which the int cast truncates to 15.
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            this.textSize = (int) (this.textSize * 1.2f);
        }
    }

    /**
     * Returns the element at the adapter position directly; an out-of-range position throws from
     * List.get.
     */
    public HomeItem getItem(final int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the adapter's
     * notifications.
     */
    public List<HomeItem> getItems() {
        return items;
    }

    /**
     * Finds the item with indexOf, which uses equals and stops at the first match, then asks for
     * that row to be rebound. A null list, a null item or an item not in the list does nothing.
     * The item goes in as the change payload, but only the two-argument onBindViewHolder is
     * overridden, so the row is rebound in full.
     */
    public void refreshItem(HomeItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            this.notifyItemChanged(index, item);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty RecyclerView instead of failing.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // A null type, or any type other than _HEADER and _GROUP, falls through to 1, the plain
        // item row; these codes must match the branches in onCreateViewHolder.
        HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        return 1;
    }

    public void setItems(List<HomeItem> items) {
        // DiffUtil compares the incoming list with the current one through HomeItemDiffCallback
        // and sends the resulting insert, remove, move and change events to this adapter.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        // The existing list object is kept and refilled rather than replaced, so it must be
        // non-null and mutable, and anyone holding getItems() sees the new contents.
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        HomeItem holderItem = items.get(position);
        // Header rows have nothing to bind; their layout is complete once inflated.
        if (holderItem.type != null && holderItem.type.equals("_HEADER")) {
            return;
        } else if (holderItem.type != null && holderItem.type.equals("_GROUP")) {
            GroupHolder holder = (GroupHolder) viewHolder;

            // Set Title
            holder.title.setText(holderItem.title);
        } else {
            final HomeItem item = items.get(position);
            final ItemHolder holder = (ItemHolder) viewHolder;

            // Set Title
            holder.title.setText(item.title);

            // Color
            if (context.themeManager.isDarkTheme()) {
                // The colour is reapplied on every bind, so a theme switch is picked up as rows
                // are rebound.
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
            else {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            // Set text size
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);

            // setTextSize above uses dp units, so the 13 or 15 scales with screen density; tablets
            // also get a bold title.
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet) {
                holder.title.setTypeface(null, Typeface.BOLD);
            }

            // Set Badge Sign and bg color
            if(item.selected != false)
            {
                // Selected items show the check badge on the selected background, while the else
                // branch hides the badge and restores the normal background, so both states
                // overwrite whatever a recycled holder carried.
                holder.badge.setBadgeText("√");
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else {
                holder.badge.hide(false);
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> imageRequests = new ArrayList<>();
            List<String> thumbLinks = item.thumbnails;

            // Each link becomes its own request; a null or empty list leaves the request list
            // empty.
            if (thumbLinks != null && thumbLinks.size() > 0) {
                for (String link : thumbLinks) {
                    try {
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(link));
                        // Passing false to setLocalThumbnailPreviewsEnabled is applied to every thumbnail request.
                        builder.setLocalThumbnailPreviewsEnabled(false);
                        builder.setResizeOptions(resizeOptions);
                        ImageRequest imageRequest = builder.build();
                        imageRequests.add(imageRequest);
                    } catch (Exception e) {
                        // A link that fails to build is logged and skipped, so the remaining links
                        // still get a chance to load.
                        ErrorLogger.log(e);
                    }
                }
            }

            final AbstractDraweeControllerBuilder builder;
            final ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            // With no usable thumbnails the controller is dropped, so a recycled holder shows the
            // placeholder and not the previous item's image.
            if (requests.length > 0) {
                builder = Fresco.newDraweeControllerBuilder();
                // Fresco tries these requests in list order and shows the first one available, so
                // the order of item.thumbnails sets their priority.
                builder.setFirstAvailableImageRequests(requests, false);
                builder.setAutoPlayAnimations(false);
                // Passing the holder's current controller lets Fresco reuse it for the recycled
                // view instead of starting from nothing.
                builder.setOldController(holder.thumb.getController());
                AbstractDraweeController draweeController = builder.build();
                holder.thumb.setController(draweeController);
                holder.thumb.setVisibility(View.VISIBLE);
            } else {
                holder.thumb.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // View type 0 is the header row, inflated from a fixed layout.
        if (viewType == 0) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            HeaderFooterHolder holder = new HeaderFooterHolder(itemView);
            return holder;
        }
        else if (viewType == 2) {
            // View type 2 is a group title row; its tag bar takes the theme's primary colour once,
            // when the holder is created.
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            GroupHolder holder = new GroupHolder(itemView);

            // Color
            View root = itemView.findViewById(R.id.group_title_tag);
            root.setBackgroundColor(context.themeManager.getPrimaryColor());

            return holder;
        }
        else
        {
            // Any other type, in practice 1, inflates the caller's item layout.
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);
            ItemHolder holder = new ItemHolder(itemView);

            // Replaces the resource colours set in the ItemHolder constructor with the theme
            // manager's badge colours, once per created holder.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return holder;
        }
    }
}
