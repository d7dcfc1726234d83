// Stand-in for androidx.appcompat (only Google's Maven serves it).
package androidx.appcompat.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.*

open class AppCompatActivity : Activity() {
    private val callbacks = mutableListOf<(Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        // Request codes count up from 100 in registration order; androidx's registry generates its
        // own codes.
        val requestCode = 100 + callbacks.size
        callbacks += { result, data -> callback(contract.parse(result, data)) }
        return ActivityResultLauncher { contract.launch(this, it, requestCode) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbacks.getOrNull(requestCode - 100)?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        onActivityResult(requestCode, grantResults.firstOrNull() ?: -1, null)
}
