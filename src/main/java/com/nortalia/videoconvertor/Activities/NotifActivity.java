/*
 * Cancels a notification from its Dismiss action. getDismissIntent builds a PendingIntent that
 * carries the notification id to this activity, and onCreate reads that id back, cancels the
 * notification and finishes at once.
 */
package com.nortalia.videoconvertor.Activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// opened by a notification's Dismiss action: cancels that notification and closes
public class NotifActivity extends Activity {
    /**
     * Extra key shared by getDismissIntent and onCreate.
     */
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An intent without the extra cancels id -1.
        manager.cancel(getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, -1));
        finish();
    }

    public static PendingIntent getDismissIntent(int notificationId, Context context) {
        Intent intent = new Intent(context, NotifActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // Using the notification id as request code gives each notification its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces an older one with that id, so the carried extra is current.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
