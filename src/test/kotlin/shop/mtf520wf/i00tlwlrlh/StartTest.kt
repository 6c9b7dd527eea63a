package shop.mtf520wf.i00tlwlrlh

import android.view.View
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTestBase() {

    @Test
    fun startRegistersTouristStoresBaseConfigAndShowsHomeTab() {
        val activity = launchHome()
        waitUntil { ApiStorage.payDomain == backend.url }
        assertEquals(backend.state.customer, ApiStorage.customer)
        assertEquals(backend.state.androidVersion, ApiStorage.androidVersion)
        assertTrue(ApiStorage.rechargeBanners.orEmpty().contains("/static/banner/1.png"))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("home")!!.isVisible)
        // The stored token is a tourist's: user_info answers for it.
        assertEquals(1, backend.state.users.size)
    }

    @Test
    fun systemNoticeShowsOnceAndNotAfterItsThirdShowing() {
        skipGuides()
        backend.state.systemNotice = "<p>维护通知 ${System.nanoTime()}</p>"
        val activity = launchHome()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvVipSvipNoticeContent).text.startsWith("维护通知"))
        // The count is read under the key of the trimmed stored text, and the first showing leaves
        // it at 1.
        val key = ApiStorage.getSystemNoticeKey(ApiStorage.systemNotice!!.trim())
        assertEquals(1, ApiStorage.getSystemNoticeShownCount(key))
        dialog.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm).performClick()
        waitUntil { !activity.isSystemNoticeShowing() }

        // A notice already shown three times for this user stays hidden.
        idleFor(500)
        val seen = "<p>旧公告 ${System.nanoTime()}</p>"
        // Three showings are recorded ahead of time, so the count already stands at the cap under
        // which this test expects the notice to stay hidden.
        repeat(3) { ApiStorage.increaseSystemNoticeShownCount(ApiStorage.getSystemNoticeKey(seen)) }
        backend.state.systemNotice = seen
        launchHome()
        waitUntil { ApiStorage.systemNotice == seen }
        // Idling after the notice is stored gives a dialog time to appear before the check that
        // none carries the old text.
        idleFor(500)
        assertTrue(ShadowDialog.getShownDialogs().none {
            it.findViewById<TextView>(R.id.tvVipSvipNoticeContent)?.text?.startsWith("旧公告") == true
        })
    }

    @Test
    fun startStoresTheUserForTheInvitePageAndTheNoticeCount() {
        skipGuides()
        backend.state.systemNotice = "<p>新公告 ${System.nanoTime()}</p>"
        val activity = launchHome()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // single() also checks that start-up made exactly one user.
        val user = backend.state.users.values.single()
        val code = user.inviteCode
        assertEquals(code, ApiStorage.userInviteCode)
        val page = Robolectric.buildActivity(RecommendActivity::class.java).setup().get()
        assertEquals(code, page.findViewById<TextView>(R.id.tvInviteCode).text.toString())

        // Counted under the user from the first showing, so the me tab's load keeps the count at the cap.
        val key = ApiStorage.getSystemNoticeKey(ApiStorage.systemNotice!!.trim())
        assertEquals(1, ApiStorage.getSystemNoticeShownCount(key))
        // Two more showings raise the count from 1 to 3.
        repeat(2) { ApiStorage.increaseSystemNoticeShownCount(key) }
        // A new balance lets the test see when the me tab's load has finished.
        user.balance = 5.0
        activity.findViewById<View>(R.id.navMe).performClick()
        waitUntil { ApiStorage.userBalance == 5.0 } // the me tab's load
        assertEquals(3, ApiStorage.getSystemNoticeShownCount(key))
    }
}
