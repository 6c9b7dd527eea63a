package shop.mtf520wf.i00tlwlrlh

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shop.mtf520wf.i00tlwlrlh.widget.CouponRewardDialog
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView
import com.tencent.mmkv.MMKV
import stubs.backend.BalanceRecord
import stubs.backend.CouponKind
import stubs.backend.Order
import stubs.backend.now

/** Buy tab, payment, coupons, balance and orders (issue 5), each from where the app opens it. */
class BuyFlowTest : AppTestBase() {
    private lateinit var home: ActivityController<HomeActivity>
    private val user get() = backend.state.userByToken(ApiStorage.token)!!
    private val fiveOff = CouponKind("立减券", 1, 5.0, 10.0)

    /** Starts the app with the guides and the home tab's coupon offer out of the way. */
    private fun start(buyGuide: Boolean = false) {
        skipGuides()
        ApiStorage.isBuyGuideShown = !buyGuide
        backend.state.campaigns.clear()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitForStart()
    }

    private fun tab(tag: String, navId: Int): View {
        home.get().findViewById<View>(navId).performClick()
        return home.get().supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun openBuyTab(): View = tab("buy", R.id.navBuy).also { buy ->
        waitUntil { buy.text(R.id.tvBuyActionLabel).isNotEmpty() }
    }

    /** Clicks [id] in [from] and builds the activity that click started. */
    private inline fun <reified T : Activity> open(from: View, id: Int): T {
        from.findViewById<View>(id).performClick()
        return build(started(T::class.java))
    }

    private inline fun <reified T : Activity> build(intent: Intent): T = Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun started(cls: Class<*>? = null): Intent {
        waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
        return shadowOf(home.get()).nextStartedActivity.also { if (cls != null) assertEquals(cls.name, it.component?.className) }
    }

    private fun meTab() = tab("me", R.id.navMe)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.count() = adapter!!.itemCount
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Pays on PayConfirmActivity with the first method; returns the pay URL it opened. */
    private fun pay(pay: PayConfirmActivity): String {
        waitUntil { pay.findViewById<RadioGroup>(R.id.paymentGroup).childCount == backend.state.payments.size }
        pay.click(R.id.btnPay)
        val opened = started()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        return opened.dataString!!
    }

    @Test
    fun buyPlanWithDevicesAndCouponCreatesUnpaidOrderAndOpensItsPayUrl() {
        start()
        val coupon = backend.state.addCoupon(user, CouponKind("购买立减券", 1, 5.0, 10.0))
        val buy = openBuyTab()
        // SVIP is the level the base config names; the VIP tab has its own plans.
        assertEquals("25", buy.text(R.id.planMonthlyPrice))
        buy.findViewById<View>(R.id.tabVipTouch).performClick()
        assertEquals("15", buy.text(R.id.planMonthlyPrice))
        buy.findViewById<View>(R.id.planQuarterly).performClick()
        buy.findViewById<View>(R.id.btnDevicePlus).performClick()
        waitUntil { buy.text(R.id.tvCouponName) == "购买立减券" }
        // 40 for the plan, 5 for the second device, 5 off with the coupon.
        assertEquals("2", buy.text(R.id.tvDeviceCount))
        assertEquals("40", buy.text(R.id.tvBuyActionPrice))

        val pay = open<PayConfirmActivity>(buy, R.id.btnBuyAction)
        assertEquals("¥40.00", pay.text(R.id.tvPayAmount))
        waitUntil { backend.state.behaviorEvents.any { it.body["extra"]?.asJsonObject?.get("pay_amount")?.asDouble == 40.0 } }
        val url = pay(pay)
        val order = backend.state.orders.single()
        assertEquals("${backend.url}/pay/${order.orderId}", url)
        assertEquals(listOf(1, 2, 2, coupon.id), listOf(order.status, order.planId, order.deviceNum, order.couponId))
        assertEquals(40.0, order.amount, 0.001)
        assertTrue(URL(url).readText().contains("未支付"))
    }

    @Test
    fun paidVipChoosingSvipSeesUpgradeNoticeAndPaysTheComputedCost() {
        start()
        backend.state.grantVip(user, 1, 10)
        meTab()
        waitUntil { ApiStorage.userPaidVipLevel == 1 }
        val buy = openBuyTab()
        waitUntil { buy.text(R.id.tvCouponName) == "暂无可用优惠券" }
        buy.findViewById<View>(R.id.btnBuyAction).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.text(R.id.tvVipSvipDiffPrice).startsWith("VIP 剩余时长升级差价"))
        assertNull(shadowOf(home.get()).peekNextStartedActivity())

        dialog.findViewById<View>(R.id.btnVipSvipNoticeConfirm).performClick()
        val payIntent = started(PayConfirmActivity::class.java)
        // 10 paid days at (25/30 - 15/30 = 0.33) a day, plus the 25 SVIP month.
        assertEquals(28.3, payIntent.getDoubleExtra("plan_price", 0.0), 0.001)
        val pay = build<PayConfirmActivity>(payIntent)
        assertEquals("¥28.30", pay.text(R.id.tvPayAmount))
        pay(pay)
        assertEquals(28.3, backend.state.orders.single().amount, 0.001)
    }

