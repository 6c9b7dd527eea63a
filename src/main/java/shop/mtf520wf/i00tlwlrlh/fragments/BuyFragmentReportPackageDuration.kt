/*
 * Sends a package_page_duration event with the seconds under extra.duration_seconds. This function
 * catches nothing, so failures reach the caller.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiService

/** 行为统计：套餐页停留时长（秒），失败不打断 UI */
internal suspend fun reportPackageDurationRequest(seconds: Long) {
    ApiService.behaviorEvent(
        mapOf(
            "event_key" to "package_page_duration",
            "platform" to "android",
            "page" to "package",
            "extra" to mapOf("duration_seconds" to seconds),
        )
    )
}
