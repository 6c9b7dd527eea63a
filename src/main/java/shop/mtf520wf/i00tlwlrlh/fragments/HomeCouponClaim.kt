/*
 * Sends a coupon claim on the IO dispatcher. On code 200 it records the claim key, refreshes the
 * user and closes the coupon dialog, and in every case clears the claiming flags.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.claimHomeCouponInternal(targetId: Int, campaignId: Int, claimKey: String) {
    try {
        val response = withContext(Dispatchers.IO) {
            claimCouponResponse(
                HashMap<String, Any>().apply {
                // A positive targetId wins; a targetId of 0 or below sends campaign_id instead.
                if (targetId > 0) put("target_id", targetId) else put("campaign_id", campaignId)
                }
            )
        }
        if (response.code == 200) {
            if (claimKey.isNotBlank()) {
                claimedClaimableCouponKeys.add(claimKey)
                skippedClaimableCouponKeys.remove(claimKey)
            }
            refreshUserInfo()
            activeCouponDialog?.dismiss()
            activeCouponDialog = null
            showBottomToast("领取成功")
        } else {
            showBottomToast(response.msg ?: "领取失败")
        }
    } finally {
        // The finally block runs even when the request throws, so the claiming flags never stay
        // set.
        claimingCoupon = false
        claimingRewardNoticeCoupon = false
        // Frees the dialog slot only when no coupon dialog is still visible, as after a successful
        // claim dismisses it.
        if (activeCouponDialog?.isShowing != true) {
            onHomeDialogSlotAvailable()
        }
    }
}
