/*
 * Sends an event name and content to the user event log API.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.util.Log
import com.belvetec.ang.network.ApiService

internal suspend fun reportUserEventLog(
    activity: NodeListActivity,
    eventName: String,
    eventContent: String,
) {
    // Any failure is caught and logged as a warning under the activity's tag, so the caller
    // carries on.
    runCatching {
        ApiService.userEventLog(
            mapOf(
                "event_name" to eventName,
                "event_content" to eventContent,
            ),
        )
    }.onFailure {
        Log.w(activity.logTag, "reportUserEventLog failed: $eventName $eventContent", it)
    }
}
