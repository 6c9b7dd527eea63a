/*
 * Receiver that sets the shared done flag only when the intent's int extra "key" is 41. A null
 * intent or a missing extra leaves the flag untouched.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Ref

class StopBroadcastReceiver(private val done: Ref.BooleanRef) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val key = intent?.getIntExtra("key", 0)
        if (key == 41) {
            done.element = true
        }
    }
}
