/*
 * Resolves which screen to open from system properties, opens it through AppHost with a launcher
 * intent, optionally taps a row and lets it play, then prints what the screen shows. print looks
 * up each known view id and skips any the screen lacks, so one dump serves the home list, the
 * player screens and the web page screen.
 */
package com.ixlerel.dev14664.app721056;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as its host does: opens the manifest's launcher screen (the home screen), or the
 * screen named by -Dscreen=..., runs the services it starts, and prints what it shows. With -Dplay=N
 * on a player screen it also taps row N and lets the track play for a second. Run through the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String screen = System.getProperty("screen", "");
        // Limited to the app's own package; the same intent is handed to the opened screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        if (screen.isEmpty()) {
            List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(intent, 0);
            // Takes the first match; MainActivityTest requires that there be exactly one.
            screen = launchers.get(0).activityInfo.name;
        } else if (!screen.contains(".")) {
            // A bare class name gets the package name and a dot in front, so -Dscreen=MainActivity
            // names the class in this package; a name that already has a dot is used as given.
            screen = host.app.getPackageName() + "." + screen;
        }
        // asSubclass throws ClassCastException when the named class is not an activity.
        Activity activity = host.open(Class.forName(screen).asSubclass(Activity.class), intent).get();
        String row = System.getProperty("play", "");
        if (!row.isEmpty()) {
            ((PlaylistAdapter.OnRowClickListener) activity).onRowClicked(Integer.parseInt(row));
            host.pump();
            // One second of playback, enough for the time and title views to show progress.
            host.play(1000);
        }
        print(activity);
    }

    static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows are printed only when the list's adapter is a PlaylistAdapter.
        if (list != null && list.getAdapter() instanceof PlaylistAdapter) {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                System.out.println("Row " + i + ": " + item.title + " - " + item.description);
            }
        }
        android.widget.ListView screens = (android.widget.ListView) activity.findViewById(R.id.screen_list);
        if (screens != null) {
            for (int i = 0; i < screens.getCount(); i++) {
                System.out.println("Row " + i + ": " + screens.getItemAtPosition(i));
            }
        }
        android.webkit.WebView page = (android.webkit.WebView) activity.findViewById(R.id.webView1);
        if (page != null) {
            System.out.println("Page: " + page.getUrl());
        }
        // Each view is labelled with its resource entry name, and views the screen lacks are
        // skipped.
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = (TextView) activity.findViewById(id);
            if (view != null) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
        }
    }
}
