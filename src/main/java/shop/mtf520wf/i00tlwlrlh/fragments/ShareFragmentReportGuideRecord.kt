/*
 * Reports a guide log type; runCatching swallows any failure and discards the result.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiService

/** 行为统计：guide/record 上报（失败不打断 UI） */
internal suspend fun ShareFragment.reportGuideRecord(logType: Int) {
    runCatching { ApiService.guideRecord(logType) }
}
