/*
 * Suspends while passing the claim parameter map unchanged to ApiService.claimCoupon, returning
 * its response.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

internal suspend fun claimCouponResponse(params: HashMap<String, Any>): ApiResponse {
    return ApiService.claimCoupon(params)
}
