/*
 * Base broadcast receiver that reads the int extra count, defaulting to 0, and passes it to
 * subclasses.
 */
package jp.garnedex.twitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NewMetionAndDMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int newMentionCount = intent.getIntExtra("count", 0);
        // Broadcasts with no count or zero never reach the subclass.
        if(newMentionCount >= 1) {
            onReceive(newMentionCount);
        }
    }

    protected abstract void onReceive(int newMentionCount);
}
