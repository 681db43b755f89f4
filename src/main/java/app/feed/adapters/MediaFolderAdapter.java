/*
 * Shows media folders as tiles in a RecyclerView. Items with view type 0 are rendered as section
 * headers and all others as folder tiles with a name, an item count and a cover image. Fresco
 * picks the cover from an ordered list: the item's path as a file, then album art if set, then a
 * URL derived from the name. Tile corners are rounded with an overlay colour fixed from the theme
 * when the holder is created, while text colours follow the theme on every bind. After a cover
 * loads, the path's URI is registered through ImageCacheUtils unless it is already in the disk
 * cache.
 */
package app.feed.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DisplayUtils;
import app.core.util.ImageCacheUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutId;
    /**
     * Square decode target for the two fallback requests, built from DisplayUtils.dpToPx for 200.
     */
    public final ResizeOptions resizeOptions;

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderHolder(final View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.group_ba_title);
        }
    }

    public static class FolderHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView folderCount;
        public SimpleDraweeView image;

        public FolderHolder(final View itemView) {
            super(itemView);

            this.name = itemView.findViewById(R.id.media_file_name);
            this.folderCount = itemView.findViewById(R.id.media_folder_count);
            this.image = itemView.findViewById(R.id.media_file_image);
        }
    }

    public MediaFolderAdapter(final ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        int size = DisplayUtils.dpToPx(context, 200);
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
        // Type codes come from the items themselves: 0 means header, and anything else a folder
        // tile.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 0) {
            HeaderHolder holder = (HeaderHolder) viewHolder;

            // Set Title
            holder.title.setText(items.get(position).name);
        } else {
            final MediaStoreItem item = items.get(position);
            FolderHolder holder = (FolderHolder) viewHolder;

            // Name and count are shown only when the item exists. They are made VISIBLE again here
            // because a recycled holder may have had them hidden.
            if(item != null)
            {
                // Set Name
                holder.name.setText(item.name);
                holder.name.setVisibility(View.VISIBLE);

                // Set Count
                holder.folderCount.setText(String.valueOf(item.count));
                holder.folderCount.setVisibility(View.VISIBLE);
            }
            else {
                holder.name.setVisibility(View.GONE);
                holder.folderCount.setVisibility(View.GONE);
            }

            // Color
            if (holder.name != null) {
                // Both text views share the theme's title colour, reapplied on every bind so theme
                // switches reach rebound rows.
                if (context.themeManager.isDarkTheme()) {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.folderCount.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                }
                else {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.folderCount.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> imageRequests = new ArrayList<>();

            // Main Thumb
            Uri uri = Uri.fromFile(new File(items.get(position).path));
            // The path's own request goes first and carries no resize options, unlike the two
            // fallbacks below.
            imageRequests.add(ImageRequestBuilder.newBuilderWithSource(uri).build());

            // System Thumb
            if (!TextUtils.isEmpty(item.albumArt)) {
                // Album art comes second and only when non-empty; the name-based URL after it is
                // always added last.
                ImageRequestBuilder systemImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.albumArt));
                systemImageRequestBuilder.setResizeOptions(resizeOptions);
                ImageRequest sysImageRequest = systemImageRequestBuilder.build();
                imageRequests.add(sysImageRequest);
            }
            // Thumb from item name
            ImageRequestBuilder nameBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name)));
            nameBuilder.setResizeOptions(resizeOptions);
            imageRequests.add(nameBuilder.build());

            // Create Controller
            final ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            // Fresco tries the requests in order and shows the first image available.
            builder.setFirstAvailableImageRequests(requests, false);
            builder.setAutoPlayAnimations(false);
            builder.setOldController(holder.image.getController());

            // Set Controller
            PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = (PipelineDraweeControllerBuilder) builder;

            // Once any request has loaded, the listener registers the path's URI through
            // ImageCacheUtils, skipping it when it is already in the disk cache. The anonymous
            // listener can capture uri because uri is never reassigned.
            AbstractDraweeController draweeController = pipelineDraweeControllerBuilder.setImageOriginListener(new ImageOriginListener() {
                @Override
                public void onImageLoaded(String id, int frames, boolean isFinal, String url) {
                    if (!ImageCacheUtils.isInDiskCache(uri)) {
                        String safeLink = ImageCacheUtils.getCacheKey(uri.toString());
                        ImageCacheUtils.addCacheEntry(safeLink, uri.toString());
                    }
                }
            }).build();

            holder.image.setController(draweeController);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);

            HeaderHolder holder = new HeaderHolder(itemView);

            // Color
            View root = itemView.findViewById(R.id.group_bar_tag);
            // The header's tag bar takes the primary colour once, when the holder is created.
            root.setBackgroundColor(context.themeManager.getPrimaryColor());

            return holder;
        }
        else
        {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            FolderHolder holder = new FolderHolder(itemView);

            // Image view corner
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            // Starts from zero corners, then sets all four corners to the pixel value
            // DisplayUtils.dpToPx gives for 10.
            roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10));

            // Image view background
            if (context.themeManager.isDarkTheme()) {
                // With an overlay colour, Fresco paints the area outside the rounded corners in
                // that colour, so it matches the dark or light background. It is chosen only here,
                // so holders created before a theme change keep the old colour.
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            }
            else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }

            // Replace rounding params
            holder.image.getHierarchy().setRoundingParams(roundingParams);

            return holder;
        }
    }
}
