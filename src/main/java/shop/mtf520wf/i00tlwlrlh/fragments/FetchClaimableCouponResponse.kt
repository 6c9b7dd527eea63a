/*
 * Suspends while asking ApiService for claimable coupons, returning the response as is.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

internal suspend fun fetchClaimableCouponResponse(): ApiResponse {
    return ApiService.claimableCoupon()
}
