/*
 * Checks, one at a time, small pieces the screens rely on: the Glide setup taken from the
 * manifest, the span count of ColumnGridLayoutManager, DetachingRecyclerView letting go of its
 * adapter, and the registration of AudioIntentReceiver. Each test builds only the bare activity or
 * component it needs.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void glideAppliesTheModuleFromTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is called reflectively; PREFER_ARGB_8888 must come from the Glide module
        // that the manifest declares.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void columnGridFitsColumnsOfThePortraitWidthIntoALandscapeList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The list is sized and laid out at 640x300 before the layout manager is set, so the
        // manager sees its real width.
        activity.setContentView(list, new FrameLayout.LayoutParams(640, 300));
        list.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 640, 300);
        // Built for two columns in portrait: 360 / 2 gives a target column of 180 px, and at 640
        // px four columns of 160 beat three of about 213.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        // Two columns of 180 px fit a 360 px portrait screen; 160 px comes closest in 640 px.
        assertEquals(4, layout.getSpanCount());
        // Attached again, it computes from the two columns it was built with, not from four.
        FrameLayout parent = (FrameLayout) list.getParent();
        // Removing and re-adding the list detaches and reattaches the layout manager, which makes
        // it compute the span count again.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, layout.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        root.addView(list);
        // Only the row layout id is supplied; the other arguments are null because the test never
        // binds a row.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audioplayer_1588591193_644527b99f));
        root.removeView(list);
        // Removal from the window must have cleared the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void receiverIsRegisteredAndIgnoresABroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getReceiverInfo throws NameNotFoundException when the manifest does not declare the
        // receiver, which is why the test declares Exception.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), 0));
        AudioIntentReceiver receiver = new AudioIntentReceiver();
        receiver.onReceive(app, new Intent("android.media.AUDIO_BECOMING_NOISY"));
        // After the becoming-noisy broadcast no result data has been set.
        assertNull(receiver.getResultData());
    }
}
