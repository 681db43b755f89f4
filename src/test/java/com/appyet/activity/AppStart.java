package com.appyet.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.feed.articles.FeedArticleListFragment;
import com.appyet.data.FeedItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): starts the stand-in server, launches the app as Android would, lets the
 * first module load and sync, prints what the list shows and saves screenshots of the window in
 * the module's layout and in the grid under target/. Run with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity a = AppRun.start(null);
        FeedArticleListFragment list = AppRun.loadedList(a);
        System.out.println("Module: " + list.module.getName() + " (" + list.module.getLayout() + "), toolbar: "
                + a.getSupportActionBar().getTitle());
        for (FeedItem item : list.adapter.getItems()) {
            System.out.println(item == null ? "  [slot]" : "  " + item.getTitle() + " | " + item.getLink());
        }
        System.out.println("Bottom bar: " + a.unreadTotalView.getText());
        screenshot(a, "app-start.png");
        list.onLayoutSelected("GRID");
        AppRun.waitFor("the grid", () -> AppRun.idle(list));
        screenshot(a, "app-start-grid.png");
    }

    static void screenshot(MainActivity a, String name) throws Exception {
        for (int i = 0; i < 300; i++) { // let the thumbnails load and decode
            AppRun.waitFor("a drawn frame", () -> true);
        }
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
