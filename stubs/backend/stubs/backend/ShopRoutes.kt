// Stand-in for the app's backend (the real one cannot be had), for runs and tests: coupons, plans,
// payment, orders (always left unpaid: no billing happens here), balance, withdrawal, sign-in, apps.
package stubs.backend

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Registers the coupon, plan, order, balance, withdrawal, sign-in and app-list endpoints. Handlers
 * read params through Call, change State under Backend's lock and answer through ok, fail or page,
 * and money inputs pass through round2 before any check. sub_pay and sub_balance_recharge only
 * append an order and return a /pay/ link that Backend.payPage renders, while close_order is the
 * one status change. Coupons come from claimed campaigns, each at most once per user, or from
 * redeem codes, each at most once overall.
 */
internal fun Routes.shopRoutes() {
    get("claimable_coupon") {
        ok(mapOf("list" to state.campaigns.filter { it.campaignId !in user.claimedCampaigns }.map { campaignJson(it) }))
    }
    post("claim_coupon") {
        val target = int("target_id") ?: 0
        // A positive target_id selects by targetId; otherwise campaign_id is used, and if that is
        // missing too nothing matches and the reply is 404.
        val campaign = state.campaigns.firstOrNull { if (target > 0) it.targetId == target else it.campaignId == int("campaign_id") }
            ?: return@post fail(404, "优惠券不存在")
        // The Set add doubles as the duplicate check: it returns false for a campaign this user
        // already claimed.
        if (!user.claimedCampaigns.add(campaign.campaignId)) return@post fail(400, "已领取过该优惠券")
        ok(couponJson(state.addCoupon(user, campaign.kind)), "领取成功")
    }
    get("coupon_list") {
        val status = int("status") ?: 1
        page(state.coupons.filter { it.userId == user.id && it.status() == status }.sortedByDescending { it.id }, 20) { couponJson(it) }
    }
    post("code_coupon") {
        val input = str("code")
        if (input.isEmpty()) return@post fail(400, "请输入兑换码")
        // Matched ignoring case, then the stored spelling is kept, so usedRedeemCodes holds one
        // entry per code whatever case users type; that set is shared, so once anyone redeems a
        // code it fails for everyone.
        val code = state.redeemCodes.keys.firstOrNull { it.equals(input, ignoreCase = true) } ?: return@post fail(404, "兑换码无效")
        if (!state.usedRedeemCodes.add(code)) return@post fail(400, "兑换码已被使用")
        ok(couponJson(state.addCoupon(user, state.redeemCodes.getValue(code))), "兑换成功")
    }

    get("recharge_list") {
        ok(mapOf("vip_list" to state.plans.filter { it.level == 1 }.map(::planJson), "svip_list" to state.plans.filter { it.level == 2 }.map(::planJson)))
    }
    get("payment_list") { ok(state.payments.map { mapOf("id" to it.id, "name" to it.name) }) }
    post("sub_pay") { subPay() }
    post("sub_balance_recharge") {
        // A missing or unreadable price becomes 0 and fails the first check; 9.999 rounds to 10.0
        // before the minimum is compared.
        val price = num("price")?.let(::round2) ?: 0.0
        if (price <= 0) return@post fail(400, "请输入充值金额")
        if (price < state.balanceMin) return@post fail(400, "最低充值金额${state.balanceMin}元")
        val payment = state.payments.firstOrNull { it.id == int("payment_id") } ?: return@post fail(400, "请选择支付方式")
        newOrder(Order(orderId(), user.id, 2, 0, 0, "余额充值", payment.code, 0, price, 0, 0.0, price))
    }
    get("order_list") {
        val type = int("order_type") ?: 1
        page(state.orders.filter { it.userId == user.id && it.orderType == type }.sortedByDescending { it.createdAt }, 10) { orderJson(it) }
    }
    get("order_detail") {
        val order = findOrder() ?: return@get fail(404, "订单不存在")
        ok(orderJson(order) + mapOf(
            "device_num" to order.deviceNum, "original_price" to order.originalPrice,
            "coupon_amount" to order.couponAmount,
        ))
    }
    post("close_order") {
        val order = findOrder() ?: return@post fail(404, "订单不存在")
        // Only status 1 can be closed; status 4 then shows as closed on the pay page.
        if (order.status != 1) return@post fail(400, "该订单无法取消")
        order.status = 4
        ok(msg = "已取消该订单")
    }

    get("balance_recharge") {
        ok(mapOf("balance" to user.balance, "balance_min" to state.balanceMin, "balance_tip" to state.balanceTips))
    }
    get("balance_list") {
        page(state.balanceRecords.filter { it.userId == user.id }.asReversed(), 20) {
            mapOf("name" to it.name, "type" to it.type, "content" to it.content, "change_type" to it.changeType,
                "price" to it.price, "created_at" to it.createdAt)
        }
    }
    get("withdraw_config") {
        ok(mapOf("balance" to user.balance, "min_amount" to state.withdrawMin, "fee_rate" to state.withdrawFeeRate,
            "rate" to state.withdrawRate, "address" to user.withdrawAddress))
    }
    post("sub_withdraw") {
        val amount = num("amount")?.let(::round2) ?: 0.0
        val address = str("address")
        // Checks run in this order on the rounded amount, so an empty address is reported before a
        // too-small amount, and nothing changes until all of them pass.
        when {
            amount <= 0 -> fail(400, "请输入提现金额")
            address.isEmpty() -> fail(400, "请输入提现地址")
            amount < state.withdrawMin -> fail(400, "最低提现金额${money(state.withdrawMin)}元")
            amount > user.balance -> fail(400, "余额不足")
            else -> {
                // The address is saved for the next withdraw_config, and the balance is charged
                // right away with the negated amount.
                user.withdrawAddress = address
                state.addBalance(user, -amount, "提现", 4, "提现地址：$address")
                ok(msg = "提现申请已提交")
            }
        }
    }

    get("sign_list") {
        val signedDay = currentSignedDay(user)
        // The next reward day is signedDay % size + 1: with 7 rewards, a streak of 3 gives day 4
        // and a full 7 wraps to day 1. coerceAtLeast keeps an empty list from dividing by zero,
        // and no match sends 0.
        val next = state.signRewards.firstOrNull { it.day == signedDay % state.signRewards.size.coerceAtLeast(1) + 1 }
        ok(mapOf(
            "list" to state.signRewards.map { mapOf("id" to it.id, "day" to it.day, "type" to it.type, "value" to it.value) },
            "today_sign" to (user.lastSignDate == state.today()), "signed_day" to signedDay, "reward_value" to (next?.value ?: 0),
        ))
    }
    post("sign_in") { signIn() }
    get("app_list") {
        ok(mapOf("list" to state.apps.map { mapOf("name" to it.name, "icon" to it.icon, "content" to it.content, "link" to it.link) }))
    }
}

