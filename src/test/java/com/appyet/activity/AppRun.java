package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import app.feed.articles.FeedArticleListFragment;
import mel.mitsapp.png.news.feeds.ky.R;
import standin.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app as Android would and runs its main looper while its background work goes on. */
public class AppRun {

    public static ActivityController<MainActivity> controller;
    /** Set when the first sync has told the lists it is done. */
    public static volatile boolean synced;

    /**
     * Brings up the host as a device on a working network has it: the stand-in server, and an active
     * network with the VALIDATED capability (Robolectric's lacks it until told), which the download
     * manager's network requirement waits for. A sandbox of another test class in this JVM (it marks
     * the JVM with a system property) may hold the port already, which serves as well; another run's
     * server is waited for.
     */
    public static void startHost() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StandInServer.start();
                System.setProperty("standin.up", "true");
                break;
            } catch (java.net.BindException e) {
                if (System.getProperty("standin.up") != null) break;
                if (i == 90) throw e;
                Thread.sleep(1000);
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Brings up the host, then starts MainActivity. */
    public static MainActivity start(Intent intent) throws Exception {
        startHost();
        synced = false;
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                synced = true;
            }
        }, new IntentFilter(app.refreshAction));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper (its clock 10 ms a step) until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Waits until the shown article list has synced and shows rows, and returns it. */
    public static FeedArticleListFragment loadedList(MainActivity a) throws InterruptedException {
        waitFor("the list to load", () -> content(a) instanceof FeedArticleListFragment
                && synced && idle((FeedArticleListFragment) content(a))
                && ((FeedArticleListFragment) content(a)).adapter.getItemCount() > 1);
        return (FeedArticleListFragment) content(a);
    }

    /** No task of the list is running and its adapter is attached, unless the list is empty. */
    public static boolean idle(FeedArticleListFragment f) {
        return f.adapter != null && f.reloadTask == null && f.updateTask == null && f.pendingRefreshes == 0
                && (f.recyclerView.getAdapter() == f.adapter || f.adapter.getItemCount() == 1);
    }
}
