/*
 * Sends the sign-in call and returns its ApiResponse unchanged; exceptions propagate to the
 * caller.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

internal suspend fun ShareFragment.submitSignResponse(): ApiResponse {
    return ApiService.signIn()
}
