/*
 * Receives broadcasts but does nothing with them, since onReceive has an empty body.
 */
package com.mivorio.dev137436.app246770;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
