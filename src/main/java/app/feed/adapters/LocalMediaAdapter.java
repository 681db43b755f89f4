/*
 * Displays MediaStoreItem entries from local storage in a RecyclerView. Each item's own viewType
 * picks either a section header showing the item's name or a media tile. For a tile,
 * onBindViewHolder builds an ordered list of image sources and lets Fresco show the first one that
 * loads: the file itself, then album art when present, then a URL derived from the item name.
 * Video tiles also show a formatted duration. When an image loads, a listener registers the file's
 * URI through ImageCacheUtils unless ImageCacheUtils reports it is already in the disk cache.
 */
package app.feed.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateFormatter;
import app.core.util.ImageCacheUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutId;

    /**
     * Square decode target shared by all requests; 200 is passed as raw pixels, with no dp
     * conversion.
     */
    public final ResizeOptions resizeOptions;

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderHolder(final View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.group_ba_title);
        }
    }

    public static class MediaHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView info;
        public LinearLayout infoWrap;
        public SimpleDraweeView image;

        public MediaHolder(final View itemView) {
            super(itemView);

            this.name = itemView.findViewById(R.id.media_file_name);
            this.image = itemView.findViewById(R.id.media_file_image);
            this.info = itemView.findViewById(R.id.media_info_text);
            this.infoWrap = itemView.findViewById(R.id.media_info);
        }
    }

    public LocalMediaAdapter(final ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        int size = 200;
        this.resizeOptions = new ResizeOptions(size, size);
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws.
     */
    public MediaStoreItem getItem(final int position) {
        if (items == null)
            return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The view type comes straight from the item, and onCreateViewHolder treats 0 as a header
        // and every other value as a media tile.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Branches on the same view type onCreateViewHolder used, so the casts below match the
        // holder it created.
        if (getItemViewType(position) == 0) {
            HeaderHolder holder = (HeaderHolder) viewHolder;

            // Set Title
            holder.title.setText(items.get(position).name);
        } else {
            MediaHolder holder = (MediaHolder) viewHolder;
            final MediaStoreItem item = items.get(position);

            if(item != null)
            {
                // Set Name
                holder.name.setText(item.name);
                holder.name.setVisibility(View.GONE);

                // Only items whose type is exactly "Local.Video" show the info strip, holding the
                // duration formatted by DateFormatter. Every other type hides it, so a recycled
                // tile does not keep a stale duration.
                if(item.type.equals("Local.Video"))
                {
                    holder.info.setText(DateFormatter.formatDuration(item.duration));
                    holder.info.setVisibility(View.VISIBLE);
                    holder.infoWrap.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.info.setVisibility(View.GONE);
                    holder.infoWrap.setVisibility(View.GONE);
                }
            }
            else {
                holder.name.setVisibility(View.GONE);
                holder.info.setVisibility(View.GONE);
                holder.infoWrap.setVisibility(View.GONE);
            }

            // Color
            if (holder.name != null) {
                if (context.themeManager.isDarkTheme()) {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                }
                else {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> imageRequests = new ArrayList<>();

            // Main Thumb
            Uri uri = Uri.fromFile(new File(items.get(position).path));
            // The file on disk is requested first, so it wins whenever it can be loaded.
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
            imageRequestBuilder.setResizeOptions(resizeOptions);
            imageRequests.add(imageRequestBuilder.build());

            // System Thumb
            if (!TextUtils.isEmpty(item.albumArt)) {
                // Album art is added only when non-empty, which places it between the file and the
                // name-based thumbnail.
                ImageRequestBuilder systemImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.albumArt));
                systemImageRequestBuilder.setResizeOptions(resizeOptions);
                ImageRequest sysImageRequest = systemImageRequestBuilder.build();
                imageRequests.add(sysImageRequest);
            }
            // Thumb from item name
            ImageRequestBuilder fileImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name)));
            // The last fallback, the URL context.getThumbnailUrl returns for the item name, is
            // always added.
            fileImageRequestBuilder.setResizeOptions(resizeOptions);
            ImageRequest fileImageRequest = fileImageRequestBuilder.build();
            imageRequests.add(fileImageRequest);

            // Create Controller
            final ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            // Fresco tries these requests in list order and displays the first image available, so
            // the order above is the priority.
            builder.setFirstAvailableImageRequests(requests, false);
            builder.setAutoPlayAnimations(false);
            // Reuses the holder's current controller when the view is recycled.
            builder.setOldController(holder.image.getController());

            // Set Controller
            final Uri finalUri = uri;
            // The cast relies on Fresco.newDraweeControllerBuilder returning a
            // PipelineDraweeControllerBuilder, which offers setImageOriginListener.
            PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = (PipelineDraweeControllerBuilder) builder;

            // Whichever request actually loaded, the listener checks and records the main file
            // URI. If ImageCacheUtils says that URI is not in the disk cache, an entry is added
            // under the key getCacheKey derives from the URI string.
            AbstractDraweeController draweeController = pipelineDraweeControllerBuilder.setImageOriginListener(new ImageOriginListener() {
                @Override
                public void onImageLoaded(String id, int frames, boolean isFinal, String url) {
                    if (!ImageCacheUtils.isInDiskCache(finalUri)) {
                        String safeLink = ImageCacheUtils.getCacheKey(finalUri.toString());
                        ImageCacheUtils.addCacheEntry(safeLink, finalUri.toString());
                    }
                }
            }).build();

            holder.image.setController(draweeController);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Header rows get the theme's primary colour on their tag bar once, when created; any
        // other type inflates the caller's item layout.
        if(viewType == 0) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);

            HeaderHolder holder = new HeaderHolder(itemView);

            // Color
            View root = itemView.findViewById(R.id.group_bar_tag);
            root.setBackgroundColor(context.themeManager.getPrimaryColor());

            return holder;
        }
        else
        {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            MediaHolder holder = new MediaHolder(itemView);

            return holder;
        }
    }
}
