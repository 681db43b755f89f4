/*
 * Shows a list of files as rows with a name, a last-modified date, a human-readable size and an
 * icon. The icon is an audio drawable, a Fresco-loaded preview of the file itself for image or
 * video types, or a tinted generic file drawable. Each row's menu button reports its position and
 * view to the registered ItemClickListener. Title and footer colors follow the app's dark or light
 * theme on every bind, and any exception while binding is logged.
 */
package app.feed.adapters;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;
import app.core.util.DisplayUtils;
import app.feed.util.MimeUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import mel.mitsapp.png.news.feeds.ky.R;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public ItemClickListener listener;
    /**
     * Backing list, read on every bind and changed in place by removeFile; a null list shows as an
     * empty adapter.
     */
    public List<File> files;
    /**
     * Inflated for every row, so the layout must contain each view id that FileViewHolder looks
     * up.
     */
    public int layoutRes;

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes) {
        super();
        this.context = context;
        this.files = files;
        this.layoutRes = layoutRes;
        int size = DisplayUtils.dpToPx(context, 150);
        // Thumbnail resize options are created but not kept
        new ResizeOptions(size, size);
    }

    /**
     * Returns null only when the list itself is null; an out-of-range id still throws from
     * List.get.
     */
    public File getFile(int id) {
        return files != null ? files.get(id) : null;
    }

    public void removeFile(File file) {
        if (files != null && file != null) {
            // indexOf matches by File.equals, so only the first equal entry is removed.
            int pos = files.indexOf(file);
            if (pos >= 0) {
                files.remove(pos);
                notifyItemRemoved(pos);
                // Rows after the removed one shift down, and their menu click handlers captured
                // their old positions at bind time, so the rest of the range is rebound to refresh
                // those positions.
                notifyItemRangeChanged(pos, files.size());
            }
        }
    }

    // Return file count
    @Override
    public int getItemCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }

    /**
     * The click handler reads this field when clicked, not when bound, so a listener set after
     * rows are bound still receives clicks.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, final int position) {
        final FileViewHolder viewHolder = (FileViewHolder)holder;

        try {
            // The handler captures the bind-time position, which stays correct only because
            // removeFile rebinds the shifted rows.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            });

            // Get file
            File file = getFile(position);

            // Get theme
            if (context.themeManager.isDarkTheme()) { // Dark
                // Colors are set on every bind because a recycled holder keeps whatever colors it
                // was last given.
                viewHolder.titleView.setTextColor(context.getResources()
                        .getColor(R.color.theme_dark_title));
                viewHolder.modifiedView.setTextColor(context.getResources()
                        .getColor(R.color.theme_dark_footer));
                viewHolder.sizeView.setTextColor(context.getResources()
                        .getColor(R.color.theme_dark_footer));
            } else { // Light
                viewHolder.titleView.setTextColor(context.getResources()
                        .getColor(R.color.theme_light_title));
                viewHolder.modifiedView.setTextColor(context.getResources()
                        .getColor(R.color.theme_light_footer));
                viewHolder.sizeView.setTextColor(context.getResources()
                        .getColor(R.color.theme_light_footer));
            }

            // Name
            String title = "";
            if (file != null) {
                title = file.getName();
            }
            viewHolder.titleView.setText(title);

            // Modified
            String date = DateFormatter.format(context, new Date(file.lastModified()), null);
            viewHolder.modifiedView.setText(date);

            // Size
            DecimalFormat df = new DecimalFormat("#.#");
            String size;
            // Thresholds are strict and values use at most one decimal, so 1,572,864 bytes gives
            // "1.5" with the megabyte suffix, 2048 gives "2" with the kilobyte suffix, and exactly
            // 1024 stays in bytes.
            if (file.length() > 1024*1024) {
                size = String.format("%s", df.format(file.length() / (1024.0 * 1024.0)))
                        + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > 1024) {
                size = String.format("%s", df.format(file.length() / (1024.0)))
                        + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                size = String.format("%s", df.format(file.length()))
                        + " " + context.getResources().getString(R.string.bytes);
            }
            viewHolder.sizeView.setText(size);

            // Icon
            viewHolder.iconView.clearColorFilter();
            // The color filter is cleared first because a recycled holder may still carry the
            // generic-icon tint, which would otherwise color an audio icon or an image preview.
            String mimeType = MimeUtils.getMimeType(file.getPath());
            if (mimeType != null) {
                // Matching is by substring on the MIME type, so any type containing "audio" takes
                // this branch before the image and video check.
                if (mimeType.contains("audio")) {
                    // Audio
                    viewHolder.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // Image & Video
                    ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file));
                    // Progressive rendering and local thumbnail previews are turned off, so the
                    // view shows only the final decoded image of the file itself.
                    imageRequestBuilder.setProgressiveRenderingEnabled(false);
                    imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                    ImageRequest request = imageRequestBuilder.build();
                    AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    // Passing the view's current controller lets Fresco reuse it for the recycled
                    // holder instead of building a new one.
                    builder.setOldController(viewHolder.iconView.getController());
                    builder.setImageRequest(request);
                    builder.setAutoPlayAnimations(false);
                    // The overridden callbacks add no behaviour beyond the base listener's.
                    builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }
                    });
                    viewHolder.iconView.setController(builder.build());
                } else {
                    // File
                    viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // The generic drawable is tinted here, which is why the filter is cleared at
                    // the start of each icon update.
                    viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                // File
                viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception e) {
            // The remaining steps are skipped, so a row can keep values from its previous binding.
            ErrorLogger.log(e);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        FileViewHolder viewHolder = new FileViewHolder(view);
        return viewHolder;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuButton;

        public FileViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            modifiedView = v.findViewById(R.id.modified);
            sizeView = v.findViewById(R.id.size);
            iconView = v.findViewById(R.id.icon);
            menuButton = v.findViewById(R.id.context);
        }
    }

    /**
     * Receives the adapter position and the clicked menu view for a row.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }
}
