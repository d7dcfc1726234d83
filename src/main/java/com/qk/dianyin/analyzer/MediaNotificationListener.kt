/*
 * Forwards the title and text of each posted notification that carries a media session as a
 * METADATA_UPDATE broadcast to this package, and ignores all other notifications.
 */
package com.qk.dianyin.analyzer

import android.app.Notification.*
import android.content.Intent
import android.service.notification.*

// A media player's notification has a media session.
class MediaNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(posted: StatusBarNotification) {
        val extras = posted.notification.extras
        if (extras.containsKey(EXTRA_MEDIA_SESSION)) {
            // A missing title or text is sent as a null extra.
            sendBroadcast(Intent("com.qk.dianyin.analyzer.METADATA_UPDATE").setPackage(packageName)
                .putExtra("title", extras.getCharSequence(EXTRA_TITLE)?.toString())
                .putExtra("artist", extras.getCharSequence(EXTRA_TEXT)?.toString()))
        }
    }
}