    @Test
    fun couponChosenInSelectPageReturnsToBuyTabAndNoneUsableIsTold() {
        start()
        val three = backend.state.addCoupon(user, CouponKind("三元券", 1, 3.0))
        val five = backend.state.addCoupon(user, fiveOff)
        backend.state.addCoupon(user, CouponKind("满300券", 1, 50.0, 300.0))
        val buy = openBuyTab()
        waitUntil { buy.text(R.id.tvCouponName) == "立减券" } // the best usable one

        val select = open<CouponSelectActivity>(buy, R.id.buyCouponRow)
        val list = select.list(R.id.couponList)
        waitUntil { list.count() == 4 } // two usable, the header, one unusable
        list.row(1).findViewById<View>(R.id.btnUse).performClick()
        assertTrue(select.isFinishing)
        shadowOf(home.get()).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals("三元券", buy.text(R.id.tvCouponName))
        assertEquals("22", buy.text(R.id.tvBuyActionPrice))

        // With only an unusable coupon left, leaving the page tells the tab there is none.
        three.usedAt = now()
        five.usedAt = now()
        val again = open<CouponSelectActivity>(buy, R.id.buyCouponRow)
        waitUntil { again.list(R.id.couponList).count() == 2 }
        again.onBackPressedDispatcher.onBackPressed()
        shadowOf(home.get()).receiveResult(again.intent, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        assertEquals("暂无可用优惠券", buy.text(R.id.tvCouponName))
        assertEquals("25", buy.text(R.id.tvBuyActionPrice))
    }

    @Test
    fun couponsPageTabsPageRedeemsCodesAndUsesACouponOnTheBuyTab() {
        start()
        repeat(23) { backend.state.addCoupon(user, fiveOff) }
        backend.state.addCoupon(user, fiveOff).usedAt = now()
        backend.state.addCoupon(user, fiveOff, validDays = -1)
        val page = open<CouponActivity>(meTab(), R.id.meCouponEntry)
        val list = page.list(R.id.couponList)
        waitUntil { list.count() == 20 }
        list.scrollBy(0, 100_000)
        waitUntil { list.count() == 23 }
        page.click(R.id.tabUsed)
        waitUntil { list.count() == 1 && list.row(0).findViewById<View>(R.id.btnUse).visibility == View.GONE }
        page.click(R.id.tabExpired)
        waitUntil { list.count() == 1 }
        page.click(R.id.tabUnused)
        assertEquals(23, list.count())

        // An empty code is refused on the page; a valid one shows the reward and the new coupon.
        val toasts = ShadowToast.shownToastCount()
        page.click(R.id.btnSubmit)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertTrue(backend.state.usedRedeemCodes.isEmpty())
        page.type(R.id.etCode, "WELCOME10")
        page.click(R.id.btnSubmit)
        waitUntil { ShadowDialog.getLatestDialog() is CouponRewardDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("10", "兑换券", "满20元可用"),
            listOf(R.id.tvCouponRewardAmount, R.id.tvCouponRewardName, R.id.tvCouponRewardRule).map { dialog.text(it) })
        dialog.dismiss()
        waitUntil { list.count() == 20 && list.row(0).text(R.id.tvTitle) == "兑换券" }

        // Using it opens the buy tab on the cheapest plan it fits (SVIP month, 25) with it applied.
        list.row(0).findViewById<View>(R.id.btnUse).performClick()
        assertTrue(page.isFinishing)
        home.newIntent(started(HomeActivity::class.java))
        val buy = home.get().supportFragmentManager.findFragmentByTag("buy")!!
        assertTrue(buy.isVisible)
        waitUntil { buy.requireView().text(R.id.tvCouponName) == "兑换券" }
        assertEquals("15", buy.requireView().text(R.id.tvBuyActionPrice))
    }

    @Test
    fun balanceRecordsPageRechargeGoesToPaymentAndWithdrawSubmits() {
        start()
        repeat(22) { backend.state.addBalance(user, 1.0, "签到红包", 3) }
        val detail = open<BalanceDetailActivity>(meTab(), R.id.meBalanceEntry)
        val list = detail.list(R.id.balanceList)
        waitUntil { list.count() == 20 }
        list.scrollBy(0, 100_000)
        waitUntil { list.count() == 22 }

        val recharge = open<BalanceRechargeActivity>(detail.window.decorView, R.id.btnBalanceRecharge)
        waitUntil { recharge.findViewById<EditText>(R.id.etAmount).hint == "最低充值10元" }
        recharge.type(R.id.etAmount, "5")
        recharge.click(R.id.btnAction)
        assertEquals("最低充值金额10元", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home.get()).peekNextStartedActivity())
        recharge.type(R.id.etAmount, "50")
        val pay = open<PayConfirmActivity>(recharge.window.decorView, R.id.btnAction)
        assertEquals("余额充值", pay.text(R.id.tvPayName))
        val url = pay(pay)
        val order = backend.state.orders.single()
        assertTrue(url.endsWith("/pay/${order.orderId}"))
        assertEquals(listOf(2, 1), listOf(order.orderType, order.status))
        assertEquals(50.0, order.amount, 0.001)

        val withdraw = open<BalanceWithdrawActivity>(detail.window.decorView, R.id.btnBalanceWithdraw)
        waitUntil { withdraw.text(R.id.tvBalanceValue) == "22.00" }
        assertEquals("提现手续费：10%，汇率1:6.78", withdraw.text(R.id.tvFeeHint))
        withdraw.type(R.id.etAmount, "12")
        withdraw.type(R.id.etAddress, "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE")
        withdraw.click(R.id.btnAction)
        waitUntil { ShadowToast.getTextOfLatestToast() == "提现申请已提交" }
        assertEquals(10.0, user.balance, 0.001)
        // The address, once set, comes back from the config and can no longer be changed.
        waitUntil { withdraw.text(R.id.tvBalanceValue) == "10.00" }
        assertFalse(withdraw.findViewById<EditText>(R.id.etAddress).isEnabled)
    }

