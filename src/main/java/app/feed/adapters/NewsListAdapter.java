/*
 * Feeds a RecyclerView with news rows. Header rows, flagged by isHeader, use one of two header
 * layouts chosen by showTabBar; other rows are cards with a themed title, an optional badge and a
 * rounded or circular thumbnail. The list given to the constructor is kept and changed in place by
 * removeItem and replaceItems, which also notify the RecyclerView. getItemId gives null-id rows at
 * either end fixed negative ids. Thumbnails load through Fresco from each item's URLs as a
 * first-available list, and the thumbnail view is hidden when no request can be built.
 */
package app.feed.adapters;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import mel.mitsapp.png.news.feeds.ky.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.ErrorLogger;
import app.core.feed.NewsData;
import app.core.util.DisplayUtils;
import app.core.util.ImageCacheUtils;

import java.util.ArrayList;
import java.util.List;

import widget.badge.view.Badge;
import widget.badge.view.BadgeView;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    public List<NewsData.NewsItem> items;
    public ResizeOptions imageResize;
    public int layoutResId;
    public int titleSize;
    /**
     * Picks the header layout variant in onCreateViewHolder; it is set once, in the constructor.
     */
    public boolean showTabBar;

    public NewsListAdapter(ApplicationContext context, List<NewsData.NewsItem> items, int layoutResId, boolean showTabBar) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.showTabBar = showTabBar;
        // Decode size for every thumbnail, from DisplayUtils.dpToPx(context, 144f) for both sides.
        int imageSize = DisplayUtils.dpToPx(context, 144f);
        this.imageResize = new ResizeOptions(imageSize, imageSize);
        // On a tablet the 13 becomes (int)(13 * 1.2f) = 15.
        this.titleSize = 13;
        // Tweak title size for tablet layout
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleSize = (int)(titleSize * 1.2f);
        }
    }

    public NewsData.NewsItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The item is found by equals, and the list is changed before the notifications so
     * RecyclerView sees the new size. For example, removing position 3 of 10 leaves 9 items,
     * announces the removal at 3 and rebinds the rows from 3 onward so they take their new
     * positions. An absent item or a null list does nothing.
     */
    public void removeItem(NewsData.NewsItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                items.remove(index);
                notifyItemRemoved(index);
                notifyItemRangeChanged(index, items.size());
            }
        }
    }

    public void replaceItems(List<NewsData.NewsItem> newItems) {
        // The diff is taken between the incoming and current contents. The same list object is
        // then cleared and refilled, so the caller's list ends up holding newItems too.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new NewsDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A null id on the first row gives -1 and on the last row -2. With 12 rows and null ids at
        // both ends, positions 0 and 11 return -1 and -2. A single row with a null id takes the
        // first check and gets -1. Every other row needs a non-null id, since it is unboxed to a
        // long.
        if (position == 0 && items.get(position).id == null) {
            return -1;
        }
        else if (position == items.size() - 1 && items.get(position).id == null) {
            return -2;
        }
        else {
            return items.get(position).id;
        }
    }

    @Override
    public int getItemViewType(int position) {
        NewsData.NewsItem item = items.get(position);
        // 0 for header rows and 1 for cards; onCreateViewHolder and onBindViewHolder use the same
        // split.
        if (item.isHeader) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NewsData.NewsItem item = items.get(position);
        if (item.isHeader) {
            // Do nothing
        }
        else {
            final NewsItemViewHolder viewHolder = (NewsItemViewHolder)holder;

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

            // Display badge drawable
            if (item.badge == null) {
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badge);
            }

            // Try to display image thumbnail
            List<ImageRequest> singleImageRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> singleImageRequestsInDisk = new ArrayList<ImageRequest>();
            // Each URL becomes one request at the shared decode size, kept in list order, which is
            // the order Fresco tries them. A URL whose request throws is logged and skipped.
            if (!item.isHeader && item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        Uri uri = Uri.parse(url);
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                        builder.setLocalThumbnailPreviewsEnabled(false);
                        builder.setResizeOptions(imageResize);
                        ImageRequest imageRequest = builder.build();
                        singleImageRequests.add(imageRequest);
                        if (ImageCacheUtils.isInDiskCache(uri)) {
                            singleImageRequestsInDisk.add(imageRequest);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            ImageRequest[] imageRequests = singleImageRequests.toArray(new ImageRequest[singleImageRequests.size()]);

            // With at least one request the thumbnail is shown and loaded; otherwise it is set to
            // GONE. The VISIBLE call brings it back when a recycled holder later gets an item with
            // images.
            if (imageRequests.length > 0) {
                AbstractDraweeControllerBuilder draweeBuilder = Fresco.newDraweeControllerBuilder();
                draweeBuilder.setFirstAvailableImageRequests(imageRequests, false);
                draweeBuilder.setAutoPlayAnimations(false);
                // Passing the old controller lets Fresco reuse it for the recycled view.
                draweeBuilder.setOldController(viewHolder.thumbView.getController());
                AbstractDraweeController controller = draweeBuilder.build();
                viewHolder.thumbView.setController(controller);
                viewHolder.thumbView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Create a new header view
            if (showTabBar) {
                View newView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
                return new NewsHeaderViewHolder(newView);
            }
            else {
                View newView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);
                return new NewsHeaderViewHolder(newView);
            }
        }
        else {
            // Create a new view
            View newView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            NewsItemViewHolder vh = new NewsItemViewHolder(newView);

            // These theme colors are the only colors the badge gets, since the holder constructor
            // sets none.
            vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // Rounding is set once per holder, at creation. A thumbnailStyle of 1 gives a circle
            // and any other value gives 10 dp corners. The overlay color paints the clipped
            // corners to match the row background: the dark main background or the light card
            // background.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            if (context.preferences.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10f));
            }
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            vh.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return vh;
        }
    }

    // Provide a reference to the views for each data item
    public static class NewsItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public NewsItemViewHolder(View v) {
            super(v);

            cardView = (MaterialCardView)v.findViewById(R.id.card_view);
            titleView = (TextView)v.findViewById(R.id.home_item_title);
            subtitleView = (TextView)v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView)v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout)v.findViewById(R.id.home_item_thumb_wrap);

            BadgeView badgeView = new BadgeView(v.getContext());
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0f, 0f, true);
            // The badge is made in code and attached to thumbWrap, so the item layout needs
            // home_item_thumb_wrap for the badge to have a target.
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
        }
    }

    public static class NewsHeaderViewHolder extends RecyclerView.ViewHolder {
        public NewsHeaderViewHolder(View v) {
            super(v);
        }
    }
}
