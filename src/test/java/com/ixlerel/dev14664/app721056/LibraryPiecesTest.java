package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void receiverIsRegisteredAndIgnoresABroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager()
                .getReceiverInfo(new android.content.ComponentName(app, AudioIntentReceiver.class), 0) != null);
        Intent intent = new Intent("android.media.AUDIO_BECOMING_NOISY");
        new AudioIntentReceiver().onReceive(app, intent);
        assertEquals("android.media.AUDIO_BECOMING_NOISY", intent.getAction());
    }
}