    @Test
    fun balanceRecordsShowAnOldIntegerBalanceANamelessRowAndRetryAFailedPage() {
        start()
        backend.state.balanceRecords += BalanceRecord(user.id, null, 3, "increase", 1.0)
        repeat(20) { backend.state.addBalance(user, 1.0, "签到红包", 3) }
        MMKV.defaultMMKV()!!.encode("user_balance", 7) // as an earlier version stored it
        val detail = build<BalanceDetailActivity>(Intent(home.get(), BalanceDetailActivity::class.java))
        assertEquals("7.00", detail.text(R.id.tvBalanceValue))
        val list = detail.list(R.id.balanceList)
        waitUntil { list.count() == 20 }
        // A next page that fails is asked for again on the next scroll; its nameless row shows blank.
        offline { list.scrollBy(0, 100_000); idleFor(300) }
        waitUntil { list.scrollBy(0, -100_000); list.scrollBy(0, 100_000); list.count() == 21 }
        assertEquals("", list.row(20).text(R.id.tvName))
    }

    @Test
    fun withdrawRefusesAnEmptyAmountAndShowsTheBackendsRefusal() {
        start()
        backend.state.addBalance(user, 20.0, "签到红包", 3)
        val detail = open<BalanceDetailActivity>(meTab(), R.id.meBalanceEntry)
        val withdraw = open<BalanceWithdrawActivity>(detail.window.decorView, R.id.btnBalanceWithdraw)
        waitUntil { withdraw.text(R.id.tvBalanceValue) == "20.00" }
        for ((amount, address, refusal) in listOf(
            Triple("", "T1", "请输入提现金额"),
            Triple("30", "T1", "余额不足"),
        )) {
            withdraw.type(R.id.etAmount, amount)
            withdraw.type(R.id.etAddress, address)
            withdraw.click(R.id.btnAction)
            waitUntil { ShadowToast.getTextOfLatestToast() == refusal }
        }
        assertEquals(20.0, user.balance, 0.001)
    }

