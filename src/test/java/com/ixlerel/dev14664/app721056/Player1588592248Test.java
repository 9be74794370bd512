/*
 * Runs every PlayerScreenTest test on Audioplayer_1588592248_3bcc780114, whose simple name
 * prefixes its resources and assets.
 */
package com.ixlerel.dev14664.app721056;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player1588592248Test extends PlayerScreenTest<Audioplayer_1588592248_3bcc780114> {
    @Override
    protected Class<Audioplayer_1588592248_3bcc780114> screenClass() {
        return Audioplayer_1588592248_3bcc780114.class;
    }
}
