// Stand-in for androidx.core's ContextCompat (Google's Maven only); minSdk 29 has the call itself.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
