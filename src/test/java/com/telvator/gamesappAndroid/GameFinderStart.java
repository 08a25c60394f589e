/*
 * Launches GameFinderMainActivity once with native graphics, waits until the current pager page
 * has something to show, then prints the tab bar and that page's rows to standard output and draws
 * the window into a PNG. When the uri system property is non-empty, it becomes the data of the
 * launch intent. page finds the current page's view by its pager tag. rows uses findList to get
 * the first visible list, builds each row from the adapter and passes it to collectTexts, which
 * gathers the row's visible text. The wait loops call rows only to count, and the final call
 * prints.
 */
package com.telvator.gamesappAndroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start: runs GameFinderMainActivity in Robolectric against the stand-in server, prints what
 * the screen shows and writes a screenshot to target/. Not named like a test; README runs it with
 * -Dtest=GameFinderStart, and -Duri=... gives the launch intent its data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFinderStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // The leaders' chip animations repeat forever: frames only run when the clock is moved.
        ShadowChoreographer.setPaused(true);
        // An explicit component intent, so adding data below still launches the main activity and
        // not whatever handles the link.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameFinderMainActivity.class);
        String uri = System.getProperty("uri");
        // A missing or empty property leaves the intent without data, which is a plain launch.
        if (uri != null && uri.length() > 0) {
            intent.setData(Uri.parse(uri));
        }
        GameFinderMainActivity activity = Robolectric.buildActivity(GameFinderMainActivity.class, intent).setup().get();

        ActionBar actionBar = activity.getSupportActionBar();
        // Up to 150 rounds, each advancing the looper clock 100 ms and sleeping 100 ms of real
        // time so the network threads can answer (about 15 s at most). The loop stops as soon as
        // rows counts anything, and the offline view counts as one.
        for (int i = 0; i < 150 && rows(page(activity), false) == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // Then a fixed 20 more rounds (about 2 s) so that images and later rows land before
        // anything is printed.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            String text = String.valueOf(actionBar.getTabAt(i).getText());
            // The selected tab is bracketed, e.g. "Tabs:  [NEW]  TOP 10  ALL GAMES  LEADERS" when
            // index 0 is selected.
            tabs.append(i == actionBar.getSelectedNavigationIndex() ? "  [" + text + "]" : "  " + text);
        }
        System.out.println(tabs);
        // Called only to print; the count it returns is not needed here.
        rows(page(activity), true);

        View root = activity.getWindow().getDecorView().getRootView();
        File shot = new File("target/gamefinder-screen.png");
        try {
            // A root view with zero width or height makes createBitmap throw
            // IllegalArgumentException, which the catch below reports in place of a screenshot.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(shot);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        } catch (RuntimeException e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static View page(GameFinderMainActivity activity) {
        // The pager's tag for the current item; this is null until that page's fragment exists,
        // and the fragment's view may be null as well.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + activity.mViewPager.getCurrentItem());
        return fragment == null ? null : fragment.getView();
    }

    /** Prints (or only counts) the rows of the page's list: each row's texts, or the offline text. */
    private static int rows(View page, boolean print) {
        // A page that does not exist yet counts as zero rows, so the wait loop keeps going.
        if (page == null) {
            return 0;
        }
        View offline = page.findViewById(R.id.offline);
        // A visible offline view counts as one row, so the wait ends and the printout shows the
        // error text in place of rows.
        if (offline != null && offline.getVisibility() == View.VISIBLE) {
            if (print) {
                System.out.println("Offline: " + ((TextView) page.findViewById(R.id.icon_error_text)).getText());
            }
            return 1;
        }
        AdapterView<?> list = findList(page);
        int count = 0;
        // Each row is built afresh with getView(i, null, list), so rows off the screen are counted
        // too; rows with no visible, non-empty text are skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            if (texts.length() > 0) {
                count++;
                if (print) {
                    System.out.println("  " + texts);
                }
            }
        }
        return count;
    }

    private static AdapterView<?> findList(View view) {
        // Depth-first search: the first visible AdapterView wins, and a hidden one is only
        // searched through as an ordinary ViewGroup.
        if (view instanceof AdapterView && view.getVisibility() == View.VISIBLE) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            // The texts are joined with " | ", so "A" followed by "B" gives "A | B"; a matching
            // TextView ends the descent, since it is not a ViewGroup.
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
