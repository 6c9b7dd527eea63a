/*
 * Hosts four bottom-navigation tabs as fragments in one container and switches between them by
 * hiding the current fragment and then adding or showing the target. After each switch it repaints
 * the nav bar and the system bars for the visible tab. On creation it launches AppStart.run and
 * picks the first tab from the intent's target_tab extra, or from the restored fragments. Once the
 * start finishes, it may show a one-time system notice dialog. Guide callbacks from the fragments
 * toggle guideFlowActive, which holds the notice back. When no notice is due or it is dismissed,
 * HomeFragment is told through onHomeDialogSlotAvailable.
 */
package shop.mtf520wf.i00tlwlrlh

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityHomeBinding
import com.belvetec.ang.network.ApiStorage
import shop.mtf520wf.i00tlwlrlh.fragments.BuyFragment
import shop.mtf520wf.i00tlwlrlh.fragments.HomeFragment
import shop.mtf520wf.i00tlwlrlh.fragments.MeFragment
import shop.mtf520wf.i00tlwlrlh.fragments.ShareFragment
import kotlinx.coroutines.launch

class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding
    /**
     * Set while a guide sequence runs, and cleared by onHomeGuideSkipped, onPageGuideFinished or a
     * reward request once the reward guide is done. While it is true, showSystemNoticeOnce returns
     * without doing anything.
     */
    private var guideFlowActive = false

    /**
     * True only from the moment the dialog is built until its dismiss listener runs.
     */
    private var systemNoticeShowing = false

    /**
     * Starts empty, so the first replaceFragment call is never skipped by the equality check.
     */
    private var currentTag: String = ""

    /**
     * Reports true when a notice is on screen, or when showSystemNoticeOnce would show one now, by
     * repeating its checks: home guide shown, no guide flow, non-blank text, not already shown
     * under this key in the process, and a stored count below the limit.
     */
    fun isSystemNoticeShowing(): Boolean {
        if (ApiStorage.isHomeGuideShown && !guideFlowActive) {
            // Blank text becomes null here. The fallback then passes an empty string to
            // shouldShowSystemNotice, which returns false, so a blank notice only reports the
            // showing flag.
            val notice = ApiStorage.systemNotice?.trim().orEmpty()
                .ifBlank { null }
            val noticeKey = notice?.let { ApiStorage.getSystemNoticeKey(it) }
            val alreadyShown = hasShownSystemNotice && shownSystemNoticeKey == noticeKey
            return systemNoticeShowing || (!alreadyShown && shouldShowSystemNotice(notice.orEmpty()))
        }
        return systemNoticeShowing
    }

    /**
     * Posted, so HomeFragment is called on a later main-loop pass rather than inside the caller,
     * such as a dismiss listener.
     */
    private fun notifyHomeDialogSlotAvailable() {
        binding.root.post {
            homeFragment.onHomeDialogSlotAvailable()
        }
    }

    /**
     * Calling this with the current tag does nothing.
     */
    private fun replaceFragment(tag: String) {
        if (tag == currentTag) return
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()

        // Hiding the old tab first leaves at most one unhidden tab, which resolveVisibleTag relies
        // on.
        fm.findFragmentByTag(currentTag)?.let { transaction.hide(it) }

        // A fragment already registered under this tag is reused. The fields are only used the
        // first time a tag is added; handleTargetIntent turns unknown tags into "home".
        var fragment = fm.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = when (tag) {
                "home" -> homeFragment
                "buy" -> buyFragment
                "share" -> shareFragment
                "me" -> meFragment
                else -> homeFragment
            }
            transaction.add(R.id.fragmentContainer, fragment, tag)
        } else {
            transaction.show(fragment)
        }

        // The commit runs synchronously, so the visibility read just below already reflects it.
        // Allowing state loss lets it run from posted callbacks after state is saved without
        // throwing.
        transaction.commitNowAllowingStateLoss()
        currentTag = tag

        updateBottomNav(currentTag)
        // Visibility can be null, for example before the container is attached to a window; the
        // stored tag is the fallback.
        setStatusBarForTag(resolveVisibleTag() ?: currentTag)
    }

    /**
     * Returns the tag of the first fragment in the manager's list that is visible.
     */
    private fun resolveVisibleTag(): String? {
        val fm = supportFragmentManager
        return fm.fragments.firstOrNull { it.isVisible }?.tag
    }

    /**
     * The matching tab gets the chip background, its "1" icon and the green label; the others get
     * no chip, the "2" icon and grey. An empty tag leaves every tab inactive.
     */
    private fun updateBottomNav(tag: String) {
        val activeColor = Color.parseColor("#009D72")
        val inactiveColor = Color.parseColor("#969DAB")

        binding.navHomeChip.background = if (tag == "home") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navBuyChip.background = if (tag == "buy") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navShareChip.background = if (tag == "share") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navMeChip.background = if (tag == "me") getDrawable(R.drawable.home_nav_chip_bg) else null

        binding.navHomeIcon.setImageResource(if (tag == "home") R.drawable.tabbar_home1 else R.drawable.tabbar_home2)
        binding.navBuyIcon.setImageResource(if (tag == "buy") R.drawable.tabbar_buy1 else R.drawable.tabbar_buy2)
        binding.navShareIcon.setImageResource(if (tag == "share") R.drawable.tabbar_share1 else R.drawable.tabbar_share2)
        binding.navMeIcon.setImageResource(if (tag == "me") R.drawable.tabbar_me1 else R.drawable.tabbar_me2)

        binding.navHomeLabel.setTextColor(if (tag == "home") activeColor else inactiveColor)
        binding.navBuyLabel.setTextColor(if (tag == "buy") activeColor else inactiveColor)
        binding.navShareLabel.setTextColor(if (tag == "share") activeColor else inactiveColor)
        binding.navMeLabel.setTextColor(if (tag == "me") activeColor else inactiveColor)
    }

    // Resolved after super.onCreate, so a recreated activity uses the fragments it restored.
    private val homeFragment by lazy { supportFragmentManager.findFragmentByTag("home") as? HomeFragment ?: HomeFragment() }
    private val buyFragment by lazy { supportFragmentManager.findFragmentByTag("buy") as? BuyFragment ?: BuyFragment() }
    private val shareFragment by lazy { supportFragmentManager.findFragmentByTag("share") as? ShareFragment ?: ShareFragment() }
    private val meFragment by lazy { supportFragmentManager.findFragmentByTag("me") as? MeFragment ?: MeFragment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs at once up to its first request, holding ApiClient.startLock, so the tabs' requests
        // wait for the tourist token.
        val start = lifecycleScope.launch { AppStart.run(applicationContext) }
        // Applies a default bar style before any tab exists; setStatusBarForTag replaces it once a
        // tab is shown.
        UiSystemBars.applyNodeListStyle(window)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBottomNav()
        // On recreation the fragment manager restores the fragments itself, so the intent's tab is
        // only applied on a fresh start; otherwise the restored tab that is not hidden is current.
        if (savedInstanceState == null) {
            handleTargetIntent(intent, defaultTarget = "home")
        } else {
            // If no restored fragment is unhidden, the tag is empty, so the next tab click always
            // goes through.
            currentTag = supportFragmentManager.fragments.firstOrNull { !it.isHidden }?.tag.orEmpty()
            updateBottomNav(currentTag)
        }

        // Posted so the notice check runs after the first layout pass and after the initial tab
        // commit.
        // It also waits for the start, which stores the notice and the user it is counted under.
        binding.root.post {
            // join returns once the start coroutine completes, and the lifecycle scope cancels
            // this wait if the activity is destroyed.
            lifecycleScope.launch {
                start.join()
                showSystemNoticeOnce()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of the activity's intent see its extras.
        // Passing null as the default means an intent without target_tab leaves the current tab
        // unchanged.
        setIntent(intent)
        handleTargetIntent(intent, defaultTarget = null)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the bar style for the visible tab each time the activity comes back to the
        // foreground.
        setStatusBarForTag(resolveVisibleTag() ?: currentTag)
    }

    /**
     * Share, me and a null tag all fall through to the node-list style.
     */
    private fun setStatusBarForTag(tag: String?) {
        when (tag) {
            "home" -> UiSystemBars.applyHomeNavigationStyle(window)
            "buy" -> UiSystemBars.applyLightSurfaceStyle(window)
            else -> UiSystemBars.applyNodeListStyle(window)
        }
    }

    private fun handleTargetIntent(targetIntent: Intent, defaultTarget: String?) {
        // An extra of "buy" gives buy, an unknown value such as "xyz" gives home, and a missing
        // extra uses the default. With no default, the method returns before touching any
        // fragment.
        val targetTab = (targetIntent
            .getStringExtra(EXTRA_TARGET_TAB)
            ?: defaultTarget
            ?: return).takeIf { it in setOf("home", "buy", "share", "me") } ?: "home"

        replaceFragment(targetTab)

        // The whole intent goes to the buy fragment only after its tab is shown.
        if (targetTab == "buy") {
            buyFragment.applyExternalSelection(targetIntent)
        }
    }

    /**
     * Each button only switches tabs; tapping the active tab is ignored by replaceFragment.
     */
    private fun setupBottomNav() {
        binding.navHome.setOnClickListener {
            replaceFragment("home")
        }
        binding.navBuy.setOnClickListener {
            replaceFragment("buy")
        }
        binding.navShare.setOnClickListener {
            replaceFragment("share")
        }
        binding.navMe.setOnClickListener {
            replaceFragment("me")
        }
    }

    companion object {
        /**
         * Public keys, so other screens can build intents that target a tab; only target_tab is
         * read in this class.
         */
        const val EXTRA_TARGET_TAB = "target_tab"
        const val EXTRA_BUY_PLAN_ID = "buy_plan_id"
        const val EXTRA_BUY_COUPON_ID = "buy_coupon_id"
        const val EXTRA_BUY_COUPON_USE_TYPE = "buy_coupon_use_type"
        const val EXTRA_BUY_COUPON_VALUE = "buy_coupon_value"
        const val EXTRA_BUY_COUPON_RULE_VALUE = "buy_coupon_rule_value"
        const val EXTRA_BUY_COUPON_NAME = "buy_coupon_name"
        /**
         * The limit counts displays of one notice key as stored through ApiStorage, so it applies
         * across launches as well as within this process.
         */
        private const val SYSTEM_NOTICE_MAX_SHOW_COUNT = 3

        // Shared across activity instances so the same notice is not shown again in this process.
        private var hasShownSystemNotice = false
        private var shownSystemNoticeKey: String? = null
    }

    /**
     * A stored count of 0, 1 or 2 allows the notice; at 3 it is refused.
     */
    private fun shouldShowSystemNotice(notice: String): Boolean {
        if (notice.isBlank()) return false
        val noticeKey = ApiStorage.getSystemNoticeKey(notice)
        return ApiStorage.getSystemNoticeShownCount(noticeKey) < SYSTEM_NOTICE_MAX_SHOW_COUNT
    }

    /**
     * Called when a guide begins, so the notice waits until one of the ending callbacks clears the
     * flag.
     */
    fun onGuideFlowStarted() {
        guideFlowActive = true
    }

    /**
     * If the reward guide has not been shown, the flow stays active and the share tab opens;
     * otherwise the flow ends and the notice is tried.
     */
    fun onHomeGuideRewardRequested() {
        binding.root.post {
            if (!ApiStorage.isRewardGuideShown) {
                guideFlowActive = true
                replaceFragment("share")
            } else {
                guideFlowActive = false
                showSystemNoticeOnce()
            }
        }
    }

    fun onHomeGuideSkipped() {
        guideFlowActive = false
        binding.root.post {
            showSystemNoticeOnce()
        }
    }

    fun onPageGuideFinished() {
        guideFlowActive = false
        binding.root.post {
            showSystemNoticeOnce()
        }
    }

    /**
     * Skips for no home guide, blank text or an exhausted count still free the dialog slot. An
     * active guide or an already-shown key returns silently: the guide's ending callbacks retry,
     * and an already-shown notice has freed the slot on its own dismissal.
     */
    private fun showSystemNoticeOnce() {
        if (!ApiStorage.isHomeGuideShown) {
            notifyHomeDialogSlotAvailable()
            return
        }
        if (guideFlowActive) return
        val notice = ApiStorage.systemNotice?.trim().orEmpty()
        if (notice.isBlank()) {
            notifyHomeDialogSlotAvailable()
            return
        }
        val noticeKey = ApiStorage.getSystemNoticeKey(notice)
        if (hasShownSystemNotice && shownSystemNoticeKey == noticeKey) return
        if (!shouldShowSystemNotice(notice)) {
            notifyHomeDialogSlotAvailable()
            return
        }

        // Recorded before the dialog appears, so a repeated call stops at the same-key check. The
        // stored count rises once per display, so a notice at count 2 is shown, reaches 3, and is
        // refused from then on.
        hasShownSystemNotice = true
        shownSystemNoticeKey = noticeKey
        systemNoticeShowing = true
        ApiStorage.increaseSystemNoticeShownCount(noticeKey)

        val dialog = Dialog(this, R.style.AndroidUpdateDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val contentView = layoutInflater.inflate(R.layout.dialog_vip_svip_notice, null)
        // Leaves 60dp of total horizontal margin. At density 2.75 on a 1080px screen, the inset is
        // 165 and the width is 915; the floor keeps the width positive.
        val insetPx = (60 * resources.displayMetrics.density).toInt()
        val width = (resources.displayMetrics.widthPixels - insetPx).coerceAtLeast(1)
        dialog.setContentView(
            contentView,
            ViewGroup.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // The transparent window background lets the layout's own card shape show. The dialog has
        // no animation and dims what is behind it to 0.7.
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setWindowAnimations(0)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = window.attributes
            params.width = width
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.CENTER
            params.dimAmount = 0.7f
            window.attributes = params
            window.setGravity(Gravity.CENTER)
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        // With both cancel paths off, only the confirm button closes the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val card = contentView.findViewById<View>(R.id.vipSvipNoticeCard)
        val cardParams = card.layoutParams
        // The card height is fixed at 460dp, whatever the length of the content.
        cardParams.height = (460 * resources.displayMetrics.density).toInt()
        card.layoutParams = cardParams

        contentView.findViewById<TextView>(R.id.tvVipSvipNoticeTitle).text = "系统公告"
        val contentTextView = contentView.findViewById<TextView>(R.id.tvVipSvipNoticeContent)
        contentTextView.text = parseNoticeHtml(notice)
        // Makes links inside the notice HTML clickable.
        contentTextView.movementMethod = LinkMovementMethod.getInstance()
        // The layout's price fields and close icon are hidden, leaving the title, the content and
        // the confirm button.
        contentView.findViewById<TextView>(R.id.tvVipSvipDiffPrice).visibility = View.GONE
        contentView.findViewById<TextView>(R.id.tvVipSvipPlanPrice).visibility = View.GONE
        contentView.findViewById<TextView>(R.id.tvVipSvipExpectedPrice).visibility = View.GONE
        contentView.findViewById<ImageView>(R.id.btnVipSvipNoticeClose).visibility = View.GONE

        val confirmButton = contentView.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm)
        confirmButton.text = "我知道了"
        confirmButton.setOnClickListener { dialog.dismiss() }
        // Runs on every dismissal, clearing the showing flag and handing the slot back to
        // HomeFragment.
        dialog.setOnDismissListener {
            systemNoticeShowing = false
            notifyHomeDialogSlotAvailable()
        }

        dialog.show()
    }

    // Turns div/p blocks into line breaks and strips leading/trailing breaks before rendering.
    private fun parseNoticeHtml(raw: String): Spanned {
        // For example, "<p>Hi</p><div>Bye</div>" becomes "<br>Hi<br>Bye" after the block
        // replacements, and then "Hi<br>Bye" once the leading break is removed.
        val htmlNormalized = raw
            .replace(Regex("(?i)<\\s*div[^>]*>"), "<br>")
            .replace(Regex("(?i)<\\s*/\\s*div\\s*>"), "")
            .replace(Regex("(?i)<\\s*p[^>]*>"), "<br>")
            .replace(Regex("(?i)<\\s*/\\s*p\\s*>"), "")
            .replace(Regex("(?i)^(\\s*<br\\s*/?>)+"), "")
            .replace(Regex("(?i)(<br\\s*/?>\\s*)+$"), "")
        // Legacy mode renders the remaining br tags as line breaks.
        return Html.fromHtml(htmlNormalized, Html.FROM_HTML_MODE_LEGACY)
    }
}