private fun campaignJson(c: Campaign) = kindJson(c.kind) + mapOf("id" to c.campaignId, "campaign_id" to c.campaignId, "target_id" to c.targetId)

private fun kindJson(k: CouponKind) = mapOf(
    "name" to k.name, "title" to k.name, "amount" to k.value, "value" to k.value, "use_type" to k.useType,
    "rule_value" to k.ruleValue, "rule_content" to k.ruleContent, "plan_ids" to k.planIds,
)

/** The id goes under "" too: BuyFragment, CouponActivity and CouponSelectActivity read it there. */
private fun couponJson(c: Coupon) = kindJson(c.kind) + mapOf(
    "" to c.id, "id" to c.id, "status" to c.status(), "expired_at" to c.expiredAt, "used_at" to c.usedAt, "created_at" to c.createdAt,
)

/** The id goes under "" too: BuyFragment and CouponActivity read plan ids there. */
private fun planJson(p: Plan) = mapOf(
    "" to p.id, "id" to p.id, "name" to p.name, "days" to p.days, "price" to p.price, "original_price" to p.originalPrice,
    "deduct_price" to round2(p.originalPrice - p.price), "recommend" to if (p.recommend) 1 else 0,
    "introduce" to p.introduce, "content" to p.content, "device_num" to p.deviceNum, "plan_device_num" to p.deviceNum,
    "max_device_num" to p.deviceNum + p.maxExtraDeviceNum, "device_price" to p.devicePrice,
)

private fun Call.orderJson(o: Order) = mapOf(
    "order_id" to o.orderId, "order_type" to o.orderType, "status" to o.status, "actual_payment" to o.amount,
    "used_balance" to 0.0, "created_at" to o.createdAt, "vip_level" to o.vipLevel, "recharge_name" to o.rechargeName,
    "pay_type" to o.payType,
)

/**
 * The order must belong to the caller; another user's order_id answers 404.
 */
private fun Call.findOrder() = state.orders.firstOrNull { it.orderId == str("order_id") && it.userId == user.id }

private fun Call.payUrl(o: Order) = "${state.payDomain.trimEnd('/')}/pay/${o.orderId}"

/**
 * Fourteen digits of local time are followed by a fresh nextId, so two orders in the same second
 * still differ.
 */
private fun Call.orderId() = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + state.nextId()

private fun Call.newOrder(order: Order): Reply {
    state.orders += order
    return ok(mapOf("pay_url" to payUrl(order)), "下单成功")
}

/**
 * Prices a plan as the buy tab does: plan price plus extra devices, less the coupon (use_type 1
 * yuan off, 2 value/10 discount). A paid VIP buying SVIP pays the daily price difference of the
 * cheapest plans for the paid days left (less SVIP trial days), and only a yuan-off coupon applies.
 */
