/*
 * Runs the shared player-screen tests against Audioplayer_1588592009_51b65eb967; its simple name
 * selects titles and asset folder.
 */
package com.ixlerel.dev14664.app721056;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player1588592009Test extends PlayerScreenTest<Audioplayer_1588592009_51b65eb967> {
    @Override
    protected Class<Audioplayer_1588592009_51b65eb967> screenClass() {
        return Audioplayer_1588592009_51b65eb967.class;
    }
}
