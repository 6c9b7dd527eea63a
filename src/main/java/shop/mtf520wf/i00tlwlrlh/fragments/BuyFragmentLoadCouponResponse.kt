/*
 * Requests only page 1 of the coupon list, filtered to BuyFragment.STATUS_UNUSED, so coupons on
 * later pages are never matched here.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/** 未使用优惠券的第一页，购买页用来自动匹配优惠券 */
internal suspend fun loadCouponResponse(): ApiResponse {
    return ApiService.couponList(mapOf("pageNo" to 1, "status" to BuyFragment.STATUS_UNUSED))
}
