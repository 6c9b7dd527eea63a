/*
 * Passes logType to guideRecord and ignores the response.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiService

/** 行为统计：购买页引导完成的 guide/record 上报 */
internal suspend fun reportGuideRecordRequest(logType: Int) {
    ApiService.guideRecord(logType)
}
