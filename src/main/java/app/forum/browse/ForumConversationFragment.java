package app.forum.browse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import app.core.api.ApiResponse;
import app.core.common.BackgroundTask;
import app.core.model.forum.Message;
import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.List;

/**
 * Shows one conversation's messages (author, date, text), fetched from the forum server.
 */
public class ForumConversationFragment extends Fragment {
	public long moduleId;
	public String conversationId;

	public static ForumConversationFragment newInstance(long moduleId, String conversationId) {
		ForumConversationFragment fragment = new ForumConversationFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putString("ARG_CONVERSATION_ID", conversationId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		conversationId = getArguments().getString("ARG_CONVERSATION_ID");
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		// The subject of the conversation the box chose
		ForumBrowseFragment.updateTitle(getActivity(), appContext.forumState.selectedConversation.title);
		new MessageLoadTask(appContext, view).execute();
	}

	public class MessageLoadTask extends BackgroundTask<Void, Void, ApiResponse.Result<List<Message>>> {
		public ApplicationContext appContext;
		public View view;

		public MessageLoadTask(ApplicationContext appContext, View view) {
			this.appContext = appContext;
			this.view = view;
		}

		@Override
		public ApiResponse.Result<List<Message>> doInBackground(Void... params) {
			try {
				return appContext.forumManager.getConversation(moduleId, conversationId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResponse.Result<List<Message>> result) {
			view.findViewById(R.id.progress).setVisibility(View.GONE);
			if (result != null && result.success) {
				((ListView) view.findViewById(R.id.list)).setAdapter(new MessageAdapter(appContext, result.data));
			} else {
				view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
				String message = result != null && result.message != null && result.message.length() > 0 ? result.message : appContext.getString(R.string.standard_error_message);
				Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public static class MessageAdapter extends ArrayAdapter<Message> {

		public MessageAdapter(Context context, List<Message> messages) {
			super(context, R.layout.forum_message_item, messages);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.forum_message_item, parent, false);
			}
			Message message = getItem(position);
			((TextView) view.findViewById(R.id.author)).setText(message.authorName);
			((TextView) view.findViewById(R.id.date)).setText(DateFormatter.format(getContext(), message.date, null));
			((TextView) view.findViewById(R.id.content)).setText(message.content);
			return view;
		}
	}
}
