/*
 * Sends a website_slot_click event for the reward page, with slot_index at the top level of the
 * event map and the link under extra.url_snapshot. It is an extension on ShareFragment but uses
 * none of the fragment's members.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.util.Log
import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/**
 * Never throws: any failure is logged and yields null. A null link is sent as an empty
 * url_snapshot string.
 */
internal suspend fun ShareFragment.postWebsiteSlotClick(slotIndex: Int, link: String?): ApiResponse? {
    val response = runCatching {
        ApiService.behaviorEvent(
            mapOf(
                "event_key" to "website_slot_click",
                "platform" to "android",
                "page" to "reward",
                "slot_index" to slotIndex,
                "extra" to mapOf("url_snapshot" to link.orEmpty()),
            )
        )
    }
    // Logged as a warning, using the package name as the tag, with the exception attached.
    response.exceptionOrNull()?.let {
        Log.w("shop.mtf520wf.i00tlwlrlh", "website_slot_click request failed", it)
    }
    return response.getOrNull()
}
