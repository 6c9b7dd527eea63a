/*
 * Sends a buy_button_click event with platform android and page package, putting the plan's id,
 * name and amount under extra. The response is ignored, and exceptions reach the caller.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiService

/** 行为统计：点击购买按钮时的套餐和应付金额 */
internal suspend fun recordBuyButtonRequest(plan: BuyFragment.Plan, payAmount: Double) {
    ApiService.behaviorEvent(
        mapOf(
            "event_key" to "buy_button_click",
            "platform" to "android",
            "page" to "package",
            "extra" to mapOf("plan_id" to plan.id, "plan_name" to plan.name, "pay_amount" to payAmount),
        )
    )
}
