/*
 * Shows the app's root list of screens: onCreate turns the title resources into plain list rows
 * and onItemClick starts the activity at the same position. The overrides tell the base activity
 * that this screen has no parent, is not a detail view, shows a toolbar and reports itself to
 * analytics as "Main" under the app name.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen, the parent that the other screens name in activity_000_classes: a list
 * of the app's screens by their titles; tapping a row opens that screen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to TITLES: row i opens SCREENS[i], so both arrays must gain or lose an entry at the
     * same position.
     */
    private static final Class<?>[] SCREENS = {
            Audioplayer_1588591193_644527b99f.class,
            Audioplayer_1588591526_ee248106a9.class,
            Audioplayer_1588591762_607c07be9a.class,
            Audioplayer_1588592009_51b65eb967.class,
            Audioplayer_1588592248_3bcc780114.class,
            Audioplayer_1588592434_75af604290.class,
            Website_1588615746_57c601a9ab.class
    };

    private static final int[] TITLES = {
            R.string.Audioplayer_1588591193_644527b99f_activity_title,
            R.string.Audioplayer_1588591526_ee248106a9_activity_title,
            R.string.Audioplayer_1588591762_607c07be9a_activity_title,
            R.string.Audioplayer_1588592009_51b65eb967_activity_title,
            R.string.Audioplayer_1588592248_3bcc780114_activity_title,
            R.string.Audioplayer_1588592434_75af604290_activity_title,
            R.string.Website_1588615746_57c601a9ab_activity_title
    };

    /**
     * No reachable parent and an empty parent list make this the top of the screen hierarchy.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly, which holds only while the adapter rows come from
        // TITLES in the same order and length.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
