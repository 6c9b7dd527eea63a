package shop.mtf520wf.i00tlwlrlh

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.service.VpnConnectService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shop.mtf520wf.i00tlwlrlh.hj.NodeListActivity
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView
import stubs.backend.Campaign
import stubs.backend.CouponKind
import java.time.Duration

class HomeTabTest : AppTestBase() {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val services = mutableListOf<ServiceController<VpnConnectService>>()

    @After
    fun stopServices() {
        services.forEach { it.destroy() }
    }

    // Robolectric records startService/stopService; these play the system's part.
    private fun runStartedService() {
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        services += Robolectric.buildService(VpnConnectService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, services.size + 1)
    }

    private fun destroyStoppedService() {
        waitUntil { shadowOf(app).nextStoppedService != null }
        services.removeAt(services.lastIndex).destroy()
    }

    private fun home(): ActivityController<HomeActivity> {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitForStart()
        return controller
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun connect(activity: HomeActivity, expected: String) {
        activity.findViewById<View>(R.id.btnHomeConnect).performClick()
        runStartedService()
        waitUntil { activity.text(R.id.tvHomeConnectState) == expected }
    }

    private fun guideOverlay(activity: HomeActivity): HomeGuideOverlayView? {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<HomeGuideOverlayView>().firstOrNull()
    }

    @Test
    fun connectsTheDefaultNodeAndDisconnects() {
        skipGuides()
        val activity = home().get()
        connect(activity, "已连接")
        assertEquals("香港 01", activity.text(R.id.tvHomeNodeName))
        assertEquals(1, ApiStorage.nodeId)
        assertEquals(listOf(1), backend.state.connects.map { it.nodeId })

        activity.findViewById<View>(R.id.btnHomeConnect).performClick()
        destroyStoppedService()
        waitUntil { activity.text(R.id.tvHomeConnectState) == "未连接" }
        waitUntil { backend.state.disconnects.map { it.nodeId } == listOf(1) }
        assertFalse(VpnConnectService.isRunning)
    }

    @Test
    fun unreachableNodeEndsFailedWithAnEvent() {
        skipGuides()
        backend.state.nodes.first { it.id == 1 }.reachable = false
        val activity = home().get()
        connect(activity, "连接失败")
        assertEquals("节点连接失败", ShadowToast.getTextOfLatestToast())
        waitUntil { backend.state.eventLogs.any { it.name == "连接失败" && it.content.startsWith("香港 01") } }
        assertFalse(VpnConnectService.isRunning)
    }

    @Test
    fun nodeChosenInTheListIsShownAndConnected() {
        skipGuides()
        val controller = home()
        val activity = controller.get()
        activity.findViewById<View>(R.id.homeNodeRow).performClick()
        val list = Robolectric.buildActivity(NodeListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvNodes)
        waitUntil { rv.adapter?.itemCount == 3 }
        list.findViewById<View>(R.id.tabSvip).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lays the rows out
        assertEquals("美国 SVIP 01", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(list.isFinishing)

        controller.pause().resume()
        assertEquals("美国 SVIP 01", activity.text(R.id.tvHomeNodeName))
        val flag = activity.findViewById<ImageView>(R.id.ivHomeNodeFlag)
        waitUntil { ((flag.drawable as? BitmapDrawable)?.bitmap?.width) == 48 } // the served flag, not flag_default
        connect(activity, "已连接")
        assertEquals(listOf(4), backend.state.connects.map { it.nodeId })
    }

    @Test
    fun switchingNodeWhileConnectedStopsTheOldOneFirst() {
        skipGuides()
        val activity = home().get()
        connect(activity, "已连接")
        activity.findViewById<View>(R.id.homeNodeRow).performClick()
        val list = Robolectric.buildActivity(NodeListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvNodes)
        waitUntil { rv.adapter?.itemCount == 3 }
        list.findViewById<View>(R.id.tabSvip).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        destroyStoppedService()
        runStartedService()
        waitUntil { list.isFinishing }
        assertEquals(4, ApiStorage.nodeId)
        assertEquals(listOf(1), backend.state.disconnects.map { it.nodeId })
        assertEquals(listOf(1, 4), backend.state.connects.map { it.nodeId })
        assertTrue(VpnConnectService.isRunning)
    }

    @Test
    fun nodeAboveTheUsersLevelIsRefused() {
        skipGuides()
        ApiStorage.nodeId = 5
        ApiStorage.nodeName = "台湾 SVIP 01"
        val activity = home().get()
        activity.findViewById<View>(R.id.btnHomeConnect).performClick()
        waitUntil { activity.text(R.id.tvHomeConnectState) == "连接失败" }
        assertEquals("当前会员无法使用该节点，请先开通会员", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(backend.state.connects.isEmpty())
        waitUntil { backend.state.eventLogs.any { it.name == "连接失败" } }
    }

    @Test
    fun tcpPingShowsTimeOrFailure() {
        skipGuides()
        val activity = home().get()
        activity.findViewById<View>(R.id.btnHomeTcp).performClick()
        waitUntil { activity.text(R.id.tvTcpResult).matches(Regex("\\d+ms")) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbTcp).visibility)

        backend.state.nodes.first { it.id == 1 }.reachable = false
        activity.findViewById<View>(R.id.btnHomeTcp).performClick()
        waitUntil { activity.text(R.id.tvTcpResult) == "失败" }
        waitUntil { backend.state.eventLogs.any { it.name == "连接检测失败" } }
    }

    @Test
    fun bannersFromTheBaseConfigTurn() {
        skipGuides()
        val activity = home().get()
        val pager = activity.findViewById<ViewPager2>(R.id.homeBanner)
        waitUntil { pager.adapter?.itemCount == Int.MAX_VALUE }
        val first = pager.currentItem
        val page = { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView as? ImageView }
        waitUntil { (page()?.drawable as? BitmapDrawable)?.bitmap?.width == 690 } // the served banner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_700))
        waitUntil { pager.currentItem == first + 1 }
    }

    @Test
    fun couponIsOfferedClaimedOnceAndSkippedForTheRun() {
        skipGuides()
        backend.state.campaigns += Campaign(2, 0, CouponKind("续费券", 1, 3.0))
        home()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog()
        assertEquals("新人专享券", first.findViewById<TextView>(R.id.tvHomeCouponName).text.toString())
        first.findViewById<View>(R.id.btnHomeCouponClaim).performClick()
        waitUntil { ApiStorage.userCouponCount == 1 && !first.isShowing }
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())

        // The next one is offered; skipping waits out its countdown and is not offered again.
        waitUntil { ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog().isShowing }
        val second = ShadowDialog.getLatestDialog()
        assertEquals("续费券", second.findViewById<TextView>(R.id.tvHomeCouponName).text.toString())
        val skip = second.findViewById<TextView>(R.id.btnHomeCouponSkip)
        assertFalse(skip.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("本次不再提示", skip.text.toString())
        skip.performClick()
        idleFor(500)
        assertFalse(second.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() === second)
    }

    @Test
    fun unknownTabOpensHomeAndARecreatedHomeKeepsItsTabsOfferAndSelection() {
        skipGuides()
        val tab = { target: String -> Intent(app, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_TARGET_TAB, target) }
        val controller = Robolectric.buildActivity(HomeActivity::class.java, tab("none")).setup()
        waitForStart()
        controller.get().findViewById<View>(R.id.navHome).performClick()
        controller.get().findViewById<View>(R.id.navBuy).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offered = ShadowDialog.getLatestDialog()

        // Recreated, as on rotation: the restored tabs are the ones shown, hidden and handed on to.
        val activity = controller.recreate().get()
        val fragment = { tag: String -> activity.supportFragmentManager.findFragmentByTag(tag)!! }
        assertEquals(Color.parseColor("#009D72"), activity.findViewById<TextView>(R.id.navBuyLabel).currentTextColor)
        waitUntil { ShadowDialog.getLatestDialog() !== offered && ShadowDialog.getLatestDialog().isShowing } // home's offer
        activity.findViewById<View>(R.id.navMe).performClick()
        assertTrue(fragment("buy").isHidden)
        controller.newIntent(tab("buy").putExtra(HomeActivity.EXTRA_BUY_PLAN_ID, 2)
            .putExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE, 3.0).putExtra(HomeActivity.EXTRA_BUY_COUPON_NAME, "三元券"))
        val buy = fragment("buy").requireView()
        waitUntil { buy.findViewById<TextView>(R.id.tvBuyActionPrice).text.toString() == "37" }
        assertEquals("三元券", buy.findViewById<TextView>(R.id.tvCouponName).text.toString())
    }

    @Test
    fun refusedClaimKeepsTheDialogAndSaysWhy() {
        skipGuides()
        home()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        backend.state.users.values.single().claimedCampaigns += 1
        dialog.findViewById<View>(R.id.btnHomeCouponClaim).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已领取过该优惠券" }
        assertTrue(dialog.isShowing)
        assertEquals(0, ApiStorage.userCouponCount)
    }

    @Test
    fun homeGuideRunsOnceAndHandsOnToTheRewardGuide() {
        val activity = home().get()
        waitUntil { guideOverlay(activity) != null }
        assertTrue(ApiStorage.isHomeGuideShown)
        repeat(2) { guideOverlay(activity)!!.findViewById<View>(R.id.guideNextButton).performClick() }
        waitUntil { activity.supportFragmentManager.findFragmentByTag("share")?.isVisible == true }
        waitUntil { guideOverlay(activity) != null && ApiStorage.isRewardGuideShown } // the share tab's
        waitUntil { backend.state.guideRecords.any { it.logType == 1 } }

        val again = home().get()
        idleFor(300)
        assertNull(guideOverlay(again))
    }

    @Test
    fun skippedHomeGuideStaysOnTheHomeTab() {
        val activity = home().get()
        waitUntil { guideOverlay(activity) != null }
        guideOverlay(activity)!!.findViewById<View>(R.id.guideSkipButton).performClick()
        idleFor(300)
        assertNull(guideOverlay(activity))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("home")!!.isVisible)
        assertFalse(ApiStorage.isRewardGuideShown)
    }
}
