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

import androidx.recyclerview.widget.RecyclerView;

import app.feed.helper.ErrorLogger;
import app.feed.ui.HomeData.HomeItem;
import app.feed.util.DensityUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Home list adapter with three row kinds. Items whose type is "_HEADER" get view type 0, items
 * whose type is "_GROUP" get view type 2, and everything else, including a null type, gets view
 * type 1. getItemViewType and onBindViewHolder must classify items the same way.
 */
public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeItem> items;
    public int itemLayoutId;

    public int textSize;
    public g.h.e.d.e_2 resizeOptions;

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

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        /**
         * A badge is attached to the thumbnail wrapper and shows "√" when the item is selected.
         */
        public t.a.a.a badge;

        public ItemHolder(final View itemView) {
            super(itemView);

            this.root = itemView.findViewById(R.id.home_item_root);
            this.title = itemView.findViewById(R.id.home_item_title);
            this.thumb = itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);

            // Badge
            t.a.a.e_2 badgeView = new t.a.a.e_2(itemView.getContext());
            badgeView.z(0, true);
            badgeView.h(17f, true);
            badgeView.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.g(false);
            badgeView.f(0, 0, true);
            // Binds the badge to thumbWrap, so thumbWrap has to be found in the layout before this
            // line runs.
            badgeView.b(thumbWrap);
            this.badge = badgeView;

            // Set Default Badge signal
            this.badge.c("√");
            this.badge.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            this.badge.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public HomeListAdapter2(final ApplicationContext context, List<HomeItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        int size = DensityUtils.dpToPx(context, 150);
        this.resizeOptions = new g.h.e.d.e_2(size, size);

        // The title size is 13dp, or 15dp on tablets because (int)(13 * 1.2) = 15.
        this.textSize = 13;

        boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
        if (isTablet) {
            this.textSize = (int) (this.textSize * 1.2f);
        }
    }

    public HomeItem getItem(final int position) {
        // Unlike getItemCount, this does not guard against a null list.
        return items.get(position);
    }

    public List<HomeItem> getItems() {
        return items;
    }

    public void refreshItem(HomeItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            // Passing the item as the payload allows a partial rebind. indexOf relies on HomeItem
            // equality, and a missing item is ignored.
            this.notifyItemChanged(index, item);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(final int position) {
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
        // The diff is computed between the new list and the current one and dispatched before the
        // contents are swapped. Because the list is then cleared and refilled in place, items must
        // be non-null and mutable, and the list passed in should not be the same instance as
        // this.items, or clearing it empties the source as well.
        c.w.e.f.a(new HomeItemDiffCallback(items, this.items)).e(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        HomeItem holderItem = items.get(position);
        if (holderItem.type != null && holderItem.type.equals("_HEADER")) {
            // Header rows have no content to bind.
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
            if (context.themeConfig.isDarkTheme()) {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
            else {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            // Set text size
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);

            boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
            if (isTablet) {
                holder.title.setTypeface(null, Typeface.BOLD);
            }

            // Set Badge Sign and bg color
            if(item.selected != false)
            {
                holder.badge.c("√");
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else {
                // The badge is hidden without clearing its text, so reselecting an item sets "√"
                // again.
                holder.badge.e(false);
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<g.h.e.q.a> imageRequests = new ArrayList<>();
            List<String> thumbLinks = item.thumbnails;

            if (thumbLinks != null && thumbLinks.size() > 0) {
                for (String link : thumbLinks) {
                    // A link that fails to parse or build is logged and skipped, and the remaining
                    // thumbnails are still tried.
                    try {
                        ImageRequestBuilder builder = ImageRequestBuilder.s(Uri.parse(link));
                        // Passing false to w is applied to every thumbnail request.
                        builder.w(false);
                        builder.C(resizeOptions);
                        g.h.e.q.a imageRequest = builder.a();
                        imageRequests.add(imageRequest);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            final com.facebook.drawee.d.b builder;
            final g.h.e.q.a[] requests = imageRequests.toArray(new g.h.e.q.a[imageRequests.size()]);
            // With no usable thumbnails the controller is left alone, so a recycled holder keeps
            // the previous item's image and its visibility.
            if (requests.length > 0) {
                builder = com.facebook.drawee.b.a.c_2.g();
                builder.C(requests, false);
                builder.y(false);
                builder.E(holder.thumb.getController());
                com.facebook.drawee.d.a draweeController = ((com.facebook.drawee.b.a.e_2) builder).build();
                holder.thumb.setController(draweeController);
                holder.thumb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        if (i == 0) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            HeaderFooterHolder holder = new HeaderFooterHolder(itemView);
            return holder;
        }
        else if (i == 2) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            GroupHolder holder = new GroupHolder(itemView);

            // Color
            View root = itemView.findViewById(R.id.group_title_tag);
            root.setBackgroundColor(context.themeConfig.getPrimaryColor());

            return holder;
        }
        else
        {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);
            ItemHolder holder = new ItemHolder(itemView);

            // The theme's badge colours replace the resource colours set in the ItemHolder
            // constructor.
            holder.badge.d(context.themeConfig.getBadgeBackgroundColor());
            holder.badge.a(context.themeConfig.getBadgeTextColor());

            return holder;
        }
    }
}
