/*
 * Finds the app's launcher activities through the package manager and builds each one with its
 * launch intent. It waits for the list to show rows and hold more than two items, then prints the
 * title, each row's visible texts and the controls' texts. texts walks a view tree depth first,
 * skips any view that isn't VISIBLE together with its subtree, and brackets TextView text and
 * parenthesises content descriptions. The test passes only if exactly two screens were shown.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each screen from its launcher intent, as Android does, and prints what it shows. This is
 * also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void bothLauncherScreensOpenWithTheirTracks() throws Exception {
        host.serveData();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> shown = new ArrayList<>();
        // Only MAIN/LAUNCHER activities of this package are returned; the final assertion expects
        // two.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // setup runs the activity through create, start, postCreate and resume and makes it
            // visible, as a launch from the home screen would.
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            host.waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() > 2);
            StringBuilder text = new StringBuilder("== " + screen.getTitle() + " ==\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                text.append("  ").append(texts(list.getChildAt(i))).append('\n');
            }
            text.append("  controls: ").append(texts(screen.findViewById(R.id.music_controls)));
            System.out.println(text);
            shown.add(text.toString());
        }
        assertEquals(2, shown.size());
    }

    /** The visible texts and button names of a view tree. */
    static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, buttons included as subclasses, gives only its bracketed text, e.g. "[No
        // track]", and never its content description.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        // Any other view gives "(description)" if it has one, followed by its visible children's
        // texts in child order.
        String text = view.getContentDescription() != null ? "(" + view.getContentDescription() + ")" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
