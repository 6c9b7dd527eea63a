/*
 * A thin suspend wrapper that returns the rechargeList response unchanged and picks no dispatcher
 * itself.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/** 套餐列表（vip_list / svip_list），由购买页在 IO 线程调用 */
internal suspend fun loadRechargeResponse(): ApiResponse {
    return ApiService.rechargeList()
}
