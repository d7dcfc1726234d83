// Stand-in for androidx.core (only Google's Maven serves it).
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun startForegroundService(context: Context, intent: Intent) = context.startForegroundService(intent)
}