    @Test
    fun ordersTabsPageCancelAPendingOneAndOpenItsDetail() {
        start()
        val member = List(12) { Order("M$it", user.id, 1, 4, 2, "月卡", "alipay", 2, 33.0, 0, 0.0, 33.0, now() - it) }
        member[5].status = 2
        backend.state.orders += member
        backend.state.orders += Order("B0", user.id, 2, 0, 0, "余额充值", "usdt", 0, 50.0, 0, 0.0, 50.0)
        val orders = open<OrderListActivity>(meTab(), R.id.actionOrder)
        val list = orders.list(R.id.recyclerOrders)
        waitUntil { list.count() == 10 }
        list.scrollBy(0, 100_000)
        waitUntil { list.count() == 12 }
        // Switching back before the other tab's page arrives shows this tab's orders.
        orders.click(R.id.tabBalanceOrder)
        orders.click(R.id.tabMemberOrder)
        waitUntil { list.count() == 10 && list.row(0).text(R.id.tvOrderId) == "订单号：M0" }
        orders.click(R.id.tabBalanceOrder)
        waitUntil { list.count() == 1 && list.row(0).text(R.id.tvPlanName) == "余额充值" }
        orders.click(R.id.tabMemberOrder)
        waitUntil { list.count() == 10 && list.row(0).text(R.id.tvOrderId) == "订单号：M0" }

        list.row(0).findViewById<View>(R.id.btnCancel).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消该订单" }
        assertEquals(4, member[0].status)
        waitUntil { list.row(0).text(R.id.tvStatus) == "已取消" }
        // A row that showed a paid order, reused for the cancelled one, takes the label's own colour.
        val adapter = list.adapter as OrderListAdapter
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 5)
        adapter.bindViewHolder(holder, 0)
        assertEquals(orders.getColor(R.color.buy_text_secondary), holder.tvStatus.currentTextColor)

        list.row(1).findViewById<View>(R.id.btnDetail).performClick()
        val detailIntent = started(OrderDetailActivity::class.java)
        assertEquals("M1", detailIntent.getStringExtra("order_id"))
        val detail = build<OrderDetailActivity>(detailIntent)
        waitUntil { detail.text(R.id.tvOrderStatus) == "待支付" }
        assertEquals("SVIP-月卡", detail.text(R.id.tvOrderName))
        assertTrue(detail.text(R.id.tvOrderInfo).contains("设备数：2"))

        // An empty tab takes away the rows shown before it.
        backend.state.orders.removeIf { it.orderType == 2 }
        orders.click(R.id.tabBalanceOrder)
        waitUntil { orders.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        idleFor(100)
        assertEquals(0, list.childCount)
    }

    @Test
    fun buyGuideRunsOnceOverTheTabAndIsReported() {
        start(buyGuide = true)
        openBuyTab()
        val decor = home.get().window.decorView as ViewGroup
        val overlay = { (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it is HomeGuideOverlayView } }
        waitUntil { overlay() != null }
        repeat(2) { overlay()!!.findViewById<View>(R.id.guideNextButton).performClick() }
        waitUntil { backend.state.guideRecords.any { it.logType == 3 } }
        assertNull(overlay())
        tab("home", R.id.navHome)
        openBuyTab()
        idleFor(300)
        assertNull(overlay())
        assertEquals(1, backend.state.guideRecords.count { it.logType == 3 })
    }
}
