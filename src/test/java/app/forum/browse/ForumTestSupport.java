package app.forum.browse;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.AppRun;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.ui.ExploreData;
import standin.ForumServer;

/** What the forum tests share: the stand-in forum's data, the started app showing a forum screen, the rows shown. */
public class ForumTestSupport {

	public static long moduleId;

	/** Starts the stand-in server (waiting while another run holds the port), resets its forum data and finds the Forum module. */
	public static void startServer() throws Exception {
		AppRun.startHost();
		ForumServer.reset();
		for (Module module : ((ApplicationContext) RuntimeEnvironment.getApplication()).database.getModules()) {
			if ("Forum".equals(module.getType())) moduleId = module.getModuleId();
		}
	}

	/** Starts the app and waits for its first module to show. */
	public static MainActivity start() throws Exception {
		MainActivity activity = AppRun.start(null);
		waitFor(() -> AppRun.content(activity) != null);
		return activity;
	}

	/** Opens the app's navigation entry of this type. */
	public static MainActivity open(MainActivity activity, String entryType) {
		for (ExploreData.Entry entry : activity.exploreData.entries) {
			if (entryType.equals(entry.type)) activity.openEntry(entry);
		}
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	public static Fragment shown(MainActivity activity) {
		return AppRun.content(activity);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		AppRun.waitFor("the forum screen", condition);
	}

	/** The text of the given view id in each row the list's adapter holds (headers and footers left out). */
	public static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
			}
		}
		return texts;
	}
}
