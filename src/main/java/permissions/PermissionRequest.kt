/*
 * ask() posts its decision to the main looper, so handlers set by onDismiss and onRefuse after
 * ask() in the same chain are already in place when it runs. Each request() registers a fresh
 * launcher under a key from a shared counter and unregisters it when the result arrives. Retry
 * tokens call request() again.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import grants.PermissionToken
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks for runtime permissions. ask() runs onGranted at once when every permission is already
 * granted. Otherwise, once the chain of calls has set its handlers, it shows the rationale handler
 * (onDismiss) when the system advises one, else asks; a refusal goes to onRefuse.
 */
class PermissionRequest(
    private val activity: Activity,
    private val permissions: Array<String>,
    private val onGranted: () -> Unit
) {
    private var rationaleHandler: ((PermissionToken) -> Unit)? = null
    private var refusalHandler: ((PermissionToken) -> Unit)? = null

    fun ask(): PermissionRequest {
        if (missing().isEmpty()) {
            onGranted()
            return this
        }
        // Posting defers the check until the calling chain has returned, so a handler set after
        // ask() is still seen.
        Handler(Looper.getMainLooper()).post {
            val handler = rationaleHandler
            if (handler != null && missing().any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                handler(PermissionToken { request() })
            } else request()
        }
        return this
    }

    fun onDismiss(handler: (PermissionToken) -> Unit): PermissionRequest {
        rationaleHandler = handler
        return this
    }

    fun onRefuse(handler: (PermissionToken) -> Unit): PermissionRequest {
        refusalHandler = handler
        return this
    }

    private fun missing(): List<String> = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    private fun request() {
        // The cast throws ClassCastException if the activity is not a ComponentActivity.
        val registry = (activity as ComponentActivity).activityResultRegistry
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register(
            "permissions.request." + requestCount.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // An empty result map also passes all, so the fresh missing() check is what confirms
            // the grant.
            if (result.values.all { it } && missing().isEmpty()) onGranted()
            else refusalHandler?.invoke(PermissionToken { request() })
        }
        // Only the permissions still missing are asked for.
        launcher.launch(missing().toTypedArray())
    }

    companion object {
        /**
         * Shared by every instance, so keys stay distinct across requests.
         */
        private val requestCount = AtomicInteger()
    }
}

fun Activity.askWith(permissions: Array<String>, onGranted: () -> Unit): PermissionRequest =
    PermissionRequest(this, permissions, onGranted)
