/*
 * Shows local media files in a RecyclerView as group headers and item rows, with the kind of row
 * taken from each MediaStoreItem's viewType. Header rows show the item's name under a bar in the
 * theme's primary color. Item rows show the name and formatted duration. Their picture comes from
 * up to three candidates tried in order by Fresco: the file itself, its album art and a name-based
 * thumbnail URL. When a load reports back, the file's URI is recorded through ImageCacheUtils if
 * it is not already in the disk cache.
 */
package app.feed.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import app.core.util.DateFormatter;
import app.core.util.ImageCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Adapter for local media, with a header row for type 0 and an item row for any other type taken
 * from MediaStoreItem.viewType.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;
    /**
     * Fixed 200 by 200 decode size in pixels, with no density scaling, shared by every request.
     */
    public final ResizeOptions imageResize;
    /**
     * A null list counts as empty in getItemCount and getItem; getItemViewType and
     * onBindViewHolder index it directly.
     */
    public List<MediaStoreItem> items;
    public final int layoutResId;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        int imageSize = 200;
        this.imageResize = new ResizeOptions(imageSize, imageSize);
    }

    public MediaStoreItem getItem(int position) {
        // Returns null only for a null list; an out-of-range position still throws.
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own viewType is passed through. 0 selects the header holder and any other
        // value selects the item holder, in both onCreateViewHolder and onBindViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            final MediaHeaderViewHolder viewHolder = (MediaHeaderViewHolder)holder;
            // Header rows display the item's name; there is no separate title field.
            viewHolder.titleView.setText(items.get(position).name);
        }
        else {
            final MediaItemViewHolder viewHolder = (MediaItemViewHolder)holder;

            final MediaStoreItem item = items.get(position);

            // The null branch hides the text, but execution continues and then reads item.albumArt
            // and path, so a null item still throws further down.
            if (item != null) {
                // Display title
                viewHolder.nameView.setText(item.name);
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.durationView.setText(DateFormatter.formatDuration(item.duration));
                viewHolder.durationView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.durationView.setVisibility(View.GONE);
            }

            // Theme title color
            if (viewHolder.nameView != null) {
                if (context.themeManager.isDarkTheme()) {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> singleImageRequests = new ArrayList<ImageRequest>();

            // Candidate images in order: the file itself, the item's album art, then the thumbnail kept under its name
            final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(fileUri);
            builder.setResizeOptions(imageResize);
            singleImageRequests.add(builder.build());

            if (!TextUtils.isEmpty(item.albumArt)) {
                ImageRequestBuilder albumArtBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.albumArt));
                albumArtBuilder.setResizeOptions(imageResize);
                singleImageRequests.add(albumArtBuilder.build());
            }

            // The name-based thumbnail is always added last, so the list of candidates is never empty.
            ImageRequestBuilder nameBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name)));
            nameBuilder.setResizeOptions(imageResize);
            singleImageRequests.add(nameBuilder.build());

            ImageRequest[] imageRequests = singleImageRequests.toArray(new ImageRequest[singleImageRequests.size()]);

            AbstractDraweeControllerBuilder draweeBuilder = Fresco.newDraweeControllerBuilder();
            // Fresco shows the first candidate that loads; with false there is no cache-only check
            // before fetching.
            draweeBuilder.setFirstAvailableImageRequests(imageRequests, false);
            draweeBuilder.setAutoPlayAnimations(false);
            // Handing over the holder's old controller lets Fresco reuse it for the recycled view.
            draweeBuilder.setOldController(viewHolder.imageView.getController());
            // The cast is needed because the builder is held as the abstract type, which has no
            // setImageOriginListener.
            AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) draweeBuilder)
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String id, int origin, boolean successful, String producer) {
                            // Runs on every load report, whatever the origin or success flag. The
                            // entry maps the key derived from the file URI string to that same
                            // string, and is added only when the URI is not yet in the disk cache.
                            if (!ImageCacheUtils.isInDiskCache(fileUri)) {
                                ImageCacheUtils.addCacheEntry(ImageCacheUtils.getCacheKey(fileUri.toString()), fileUri.toString());
                            }
                        }
                    })
                    .build();
            viewHolder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Create a new header view
            View content = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);

            MediaHeaderViewHolder mediaFileHeaderViewHolder = new MediaHeaderViewHolder(content);

            View groupBarTag = content.findViewById(R.id.group_bar_tag);
            // The bar takes the theme's primary color once, at creation, not on each bind.
            groupBarTag.setBackgroundColor(context.themeManager.getPrimaryColor());

            return mediaFileHeaderViewHolder;
        }
        else {
            // Create a new view
            View content = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            return new MediaItemViewHolder(content);
        }
    }

    // Provide a reference to the views for each data item
    public static class MediaHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public MediaHeaderViewHolder(View v) {
            super(v);
            titleView = (TextView)v.findViewById(R.id.group_ba_title);
        }
    }

    // Provide a reference to the views for each data item
    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView durationView;

        public MediaItemViewHolder(View v) {
            super(v);
            // These are looked up in the layoutResId layout; bind uses the image and duration
            // views without null checks.
            nameView = (TextView)v.findViewById(R.id.media_file_name);
            imageView = (SimpleDraweeView)v.findViewById(R.id.media_file_image);
            durationView = (TextView)v.findViewById(R.id.media_folder_duration);
        }
    }
}
