// Stand-ins for androidx.activity (only Google's Maven serves it).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}

/**
 * Contracts here call Activity methods; androidx contracts create an Intent instead.
 */
open class ActivityResultContract<I, O>(val launch: Activity.(I, Int) -> Unit, val parse: (Int, Intent?) -> O)

object ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>(Activity::startActivityForResult, ::ActivityResult)

    class RequestPermission :
        ActivityResultContract<String, Boolean>({ permission, code -> requestPermissions(arrayOf(permission), code) }, { result, _ -> result == 0 })
}
