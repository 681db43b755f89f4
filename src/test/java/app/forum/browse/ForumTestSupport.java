package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ForumServer;
import standin.StandInServer;

/** What the forum tests share: the stand-in server, a host activity and waiting for the list. */
public class ForumTestSupport {

	public static long moduleId;

	public static void startServer() throws Exception {
		for (int i = 0; ; i++) {
			try {
				StandInServer.start();
				break;
			} catch (java.net.BindException e) {
				if (i == 60) throw e;
				Thread.sleep(1000);
			}
		}
		ForumServer.reset();
		for (Module module : ((ApplicationContext) RuntimeEnvironment.getApplication()).database.getModules()) {
			if ("Forum".equals(module.getType())) moduleId = module.getModuleId();
		}
	}

	/** MainActivity with a toolbar and a frame holding the fragment. */
	public static MainActivity host(Fragment fragment, Bundle args) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		Toolbar toolbar = new Toolbar(activity);
		layout.addView(toolbar);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(View.generateViewId());
		layout.addView(frame, new LinearLayout.LayoutParams(-1, -1));
		activity.setContentView(layout);
		activity.setSupportActionBar(toolbar);
		activity.contentId = frame.getId();
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
		return activity;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** The text of the given view id in each row the list's adapter holds (headers left out). */
	public static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		android.widget.ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == null) continue;
			texts.add(((android.widget.TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}
}
