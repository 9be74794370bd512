/*
 * Broadcast receiver whose onReceive accepts any intent and does nothing with it.
 */
package com.ixlerel.dev14664.app721056;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
