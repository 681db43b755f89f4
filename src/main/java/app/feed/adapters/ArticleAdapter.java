package app.feed.adapters;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.AdHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import app.core.util.DateFormatter;
import mel.mitsapp.png.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of the article list in the layout the list picked. A null item is a slot: the one at
 * index 0 is the leading slot (view type -2), any other an ad slot (-1); the list spans slots over
 * the whole row. An article with several images takes the image layout when one is given, the
 * others the row layout. A row's view type is its layout id, since the lists share one
 * RecycledViewPool and a pooled row must come back in the layout it was made in.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    public static final int TYPE_LEADING = -2;
    public static final int TYPE_AD = -1;
    public static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public ApplicationContext context;
    public List<FeedItem> items;
    public Hashtable<Long, Feed> feedsById;
    public int layoutId;
    /** The row layout for articles with several images, or -1 for none. */
    public int imageLayoutId;
    /** Space around each row, in pixels. */
    public int spacingPx;
    /** Grid cells: the thumbnail is square. */
    public boolean squareImage;
    /** The row shows the article's summary where its layout has room for it. */
    public boolean showSummary;
    public AdHelper adHelper;
    /** False while the screen is paused: ad slots then ask the ad helper for nothing. */
    public boolean active = true;

    public ArticleAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                          Hashtable<Long, Module> modulesById, int layoutId, int imageLayoutId, int spacingPx,
                          boolean squareImage, boolean showSummary, String layout, AdHelper adHelper, int spanCount) {
        this.context = context;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.imageLayoutId = imageLayoutId;
        this.spacingPx = spacingPx;
        this.squareImage = squareImage;
        this.showSummary = showSummary;
        this.adHelper = adHelper;
    }

    public FeedItem getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void refreshItem(FeedItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void removeItem(FeedItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? TYPE_LEADING : TYPE_AD;
        }
        return imageLayoutId != -1 && getImages(item).size() >= 3 ? imageLayoutId : layoutId;
    }

    /** The article's image followed by the images its description shows, without repeats. */
    public static List<String> getImages(FeedItem item) {
        List<String> images = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getImageLink())) {
            images.add(item.getImageLink());
        }
        if (item.getDescription() != null) {
            Matcher m = IMG_SRC.matcher(item.getDescription());
            while (m.find()) {
                if (!images.contains(m.group(1))) images.add(m.group(1));
            }
        }
        return images;
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_LEADING || viewType == TYPE_AD) {
            view = new FrameLayout(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    viewType == TYPE_LEADING ? spacingPx : ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.setMargins(spacingPx / 2, spacingPx / 2, spacingPx / 2, spacingPx / 2);
        }
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            if (holder.getItemViewType() == TYPE_AD && active && adHelper != null
                    && ((ViewGroup) holder.itemView).getChildCount() == 0) {
                adHelper.fillAdSlot((ViewGroup) holder.itemView);
            }
            return;
        }
        // A tile's title lies on its dark scrim, so it takes the dark theme's colours.
        boolean dark = context.themeManager.isDarkTheme() || holder.getItemViewType() == R.layout.feeditem_tile_item_classic_simple;
        // The row follows the player: the poll in the list notifies a row whose flag disagrees.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
        item.playState = context.playState;

        if (holder.title != null) {
            holder.title.setText(item.getTitle());
            holder.title.setTextColor(context.getResources().getColor(item.getIsRead()
                    ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                    : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
        }
        if (holder.subtitle != null) {
            Feed feed = item.getFeed() != null && feedsById != null ? feedsById.get(item.getFeed().getFeedId()) : null;
            if (feed == null) feed = item.getFeed();
            String feedTitle = feed != null && feed.getTitle() != null ? feed.getTitle() : "";
            String date = item.getPubDate() != null ? DateFormatter.format(context, item.getPubDate(), null) : "";
            holder.subtitle.setText(feedTitle.isEmpty() || date.isEmpty() ? feedTitle + date : feedTitle + " · " + date);
        }
        if (holder.summary != null) {
            String text = item.getDescription() == null ? "" : Html.fromHtml(item.getDescription()).toString()
                    .replace('\uFFFC', ' ').trim();
            holder.summary.setText(text);
            holder.summary.setVisibility(showSummary && !text.isEmpty() ? View.VISIBLE : View.GONE);
        }
        List<String> images = getImages(item);
        SimpleDraweeView[] thumbs = {holder.thumb, holder.thumb2, holder.thumb3};
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] == null) continue;
            if (squareImage) thumbs[i].setAspectRatio(1f);
            if (i < images.size()) {
                thumbs[i].setVisibility(View.VISIBLE);
                thumbs[i].setImageURI(Uri.parse(images.get(i)));
            } else {
                thumbs[i].setImageURI((Uri) null);
                // A grid cell keeps its place for the picture; a list row closes up.
                thumbs[i].setVisibility(squareImage ? View.VISIBLE : View.GONE);
            }
        }
        if (holder.star != null) {
            holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        }
        if (holder.status != null) {
            String status = getStatus(item);
            holder.status.setText(status);
            holder.status.setVisibility(status == null ? View.GONE : View.VISIBLE);
        }
    }

    /** What the row says about its enclosure: playing, downloading, downloaded, played; or null. */
    public String getStatus(FeedItem item) {
        if (item.getEnclosureLink() == null) return null;
        if (item.isPlaying) return context.getString(R.string.feeditem_state_playing);
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return context.getString(R.string.feeditem_state_queued);
            case Download.STATE_DOWNLOADING:
                return context.getString(R.string.feeditem_state_downloading, Math.round(Math.max(0, item.PercentDownloaded)));
            case Download.STATE_STOPPED:
                return context.getString(R.string.feeditem_state_paused);
            case Download.STATE_FAILED:
                return context.getString(R.string.feeditem_state_failed);
            case Download.STATE_COMPLETED:
                return context.getString(R.string.feeditem_state_downloaded);
        }
        Integer position = item.getEnclosureCurrentPosition();
        Integer duration = item.getEnclosureDuration();
        if (position != null && position > 0 && (duration == null || duration == 0 || position >= duration)) {
            return context.getString(R.string.feeditem_state_played);
        }
        return null;
    }

    /** The views of a row; a layout holds only some of them, the slots none. */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView summary;
        public SimpleDraweeView thumb;
        public SimpleDraweeView thumb2;
        public SimpleDraweeView thumb3;
        public ImageView star;
        public TextView status;

        public ArticleViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            subtitle = view.findViewById(R.id.feeditem_subtitle);
            summary = view.findViewById(R.id.feeditem_summary);
            thumb = view.findViewById(R.id.feeditem_thumb);
            thumb2 = view.findViewById(R.id.feeditem_thumb2);
            thumb3 = view.findViewById(R.id.feeditem_thumb3);
            star = view.findViewById(R.id.feeditem_star);
            status = view.findViewById(R.id.feeditem_status);
        }
    }
}
