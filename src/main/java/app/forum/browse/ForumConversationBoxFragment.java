/*
 * Shows a module's conversations in a paged list, with a spacer header under the action bar and a
 * loading footer while more pages remain. Each ConversationLoadTask fetches page + 1 in the
 * background. On success it advances page, appends the rows to the shared adapter, and drops the
 * footer once a page returns fewer than pageSize items. Reaching the end of the list starts the
 * next task only after the previous one has finished. Refresh, or a result from the
 * new-conversation screen, clears the adapter and restarts from page 0 through pageFromStart.
 * Tapping a row stores the conversation in shared forum state and reports it to the host activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.api.ApiResponse;
import app.core.common.BackgroundTask;
import app.core.helper.MenuIconHelper;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationList;
import app.core.data.entity.ForumSite;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Lists a module's conversations page by page, loading the next page when the list is scrolled
 * to its end.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnConversationSelectedListener} interface.
 */
public class ForumConversationBoxFragment extends Fragment {
	public OnConversationSelectedListener mListener;
	/**
	 * Index of the last page loaded successfully; -1 means none yet, so the next request asks for
	 * page 0.
	 */
	public int page = -1;
	/**
	 * A page that returns fewer rows than this ends paging.
	 */
	public int pageSize = 20;
	/**
	 * While true, the footer stays attached and scrolling to the end may start another load.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	public ConversationAdapter adapter;
	public ListView listView;
	public TextView emptyView;
	public View footerView;
	public ApplicationContext applicationContext;
	public long moduleId;
	public ForumSite module;
	/**
	 * Null until the first load is started in onActivityCreated; afterwards its status decides
	 * whether a new load may begin.
	 */
	public ConversationLoadTask loadTask;

	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		// Reads the theme's actionBarSize from the activity's styled attributes, then recycles the
		// TypedArray.
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		// Returns -1 when the attribute is not defined.
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public final void fadeOutProgressBar() {
		try {
			if (getView() == null)
				return;
			final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			// A view animation does not change the bar's visibility, so the listener sets it to
			// GONE when the fade ends.
			fadeOut.setAnimationListener(new FadeOutAnimationListener(progress));
			progress.startAnimation(fadeOut);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public final void selectItem(int position) {
		// Positions are offset by one because the list has a header view at position 0. The
		// loading footer after the last row holds no conversation.
		if (position > adapter.getCount())
			return;
		// For example, with 20 rows, positions 1 to 20 map to items 0 to 19, and position 21 (the
		// footer) is rejected by the check above.
		final Conversation conversation = adapter.getItem(position - 1);
		applicationContext.forumState.selectedConversation = conversation;

		mListener.onConversationSelected(moduleId, conversation.id);
	}

	public final void showProgressBar() {
		try {
			// No view check is made here; if the view is gone, the resulting exception is only
			// logged.
			final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View view = this.getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The argument key here is "ARG_MODULE_ID", which is also the key this fragment puts
			// on the intents it starts.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			module = this.applicationContext.forumManager.getForumSite(moduleId);

			// set up views
			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			// set empty view color
			if (applicationContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Add a transparent header
			View header = new View(getActivity());
			// The header is the action bar's height plus 2 dp, so the first row starts below the
			// action bar; for example, 168 px plus 2 dp at 3 px per dp gives 174 px.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DisplayUtils.dpToPx(applicationContext, 2.0F));
			header.setLayoutParams(layoutParams);
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			// The header and the footer below are added before any setAdapter call in this method,
			// as older ListView versions require.
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					selectItem(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore) {
						// totalItemCount includes the header and footer; with a header, 20 rows
						// and a footer it is 22, so first 14 plus 8 visible triggers a load.
						if (visibleItemCount > 0 && totalItemCount > 0
								&& firstVisibleItem + visibleItemCount == totalItemCount) {
							// A load starts only when the previous task has finished, so two pages
							// are never fetched at once; a null task means the first load has not
							// started.
							if (!loading && loadTask != null
									&& loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// When the view is recreated and a task already ran, the existing adapter is
			// reattached instead of fetching again; a task still running attaches it in
			// onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {

					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// A finished task with no adapter means every load failed, so the list is
						// cleared and the empty view shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches the one used to start the new-conversation screen; only
		// RESULT_FIRST_USER triggers the reload.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			// Refresh list after creating a new conversation
			if (adapter != null) {
				// onPostExecute appends to an existing adapter, so old rows must be cleared first
				// or page 0 would follow them.
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			pageFromStart();

		}
	}

	/**
	 * Resetting page to -1 makes the next task fetch page 0 again; after the last page, paging
	 * resumes and the loading footer comes back.
	 */
	public void pageFromStart() {
		page = -1;
		if (!hasMore) {
			hasMore = true;
			// The footer was removed when the last page arrived, so it is added again when paging
			// resumes.
			listView.addFooterView(footerView);
		}
		loadTask = new ConversationLoadTask();
		loadTask.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; if it does not, a ClassCastException
			// is thrown again with a message naming the activity.
			mListener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Set here because onActivityCreated, the adapter and the tasks all read
		// applicationContext after this point.
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refresh = menu.findItem(R.id.menu_refresh);
			MenuItem newconversation = menu.findItem(R.id.menu_new_conversation);

			// A white contrast color means the action bar background is dark, so the icons are
			// tinted white; otherwise they are tinted grey600.
			if (ColorUtils.getContrastColor(applicationContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refresh.setIcon(R.drawable.refresh);
				MenuIconHelper.tint(applicationContext, refresh, R.color.white);
				newconversation.setIcon(R.drawable.pencil_outline);
				MenuIconHelper.tint(applicationContext, newconversation, R.color.white);
			} else {
				refresh.setIcon(R.drawable.refresh);
				MenuIconHelper.tint(applicationContext, refresh, R.color.grey600);
				newconversation.setIcon(R.drawable.pencil_outline);
				MenuIconHelper.tint(applicationContext, newconversation, R.color.grey600);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.forum_conversation_box, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Refresh is ignored while a load is still running.
				if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
	
					pageFromStart();
				}
				break;
			case R.id.menu_new_conversation:
				// A user who is not signed in is sent to the sign-in screen, started from the
				// application context with no result awaited.
				if (!module.isLoggedIn()) {
					Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					applicationContext.startActivity(intent);
				} else {
					// start edit conversation activity to create a new conversation
					Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					// Started through the activity with request code 8, which onActivityResult
					// checks before reloading.
					getActivity().startActivityForResult(intent, 8);
				}
				break;
		}

		// The super result is returned even for the two items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		// Refresh is re-enabled each time the menu is prepared.
		refresh.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs after onActivityCreated, so moduleId is already set for the title lookup below.
		this.setMenuVisibility(true);
		// The title of the box's navigation entry
		ForumBrowseFragment.updateTitle(getActivity(),
				getString(R.string.main_conversations, applicationContext.moduleManager.getModule(moduleId).getName()));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Binds each conversation to a card whose layout (dark or light) is chosen when the adapter is
	 * built; the resource passed to super is not used for the rows.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public List<Conversation> items;
		public int contentLayout;
		public LayoutInflater inflater;
		public ApplicationContext appContext;

		public ConversationAdapter(Context context, int resource, List<Conversation> conversationList, int contentLayout) {
			super(context, resource, conversationList);
			appContext = (ApplicationContext) context.getApplicationContext();
			// ArrayAdapter keeps the list passed to it as its backing store, so addAll grows this
			// same list and items.get stays in step with getCount.
			this.items = conversationList;
			this.contentLayout = contentLayout;
			// The inflater comes from the application context rather than an activity.
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				// Recycled rows reuse the ViewHolder stored in their tag, which saves repeated
				// findViewById calls.
				if (view == null) {
					view = inflater.inflate(this.contentLayout, null, false);
					viewHolder = new ViewHolder();
					viewHolder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
					viewHolder.timeView = (TextView) view.findViewById(R.id.conversationtime);
					viewHolder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
					viewHolder.contentView = (TextView) view.findViewById(R.id.shortcontent);
					viewHolder.iconView = (SimpleDraweeView) view.findViewById(R.id.usericon);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}

				final Conversation conversation = items.get(position);

				// Get author name / icon url
				String name = null;
				String displayName = null;
				String iconUrl = null;
				// Participants are keyed by author id, and each value is a map with "icon_url" and
				// a "username" stored as bytes.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.authorId)) {
						HashMap<String, Object> participant = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
						if (participant.containsKey("icon_url")) {
							iconUrl = (String) participant.get("icon_url");
						}
						if (participant.containsKey("username")) {
							// The bytes are decoded with the platform's default charset.
							byte[] nameBytes = (byte[]) participant.get("username");
							name = new String(nameBytes);
						}
					}

					// Get Author Image
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);
						AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
						builder.setAutoPlayAnimations(true);
						builder.setOldController(viewHolder.iconView.getController());
						AbstractDraweeController controller = builder.build();
						viewHolder.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme())
							viewHolder.iconView.setImageResource(R.drawable.default_avatar_dark);
						else
							viewHolder.iconView.setImageResource(R.drawable.default_avatar_light);
					}
				} else {
					// Without participants the image controller is cleared, so a recycled row does
					// not keep a previous author's icon.
					viewHolder.iconView.setController(null);
				}

				// Set Author Name
				if (name != null) {
					displayName = name;
				} else {
					// When no username is found, the raw author id is shown instead.
					displayName = conversation.authorId;
				}
				viewHolder.authorView.setText(displayName);

				// Set Time
				// Show date time of conversation
				if (conversation.date != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					Date now = new Date();
					// A conversation from today shows only its time; an older one shows its date,
					// both in the device's default time zone.
					if (DateFormatter.isSameDay(conversation.date, now)) {
						String f = DateFormatter.formatTime(appContext, conversation.date, TimeZone.getDefault());
						viewHolder.timeView.setText(f);
					} else {
						String f = DateFormatter.formatDate(appContext, conversation.date, TimeZone.getDefault());
						viewHolder.timeView.setText(f);
					}
				} else {
					// The time view stays visible but blank, which overwrites any text left from a
					// recycled row.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				// Set colors
				if (appContext.themeManager.isDarkTheme()) {
					// Colors are applied on every bind, so recycled rows always follow the current
					// theme.
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Set Title
				if (conversation.title != null && conversation.title.length() > 0) {
					// An empty or missing title hides the title view entirely.
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(conversation.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// On any binding error the exception is logged and the view is returned partly
				// filled.
				ErrorLogger.log(e);
			}
			return view;
		}
	}

	/**
	 * Used with the fast fade-out so the progress bar is actually hidden once the fade ends.
	 */
	public class FadeOutAnimationListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity.
	 */
	public interface OnConversationSelectedListener {
		/**
		 * threadId receives the selected conversation's id.
		 */
		public void onConversationSelected(Long moduleId, String threadId);
	}

	/**
	 * Fetches one page on a background thread and applies it on completion. page is read before
	 * the request and changed only after a success, so failed loads can be retried with the same
	 * page number.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResponse.Result<ConversationList>> {

		@Override
		public void onPreExecute() {
			// Hides the empty view so it does not show together with the progress bar during the
			// load.
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ApiResponse.Result<ConversationList> doInBackground(Void... params) {
			try {
				// For example, page -1 requests page 0; after that succeeds page is 0, and the
				// next request is page 1.
				int next = page + 1;
				return applicationContext.forumManager.getConversations(moduleId, next, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A thrown error becomes a null result, which onPostExecute treats as a failure.
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResponse.Result<ConversationList> result) {
			// The fragment may have been detached while the request ran; then no view is updated.
			if (!isAdded())
				return;

			if (result != null && result.success && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				// page advances only here, on success.
				page++;
				// The first successful page's list becomes the adapter's backing list.
				if (adapter == null) {
					if (applicationContext.themeManager.isDarkTheme())
						adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					else
						adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Covers a list view that has no adapter yet, such as one recreated while this
					// task was running.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}
				// For example, 13 rows with pageSize 20 end paging; exactly 20 rows lead to one
				// more request, which may return none.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					// Removing the footer also stops the end-of-list check from being met again
					// through it.
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// On the first page, the list is scrolled to the first row after the spacer
				// header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgressBar();
			} else {
				// On failure page and hasMore stay unchanged, and loading is not reset. Rows already
				// shown stay; only a list with none gives way to the empty view.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// The server's message is shown when it has text; otherwise the generic error
				// string is used.
				String message = getString(R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Caches a row's child views in its tag so that recycled rows skip the lookups.
	 */
	public class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView iconView;
	}
}
