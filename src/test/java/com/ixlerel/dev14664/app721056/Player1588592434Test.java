/*
 * Runs the shared player-screen tests against Audioplayer_1588592434_75af604290; its simple name
 * selects titles and asset folder.
 */
package com.ixlerel.dev14664.app721056;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player1588592434Test extends PlayerScreenTest<Audioplayer_1588592434_75af604290> {
    @Override
    protected Class<Audioplayer_1588592434_75af604290> screenClass() {
        return Audioplayer_1588592434_75af604290.class;
    }
}
