/*
 * Feeds a home list that mixes four row kinds: a header, group titles, a search box and content
 * items, chosen per position from each entry's type string. getItemViewType and onCreateViewHolder
 * share the view type numbers 0, 2, 3 and 1, and onBindViewHolder casts the holder by the same
 * type check. Item rows get a title, an optional subtitle, a badge over the thumbnail, a selected
 * background and a thumbnail loaded from the first usable of the entry's image URLs. The search
 * row sends the submitted or cleared query to the ExploreData listener. updateItems dispatches a
 * DiffUtil result and then swaps the list contents in place.
 */
package app.feed.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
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
import app.core.util.DisplayUtils;
import app.feed.ui.ExploreData;

import java.util.ArrayList;
import java.util.List;

import widget.badge.view.Badge;
import widget.badge.view.BadgeView;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ApplicationContext context;
	public ExploreData searchListener;
	public List<ExploreData.Entry> items;
	/**
	 * Used only for content item rows; header, group and search rows use fixed layouts.
	 */
	public int layoutResId;
	/**
	 * A square of 150 dp converted to pixels, applied as the decode size for every thumbnail
	 * request.
	 */
	public ResizeOptions imageSize;
	/**
	 * Title size in dip for item rows, set on each bind.
	 */
	public int textSize;
	/**
	 * Selects which header layout is inflated for view type 0.
	 */
	public boolean hasTabBar;
	public boolean darkTheme;

	public HomeListAdapter(ApplicationContext context, ExploreData searchListener, List<ExploreData.Entry> items, int layoutResId, boolean hasTabBar, boolean darkTheme) {
		super();
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
		this.darkTheme = darkTheme;
		this.searchListener = searchListener;
		this.hasTabBar = hasTabBar;
		int size = DisplayUtils.dpToPx(context, 150);
		this.imageSize = new ResizeOptions(size, size);

		// Normal text size
		textSize = 13;

		// Larger fonts for tablets
		if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
			// On tablets 13 * 1.2 = 15.6, which the int cast truncates to 15.
			textSize = (int) (textSize * 1.2f);
		}
	}

	/**
	 * Unlike getItemCount, this does not guard against a null list.
	 */
	public ExploreData.Entry getItem(int id) {
		return items.get(id);
	}

	/**
	 * Looks the entry up by equals and does nothing when it is absent or either argument is null.
	 */
	public void refreshItem(ExploreData.Entry item) {
		if (items != null && item != null) {
			int pos = items.indexOf(item);
			if (pos >= 0) {
				// The entry is passed as a payload, but only the two-argument bind is overridden,
				// so the row is fully rebound.
				notifyItemChanged(pos, item);
			}
		}
	}

	// Return item count
	@Override
	public int getItemCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// A null or unrecognised type falls through to 1, a content item; these numbers must match
		// the branches in onCreateViewHolder.
		ExploreData.Entry item = items.get(position);

		// Header
		if (item.type != null && item.type.equals("_HEADER")) {
			return 0;
		}

		// Group
		if (item.type != null && item.type.equals("_GROUP")) {
			return 2;
		}

		// Search
		if (item.type != null && item.type.equals("_SEARCH")) {
			return 3;
		}

		return 1;
	}

	public void updateItems(List<ExploreData.Entry> newItems) {
		// The result is dispatched before the backing list changes, and the list is then refilled
		// in place so the adapter keeps the same list reference.
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items));
		diffResult.dispatchUpdatesTo(this);
		items.clear();
		items.addAll(newItems);
	}

	@Override
	public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, final int position) {
		ExploreData.Entry item = items.get(position);

		// Header
		if (item.type != null && item.type.equals("_HEADER")) {
			// do nothing
		} else if (item.type != null && item.type.equals("_GROUP")) {
			// Group
			GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
			groupViewHolder.titleView.setText(item.title);
			if (darkTheme) {
				groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {
				groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			// Search
			final SearchViewHolder searchViewHolder = (SearchViewHolder)holder;

			// Change direction
			if (context.isRtl()) {
				// The clear icon goes on the side where the text ends, so it sits on the left in
				// right-to-left layouts.
				searchViewHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchViewHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}

			searchViewHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the search IME action is handled; returning false for other actions
					// leaves them to the default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// The query is trimmed before it is passed to the listener.
						searchListener.search(v.getText().toString().trim());

						// Close soft keyboard
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Returning true consumes the action after the keyboard is hidden.
						imm.hideSoftInputFromWindow(searchViewHolder.searchView.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});

			searchViewHolder.searchView.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					// Clearing the box passes null rather than an empty query.
					searchListener.search(null);
				}
			});

			if (darkTheme) {
				searchViewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {
				searchViewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		} else {
			// Item
			final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
			itemViewHolder.titleView.setText(item.title);

			// Set theme
			if (darkTheme) {
				itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				// Sets the subtitle color on every bind so a recycled holder never keeps a stale
				// one.
				itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			}

			// Text size
			itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			// Tablets get a bold title in addition to the larger size.
			if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
				itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// Subtitle shows only when given
			if (TextUtils.isEmpty(item.subtitle)) {
				itemViewHolder.subtitleView.setVisibility(View.GONE);
			} else {
				itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
				itemViewHolder.subtitleView.setText(item.subtitle);
			}

			if (item.badgeText == null) {
				// A null badge text hides the badge; a selected row shows a check mark instead
				// (below), and other rows keep their badge text.
				itemViewHolder.badge.hide(false);
			} else {
				itemViewHolder.badge.setBadgeText(item.badgeText);
			}

			if (item.selected) {
				// Setting the check mark also replaces any badge text set above for this row.
				itemViewHolder.badge.setBadgeText("\u221a");
				itemViewHolder.rootLayout.setBackgroundColor(
						context.getResources().getColor(R.color.home_item_background_selected));
			} else {
				itemViewHolder.rootLayout.setBackgroundColor(
						context.getResources().getColor(R.color.home_item_background));
			}

			// Thumb
			List<ImageRequest> imageRequests = new ArrayList<>();
			if (item.images != null && item.images.size() > 0) {
				// Each URL becomes its own request, and the list order becomes the order in which
				// the controller tries them.
				for (String img : item.images) {
					try {
						ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(img));
						imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
						imageRequestBuilder.setResizeOptions(imageSize);

						ImageRequest request = imageRequestBuilder.build();
						imageRequests.add(request);
					} catch (Exception ex) {
						// A URL whose request cannot be built is logged and skipped, so the
						// remaining images can still load.
						ErrorLogger.log(ex);
					}
				}
			}
			ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
			// With no usable image the thumbnail view drops its controller, so a recycled holder
			// shows the placeholder and not the image it had.
			if (requests.length > 0) {
				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
				// The controller shows the first of these requests that yields an image, trying
				// them in order.
				builder.setFirstAvailableImageRequests(requests, false);
				builder.setAutoPlayAnimations(false);
				// Reusing the recycled view's controller avoids building a new one for each bind.
				builder.setOldController(itemViewHolder.thumbView.getController());
				AbstractDraweeController controller = builder.build();
				itemViewHolder.thumbView.setController(controller);
				itemViewHolder.thumbView.setVisibility(View.VISIBLE);
			} else {
				itemViewHolder.thumbView.setController(null);
			}
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;

		// Header
		if (viewType == 0) {
			int layout;
			// The header row is chosen at creation time, so hasTabBar must be set before the first
			// header holder is created.
			if (hasTabBar) {
				layout = R.layout.home_list_header_footer;
			} else {
				layout = R.layout.home_list_header_footer_notabbar;
			}
			View view = LayoutInflater.from(parent.getContext())
					.inflate(layout, parent, false);
			viewHolder = new HeaderViewHolder(view);
			return viewHolder;
		}

		// Group
		if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.explore_home_list_group, parent, false);
			// The accent color is applied once, when the group row view is inflated, not on each
			// bind.
			view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getAccentColor());
			viewHolder = new GroupViewHolder(view);
			return viewHolder;
		}

		// Search
		if (viewType == 3) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.explore_home_list_search, parent, false);
			viewHolder = new SearchViewHolder(view);
			return viewHolder;
		}

		// Item
		View view = LayoutInflater.from(parent.getContext())
				.inflate(layoutResId, parent, false);
		viewHolder = new ItemViewHolder(view);
		// Set badge
		Badge badge = ((ItemViewHolder)viewHolder).badge;
		// These theme colors replace the resource colors that ItemViewHolder gave the badge when
		// it was built.
		badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
		badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
		return viewHolder;
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchView;

		public SearchViewHolder(View v) {
			super(v);
			// The search layout must contain this id, since the bind code calls methods on
			// searchView without a null check.
			searchView = v.findViewById(R.id.search_edittext);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;

		public GroupViewHolder(View v) {
			super(v);
			titleView = v.findViewById(R.id.group_title);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout rootLayout;
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public Badge badge;

		public ItemViewHolder(View v) {
			super(v);
			rootLayout = v.findViewById(R.id.home_item_root);
			cardView = v.findViewById(R.id.card_view);
			titleView = v.findViewById(R.id.home_item_title);
			subtitleView = v.findViewById(R.id.home_item_subtitle);
			thumbView = v.findViewById(R.id.home_item_thumb);
			thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

			// Set badge
			BadgeView badgeView = new BadgeView(v.getContext());
			// Padding, text size and gravity offset use the badge view's dp-based setters, since
			// each call passes true.
			badgeView.setBadgePadding(0, true);
			badgeView.setBadgeTextSize(17, true);
			badgeView.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
			badgeView.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
			badgeView.setShowShadow(false);
			badgeView.setGravityOffset(0, 0, true);
			// The badge is attached over the thumbnail wrapper, so it appears at the thumbnail's
			// corner.
			badgeView.bindTarget(thumbWrap);
			badge = badgeView;
		}
	}
}