private fun Call.subPay(): Reply {
    val plan = state.plans.firstOrNull { it.id == int("plan_id") } ?: return fail(404, "套餐不存在")
    val payment = state.payments.firstOrNull { it.id == int("payment_id") } ?: return fail(400, "请选择支付方式")
    val devices = int("device_num") ?: plan.deviceNum
    // With deviceNum 1 and maxExtraDeviceNum 2, counts 1 to 3 are accepted; an absent device_num
    // means the plan's own count.
    if (devices < plan.deviceNum || devices > plan.deviceNum + plan.maxExtraDeviceNum) return fail(400, "设备数量不正确")
    // With price 30, devicePrice 5 and 3 devices, base is 30 + 2 × 5 = 40.
    val base = plan.price + (devices - plan.deviceNum) * plan.devicePrice
    val upgrade = plan.level == 2 && user.paidVipLevel == 1
    val total = if (upgrade) round2(upgradeDiff(user) + round2(plan.price) + round2((devices - plan.deviceNum) * plan.devicePrice)) else base
    val couponId = int("coupon_id") ?: 0
    val coupon = if (couponId > 0) {
        state.coupons.firstOrNull {
            // ruleValue is compared with base, not with the upgrade total; empty planIds means the
            // coupon fits any plan.
            it.id == couponId && it.userId == user.id && it.status() == 1 && (it.kind.planIds.isEmpty() || plan.id in it.kind.planIds) &&
                base >= it.kind.ruleValue && (!upgrade || it.kind.useType == 1)
        } ?: return fail(400, "优惠券不可用")
    } else null
    // A use_type 2 coupon of value 8 on a total of 40 takes (10 − 8) × 40 / 10 = 8 off, leaving
    // 32; coerceIn caps any discount at the total, so the amount never drops below 0.
    val discount = coupon?.let { c ->
        (if (c.kind.useType == 2) (10.0 - c.kind.value) * total / 10.0 else c.kind.value).coerceIn(0.0, total)
    } ?: 0.0
    val amount = round2((total - discount).coerceAtLeast(0.0))
    return newOrder(Order(orderId(), user.id, 1, plan.id, plan.level, plan.name, payment.code, devices, round2(total),
        coupon?.id ?: 0, round2(discount), amount))
}

/**
 * Each daily price is the cheapest positive-price plan's price over its days, rounded. SVIP 60/30
 * = 2.0 against VIP 30/30 = 1.0 charges 1.0 per day for the paid days left minus any SVIP trial
 * days, floored at 0.
 */
private fun Call.upgradeDiff(u: User): Double {
    fun daily(level: Int) = state.plans.filter { it.level == level && it.days > 0 && it.price > 0 }
        .minByOrNull { it.price }?.let { round2(it.price / it.days) } ?: 0.0
    fun daysLeft(expiredAt: Long): Int {
        val ms = expiredAt * 1000 - System.currentTimeMillis()
        return if (expiredAt <= 0 || ms <= 0) 0 else (ms / (DAY * 1000)).toInt() + 1
    }
    val trialDays = if (u.trialVipLevel == 2) daysLeft(u.trialExpiredAt) else 0
    val days = (daysLeft(u.paidExpiredAt) - trialDays).coerceAtLeast(0)
    return round2((daily(2) - daily(1)).coerceAtLeast(0.0) * days)
}

/** The streak as shown today: 0 once a day was missed or after a finished week not signed today. */
private fun Call.currentSignedDay(u: User): Int {
    val last = u.lastSignDate ?: return 0
    return when {
        // With 7 rewards, a streak of 3 signed yesterday still shows 3, a full 7 signed yesterday
        // shows 0, and any older date shows 0.
        last == state.today() -> u.signedDay
        last == state.today().minusDays(1) && u.signedDay < state.signRewards.size -> u.signedDay
        else -> 0
    }
}

/** Signs today once: advances the streak and grants that day's reward (VIP minutes or yuan). */
private fun Call.signIn(): Reply {
    if (user.lastSignDate == state.today()) return fail(400, "今日已签到")
    val day = currentSignedDay(user) + 1
    // A day with no reward, as with an empty reward list, fails before any user field is changed.
    val reward = state.signRewards.firstOrNull { it.day == day } ?: return fail(400, "签到活动未开启")
    user.signedDay = day
    user.lastSignDate = state.today()
    if (reward.type == 2) {
        state.addBalance(user, reward.value.toDouble(), "签到红包", 3, "第${day}天签到")
    } else {
        // An expired trial drops to level 1 here, while a running trial keeps its level, such as
        // an SVIP 2.
        if (user.trialExpiredAt <= now()) user.trialVipLevel = 1
        // Extends from the later of the current expiry and now by value × 60: a 30-minute reward
        // adds 1800 to trialExpiredAt.
        user.trialExpiredAt = maxOf(user.trialExpiredAt, now()) + reward.value * 60L
    }
    return ok(msg = "签到成功")
}
