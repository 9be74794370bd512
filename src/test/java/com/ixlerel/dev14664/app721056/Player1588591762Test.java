/*
 * Runs every PlayerScreenTest test on Audioplayer_1588591762_607c07be9a, whose simple name
 * prefixes its resources and assets.
 */
package com.ixlerel.dev14664.app721056;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player1588591762Test extends PlayerScreenTest<Audioplayer_1588591762_607c07be9a> {
    @Override
    protected Class<Audioplayer_1588591762_607c07be9a> screenClass() {
        return Audioplayer_1588591762_607c07be9a.class;
    }
}
