/*
 * Sets a shared flag when a broadcast reports that the service stopped.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Ref

class StopBroadcastReceiver(
    private val done: Ref.BooleanRef,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // 41: service stopped
        if (intent?.getIntExtra("key", 0) == 41) {
            done.element = true
        }
    }
}
