// Stand-in for androidx.appcompat's AppCompatActivity, which only Google's Maven serves: an Activity
// whose result launchers start activities or ask for permissions and route the answers back by
// request code (from 100, as MainActivity asks with code 1 itself).
package androidx.appcompat.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class AppCompatActivity : Activity() {
    private val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit
    ): ActivityResultLauncher<I> {
        val code = 100 + callbacks.size
        callbacks[code] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input -> contract.launch(this, input, code) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbacks[requestCode]?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        callbacks[requestCode]?.invoke(grantResults.firstOrNull() ?: -1, null)
    }
}
