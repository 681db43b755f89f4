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

import app.core.common.BackgroundTask;
import app.core.model.forum.Topic;
import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;

import mel.mitsapp.png.news.feeds.ky.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lists one forum's topics (title, author, date) as the forum server returns them.
 */
public class ForumTopicFragment extends Fragment {
	public long moduleId;
	public String forumId;
	public ApplicationContext appContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		Bundle args = getArguments();
		moduleId = args.getLong("ARG_MODULE_ID");
		forumId = args.getString("ARG_FORUM_ID");
		new TopicLoadTask(view, () -> appContext.forumManager.getTopics(moduleId, forumId)).execute();
	}

	/**
	 * Fetches topics off the main thread, then shows them in the list of a forum_topic layout, or
	 * its empty view and an error toast when the fetch failed.
	 */
	public static class TopicLoadTask extends BackgroundTask<Void, Void, List<Topic>> {
		public View view;
		public Callable<List<Topic>> source;

		public TopicLoadTask(View view, Callable<List<Topic>> source) {
			this.view = view;
			this.source = source;
		}

		@Override
		public List<Topic> doInBackground(Void... params) {
			try {
				return source.call();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(List<Topic> topics) {
			view.findViewById(R.id.progress).setVisibility(View.GONE);
			if (topics == null) {
				Toast.makeText(view.getContext(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
				topics = new ArrayList<>();
			}
			((ListView) view.findViewById(R.id.list)).setAdapter(new TopicAdapter(view.getContext(), topics));
			view.findViewById(R.id.empty).setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	public static class TopicAdapter extends ArrayAdapter<Topic> {

		public TopicAdapter(Context context, List<Topic> topics) {
			super(context, R.layout.forum_topic_item, topics);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.forum_topic_item, parent, false);
			}
			Topic topic = getItem(position);
			((TextView) view.findViewById(R.id.title)).setText(topic.title);
			((TextView) view.findViewById(R.id.author)).setText(topic.authorName);
			((TextView) view.findViewById(R.id.date)).setText(topic.date != null ? DateFormatter.format(getContext(), topic.date, null) : "");
			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list shows its own forum's name, not the name of the list it was opened from.
		ForumBrowseFragment.updateTitle(getActivity(), appContext.forumManager.getForum(moduleId, forumId).name);
	}
}
