/*
 * Exercises the share tab of HomeActivity: the daily sign-in dialog, the hot site cards, the
 * one-time reward guide and the recommend page. shareTab launches home, taps the share nav item
 * and waits until the fragment tagged "share" is visible. Tests that are not about the guide call
 * skipGuides first, so no overlay covers the tab. Displayed values are checked against
 * backend.state (sign rewards, apps, behavior events, guide records) and against the toasts,
 * clipboard and started intents Robolectric records.
 */
package shop.mtf520wf.i00tlwlrlh

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView

class ShareTabTest : AppTestBase() {

    /**
     * Days 1 to 6 share one included layout each, while day 7 has its own label and value views;
     * this is why dayValue treats 7 separately.
     */
    private val days = listOf(R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6)

    private fun shareTab(): HomeActivity {
        val activity = launchHome()
        activity.findViewById<View>(R.id.navShare).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("share")?.isVisible == true }
        return activity
    }

    private fun openSignDialog(activity: HomeActivity): Dialog {
        activity.findViewById<View>(R.id.signCard).performClick()
        // Relies on the click showing the dialog synchronously, so the latest dialog Robolectric
        // saw is the sign dialog.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.dayValue(day: Int) =
        if (day == 7) text(R.id.day7Value) else findViewById<View>(days[day - 1]).findViewById<TextView>(R.id.dayValue).text.toString()

    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * The guide overlay is added as a direct child of the decor view; null means it is not shown
     * or has been removed.
     */
    private fun guideOverlay(activity: HomeActivity): HomeGuideOverlayView? {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<HomeGuideOverlayView>().firstOrNull()
    }

    @Test
    fun dailySignInMarksTheDayAndStaysSignedThatDay() {
        skipGuides()
        val activity = shareTab()
        val dialog = openSignDialog(activity)
        // The button reads "立即签到" only once the sign state has loaded, so the day values can be
        // checked after this.
        waitUntil { dialog.text(R.id.btnSignToday) == "立即签到" }
        val rewards = backend.state.signRewards
        (1..7).forEach { assertEquals("+${rewards[it - 1].value}", dialog.dayValue(it)) }
        assertEquals("第7天", dialog.text(R.id.day7Label))
        assertEquals("今日签到赠送：30分钟会员时长", dialog.text(R.id.tvSignDesc))

        dialog.findViewById<View>(R.id.btnSignToday).performClick()
        waitUntil { dialog.text(R.id.btnSignToday) == "已签到" }
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast())
        // Day 1 switches to the signed text and icon, day 2 still shows its reward, and the
        // backend records signedDay 1.
        assertEquals("已签", dialog.dayValue(1))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.day1).findViewById<View>(R.id.daySignedIcon).visibility)
        assertEquals("+1", dialog.dayValue(2))
        assertEquals("明日签到领取：1元红包", dialog.text(R.id.tvSignDesc))
        assertEquals(1, backend.state.users.values.single().signedDay)

        // 已签到 closes the dialog; reopened the same day it is still signed.
        dialog.findViewById<View>(R.id.btnSignToday).performClick()
        // Tapping the button again once signed closes the dialog instead of signing.
        assertTrue(!dialog.isShowing)
        val again = openSignDialog(activity)
        assertEquals("已签到", again.text(R.id.btnSignToday))
        assertEquals("已签", again.dayValue(1))
        // Idling 300 ms shows that no later refresh resets the reopened dialog to unsigned.
        idleFor(300)
        assertEquals("已签到", again.text(R.id.btnSignToday))
    }

    @Test
    fun refusedSignInSaysWhyAndCanBeRetried() {
        skipGuides()
        val activity = shareTab()
        val dialog = openSignDialog(activity)
        waitUntil { dialog.text(R.id.btnSignToday) == "立即签到" }
        // The session is gone on the backend: its refusal is what the user is told.
        synchronized(backend.state) { backend.state.sessions.clear() }
        dialog.findViewById<View>(R.id.btnSignToday).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先登录" }
        // After a refusal the dialog stays open with the button reset and enabled, and the
        // backend's signedDay stays 0.
        assertTrue(dialog.isShowing)
        assertEquals("立即签到", dialog.text(R.id.btnSignToday))
        assertTrue(dialog.findViewById<View>(R.id.btnSignToday).isEnabled)
        assertEquals(0, backend.state.users.values.single().signedDay)
    }

    @Test
    fun hotSitesShowWithIconsCopyAndOpenTheirLinks() {
        skipGuides()
        val activity = shareTab()
        val rv = activity.findViewById<RecyclerView>(R.id.rvHotSites)
        val apps = backend.state.apps
        // All cards are attached once the child count equals the number of apps.
        waitUntil { rv.childCount == apps.size }
        val card = { i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView }
        apps.forEachIndexed { i, app ->
            assertEquals(app.name, card(i).findViewById<TextView>(R.id.tvSiteName).text.toString())
            val icon = card(i).findViewById<ImageView>(R.id.ivSiteIcon)
            waitUntil { icon.drawable != null }
            // The icon view's tag must equal the app's icon value.
            assertEquals(app.icon, icon.tag)
            assertEquals(96, (icon.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width) // served, not reward_google
        }

        // The card copies its link and reports its slot.
        card(0).performClick()
        assertEquals(apps[0].link, clip())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        waitUntil { backend.state.behaviorEvents.size == 1 }
        val event = backend.state.behaviorEvents[0].body
        assertEquals("website_slot_click", event["event_key"].asString)
        // slot_index starts at 1, so the first card reports 1 and the second 2.
        assertEquals(1, event["slot_index"].asInt)
        assertEquals(apps[0].link, event["extra"].asJsonObject["url_snapshot"].asString)

        // The copy button reports first, then opens the link.
        card(1).findViewById<View>(R.id.tvCopyLink).performClick()
        // The link opens only after the click event is reported, so the started activity is
        // awaited before checking the event.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(2, backend.state.behaviorEvents.last().body["slot_index"].asInt)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(apps[1].link, opened.dataString)
    }

    @Test
    fun rewardGuideShowsOnceOverTheSignCardAndHandsBackToHome() {
        // Home and buy guides are marked as shown, so only the reward guide is left to run on the
        // share tab.
        ApiStorage.isHomeGuideShown = true
        ApiStorage.isBuyGuideShown = true
        // The notice waits while the guide runs and shows once HomeActivity hears it finished.
        backend.state.systemNotice = "签到引导后公告 ${System.nanoTime()}"
        // target_tab "share" opens home directly on the share tab.
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("target_tab", "share")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        waitUntil { guideOverlay(activity) != null }
        val overlay = guideOverlay(activity)!!
        // The flag is set as soon as the overlay appears, which keeps the guide from being offered
        // again.
        assertTrue(ApiStorage.isRewardGuideShown)
        assertEquals("每日签到可以领取时长奖励", overlay.findViewById<TextView>(R.id.guideMessage).text.toString())
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.guideSkipButton).visibility)
        waitUntil { ApiStorage.systemNotice == backend.state.systemNotice }
        idleFor(300)
        // The notice has been fetched, but no dialog is shown while the guide is up.
        assertNull(ShadowDialog.getLatestDialog())

        val finish = overlay.findViewById<TextView>(R.id.guideNextButton)
        assertEquals("完成", finish.text.toString())
        finish.performClick()
        assertNull(guideOverlay(activity))
        // Finishing the guide posts a guide record with logType 2, after which the waiting notice
        // dialog appears.
        waitUntil { backend.state.guideRecords.any { it.logType == 2 } }
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        // Not offered again when the tab is shown again.
        activity.findViewById<View>(R.id.navHome).performClick()
        activity.findViewById<View>(R.id.navShare).performClick()
        idleFor(300)
        assertNull(guideOverlay(activity))
    }

    @Test
    fun recommendPageShowsAndCopiesInviteCodeAndUrl() {
        skipGuides()
        val activity = shareTab()
        // The backend holds a single user here, the tourist the app signed in as.
        val code = backend.state.users.values.single().inviteCode
        activity.findViewById<View>(R.id.shareCard).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RecommendActivity::class.java.name, started.component?.className)
        val page = Robolectric.buildActivity(RecommendActivity::class.java, started).setup().get()
        // The invite link is the backend's invite URL with the code appended.
        val link = backend.state.inviteUrl + code
        assertEquals(code, page.findViewById<TextView>(R.id.tvInviteCode).text.toString())
        assertEquals(link, page.findViewById<TextView>(R.id.tvInviteUrl).text.toString())

        page.findViewById<View>(R.id.btnCopyInviteCode).performClick()
        assertEquals(code, clip())
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast())
        page.findViewById<View>(R.id.btnCopyInviteUrl).performClick()
        assertEquals(link, clip())

        page.findViewById<View>(R.id.btnShareInvite).performClick()
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text puts the code and the link on two lines.
        assertEquals("邀请码：$code\n邀请链接：$link", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
