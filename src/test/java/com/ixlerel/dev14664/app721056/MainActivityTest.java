/*
 * Opens the one launcher activity, checks that its list names every screen in a fixed order, and
 * clicks each row to see which activity it starts. It then builds the first player screen by
 * itself to check that its action bar offers Up.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherListsEveryScreenAndEachRowOpensItsScreenWithUpBack() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity must exist in the package.
        assertEquals(1, launchers.size());
        MainActivity home = host.open(Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(MainActivity.class), launch).get();
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        // The expected screens in row order; each name is both a class in the package and the
        // prefix of its title string.
        String[] screens = {"Audioplayer_1588591193_644527b99f", "Audioplayer_1588591526_ee248106a9",
                "Audioplayer_1588591762_607c07be9a", "Audioplayer_1588592009_51b65eb967",
                "Audioplayer_1588592248_3bcc780114", "Audioplayer_1588592434_75af604290", "Website_1588615746_57c601a9ab"};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each row's text is the string resource named "<screen>_activity_title".
            assertEquals(host.app.getString(host.app.getResources().getIdentifier(screens[i] + "_activity_title", "string",
                    host.app.getPackageName())), list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity consumes the recorded start, so each pass of the loop sees
            // only the activity that its own click started.
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertEquals(host.app.getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
        // The first player, the launcher screen before, now shows Up to the home screen.
        ActionBar bar = Robolectric.buildActivity(Audioplayer_1588591193_644527b99f.class).setup().get().getSupportActionBar();
        // The DISPLAY_HOME_AS_UP flag must be set among the display options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
