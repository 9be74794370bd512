/*
 * Runs all PlayerScreenTest tests on Audioplayer_1588591193_644527b99f, whose simple name picks
 * its resources and assets.
 */
package com.ixlerel.dev14664.app721056;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player1588591193Test extends PlayerScreenTest<Audioplayer_1588591193_644527b99f> {
    @Override
    protected Class<Audioplayer_1588591193_644527b99f> screenClass() {
        return Audioplayer_1588591193_644527b99f.class;
    }
}
