/*
 * Writes a service start outcome from a broadcast into the caller's shared reference.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Ref

class RunningStateReceiver(
    private val result: Ref.ObjectRef<Boolean?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // 11: service started, 12: start failed
        when (intent?.getIntExtra("key", 0)) {
            11 -> result.element = true
            12 -> result.element = false
        }
    }
}
