package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start, not a test (its name keeps it out of `mvn -B test`): `mvn -B -q test -Dtest=Start`.
 * TestApp starts the stand-in server and points the app at it; the launcher activity is found through the
 * package manager as a launcher finds it, each screen it opens is created and resumed in turn, and the
 * visible texts of the screen on top are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Not a test: it runs the app from its launcher and prints what the top screen shows.
     */
    @Test
    public void start() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name);
        // Android lists the launcher entries in the manifest's order (Robolectric by name) and opens the first
        List<String> declared = new ArrayList<>();
        for (ActivityInfo info : packages.getPackageInfo(name, PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        // A launcher opens the entry declared first, so entries are ranked by their index in the
        // manifest's activity list. A name missing from that list gets -1 and would rank first. An
        // empty query makes min throw.
        ResolveInfo launcher = Collections.min(packages.queryIntentActivities(intent, 0),
                Comparator.comparingInt(info -> declared.indexOf(info.activityInfo.name)));
        // Naming the class makes getComponent() non-null for the first round of the loop. NEW_TASK
        // matches how a launcher starts an app.
        intent.setClassName(name, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = null;
        // Each screen is created and resumed. If it starts another, that one replaces it. The loop
        // stops at the first screen that starts nothing, so screen is the one on top and never
        // null here.
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false for a view hidden itself or through any ancestor, so a hidden group's
        // children are skipped as well.
        if (!view.isShown()) {
            return;
        }
        // Empty texts, such as blank input fields, are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
