/*
 * Shows membership recharge plans for two levels, lets the user pick a plan card, a device count
 * and a coupon, and works out the price that is handed to the payment confirmation screen. Plan
 * and coupon JSON is first read from in-process companion caches (plans also fall back to
 * ApiStorage), then refreshed from the network, and re-parsed only when the response text differs.
 * Rendering runs as a chain: renderPlans draws the cards, renderCouponMatch picks matchedCoupon,
 * and renderSelectedPrice and renderDeviceCount draw the price and device controls from it. View
 * fields are lateinit, so bindViews must run before any render call. A plan/coupon pair passed in
 * from outside stays pending until a parsed plan list contains its plan id.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.mtf520wf.i00tlwlrlh.CouponSelectActivity
import shop.mtf520wf.i00tlwlrlh.PayConfirmActivity
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView

class BuyFragment : Fragment() {
    private lateinit var buyRoot: LinearLayout
    private lateinit var buyVipTypeTabs: View
    private lateinit var buyPrivilegePanel: View
    private lateinit var tabSvipTouch: View
    private lateinit var tabVipTouch: View
    private lateinit var tabSvip: ImageView
    private lateinit var tabVip: ImageView
    private lateinit var tabSvipIndicator: View
    private lateinit var tabVipIndicator: View
    private lateinit var planMonthly: PlanViews
    private lateinit var planQuarterly: PlanViews
    private lateinit var planYearly: PlanViews
    private lateinit var btnBuyAction: View
    private lateinit var tvBuyActionLabel: TextView
    private lateinit var tvBuyActionCurrency: TextView
    private lateinit var tvBuyActionPrice: TextView
    private lateinit var btnDeviceMinus: TextView
    private lateinit var btnDevicePlus: TextView
    private lateinit var tvDeviceCount: TextView
    private lateinit var tvDeviceTitle: TextView
    private lateinit var tvDeviceDesc: TextView
    private lateinit var buyCouponRow: View
    private lateinit var tvCouponName: TextView
    private lateinit var tvCouponDeduct: TextView
    private lateinit var tvCouponUnit: TextView
    /**
     * Top padding from the layout, captured once in bindViews so the inset listener can add the
     * status bar height to a fixed base instead of to padding it already changed.
     */
    private var basePaddingTop = 0

    /**
     * Overwritten by applyDefaultRechargeLevel during view creation unless an external selection
     * is pending, and moved to the other level by parseRechargeData when this level's list is
     * empty.
     */
    private var currentLevel = Level.SVIP
    /**
     * Position in currentPlans(), drawn on the monthly, quarterly and yearly cards as indices 0, 1
     * and 2. It is clamped to the list's last index whenever plans are parsed or rendered.
     */
    private var selectedPlanIndex = 0
    /**
     * Replaced by resetDeviceCountForSelectedPlan once plans are parsed. renderDeviceCount raises
     * it to the selected plan's minimum, and the +/- buttons keep it inside the plan's bounds.
     */
    private var deviceCount = 2
    private var vipPlans: List<Plan> = emptyList()
    private var svipPlans: List<Plan> = emptyList()
    private var coupons: List<CouponItem> = emptyList()
    /**
     * Coupon chosen in the coupon screen or by an external selection. Switching level or plan
     * clears it, and renderCouponMatch uses it only while it is still usable for the current plan
     * and amount.
     */
    private var selectedCoupon: CouponItem? = null
    /**
     * Coupon actually applied, recomputed by every renderCouponMatch call. The price label, the
     * buy click record, the upgrade cost and the pay screen extras all read it.
     */
    private var matchedCoupon: CouponItem? = null
    /**
     * Set together with pendingCoupon by applyExternalSelection. Both are cleared only after the
     * plan id is found in a parsed list.
     */
    private var pendingPlanId: Int? = null
    private var pendingCoupon: CouponItem? = null
    /**
     * Makes the first onResume skip its refresh, because onViewCreated has just fetched and shown
     * the guide.
     */
    private var hasHandledInitialResume = false
    /**
     * Start time in epoch milliseconds of the current visible stretch. Zero means no timing is
     * running, so reportPackagePageDuration does nothing.
     */
    private var packagePageEnterAt = 0L
    private var buyGuideOverlay: HomeGuideOverlayView? = null
    /**
     * Guards against adding a second overlay while the posted guide block is still pending or the
     * overlay is on screen.
     */
    private var buyGuideShowing = false

    /**
     * One plan card's views. The nullable members are only touched through safe calls, so a card
     * without them still binds.
     */
    private data class PlanViews(
        val root: View,
        val background: ImageView,
        val title: TextView,
        val gift: TextView?,
        val currency: TextView,
        val price: TextView,
        val desc: TextView?,
        val recommend: TextView?,
    )

    /**
     * deviceNum is the minimum selectable device count, planDeviceNum is the count already covered
     * by price, maxDeviceNum is the upper bound, and devicePrice is charged for each device above
     * planDeviceNum.
     */
    data class Plan(
        val id: Int,
        val name: String,
        val originalPrice: Double,
        val price: Double,
        val days: Int,
        val deductPrice: Double,
        val recommend: Boolean,
        val introduce: String?,
        val content: String?,
        val deviceNum: Int,
        val planDeviceNum: Int,
        val maxDeviceNum: Int,
        val devicePrice: Double,
    )

    /**
     * useType 2 means value is a rate in tenths, and any other type is a fixed amount off.
     * ruleValue is the minimum base amount, and an empty planIds matches every plan.
     */
    data class CouponItem(
        val id: Int,
        val name: String,
        val value: Double,
        val ruleValue: Double,
        val useType: Int,
        val planIds: Set<Int>,
    )

    /**
     * Price breakdown for a paid VIP buying an SVIP plan. expectedPrice is diffPrice + planPrice +
     * extraDevicePrice - couponDiscount, floored at zero and rounded to cents.
     */
    private data class UpgradeCost(
        val diffPrice: Double,
        val planPrice: Double,
        val extraDevicePrice: Double,
        val couponDiscount: Double,
        val expectedPrice: Double,
    )

    companion object {
        private const val DEFAULT_DEVICE_COUNT = 1
        private const val VIP_LEVEL = 1
        private const val SVIP_LEVEL = 2
        internal const val STATUS_UNUSED = 1
        private const val DIRECT_COUPON_TYPE = 1
        private const val BUY_GUIDE_LOG_TYPE = 3
        /**
         * Companion storage shared by every instance in the process, so a recreated fragment can
         * render the last plan response at once. fetchRechargePlans compares new responses against
         * it.
         */
        private var tempRechargeListCache: String? = null
        /**
         * Coupon response text. loadCouponCache reads only this and has no persistent fallback.
         */
        private var tempCouponListCache: String? = null
    }

    enum class Level {
        VIP,
        SVIP
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, which
     * the Activity Result API requires.
     */
    private val couponSelectLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                return@registerForActivityResult
            }
            val data: Intent = result.data ?: return@registerForActivityResult
            // The coupon screen reported nothing usable, so both the choice and the list are
            // cleared. No coupon can match until fetchCoupons next fills the list.
            if (data.getBooleanExtra("no_usable_coupon", false)) {
                selectedCoupon = null
                coupons = emptyList()
                renderCouponMatch()
                return@registerForActivityResult
            }
            // planIds is set to the plan selected when the result arrives, so the coupon counts
            // only for that plan. isUsableFor still checks ruleValue against the current base
            // amount.
            selectedCoupon = CouponItem(
                id = data.getIntExtra("coupon_id", 0),
                name = data.getStringExtra("coupon_name").orEmpty().ifBlank { "" },
                value = data.getDoubleExtra("coupon_value", 0.0),
                ruleValue = data.getDoubleExtra("coupon_rule_value", 0.0),
                useType = data.getIntExtra("coupon_use_type", DIRECT_COUPON_TYPE),
                planIds = currentSelectedPlan()?.let { setOf(it.id) }.orEmpty(),
            )
            // If the returned coupon fails isUsableFor, renderCouponMatch falls back to the best
            // coupon in the list.
            renderCouponMatch()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_buy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the caches are parsed so parseRechargeData can adjust the default level when
        // that level has no plans.
        applyDefaultRechargeLevel()
        // Must come before any render or listener setup, because those read the lateinit views.
        bindViews(view)
        applyWindowInsets()
        setupListeners()
        // Cached plans are drawn at once, with an empty state when there are none, and
        // refreshBuyData then replaces them if the server text differs.
        if (!loadRechargeCache()) {
            renderEmpty()
        } else {
            renderPlans()
        }
        loadCouponCache()
        refreshBuyData()
        startPackagePageTiming()
        maybeShowBuyGuide()
    }

    override fun onResume() {
        super.onResume()
        // Restarts timing on every resume. startPackagePageTiming itself skips the restart while
        // the fragment is hidden.
        startPackagePageTiming()
        // The first resume follows onViewCreated, which already fetched data and tried the guide.
        if (!hasHandledInitialResume) {
            hasHandledInitialResume = true
            return
        }
        // A hidden fragment is refreshed by onHiddenChanged when it is shown again instead. The
        // isInitialized check avoids touching views before bindViews.
        if (!isHidden && ::buyRoot.isInitialized) {
            refreshBuyData()
            maybeShowBuyGuide()
        }
    }

    override fun onPause() {
        // Reported before super so the view lifecycle scope used for the report is still active.
        reportPackagePageDuration()
        super.onPause()
    }

    override fun onDestroyView() {
        // The overlay lives in the activity decor view, not in this fragment's view, so it has to
        // be removed by hand or it would stay on screen after the view is gone.
        buyGuideShowing = false
        buyGuideOverlay?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
        buyGuideOverlay = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Hiding ends the visible stretch just like a pause. Showing starts a new one and
            // refreshes data.
            reportPackagePageDuration()
        } else if (::buyRoot.isInitialized) {
            startPackagePageTiming()
            refreshBuyData()
            maybeShowBuyGuide()
        }
    }

    private fun refreshBuyData() {
        fetchRechargePlans()
        fetchCoupons()
    }

    /**
     * Accepts a plan id and coupon from another screen's intent. Both a positive buy_plan_id and a
     * buy_coupon_value extra are needed, otherwise the intent is ignored. The pair is applied now
     * if loaded plans contain the id, or else on the next parse.
     */
    fun applyExternalSelection(intent: Intent) {
        val planId = intent.getIntExtra("buy_plan_id", 0)
        if (planId <= 0 || !intent.hasExtra("buy_coupon_value")) {
            return
        }
        pendingPlanId = planId
        pendingCoupon = CouponItem(
            id = intent.getIntExtra("buy_coupon_id", 0),
            name = intent.getStringExtra("buy_coupon_name").orEmpty().ifBlank { "" },
            value = intent.getDoubleExtra("buy_coupon_value", 0.0),
            ruleValue = intent.getDoubleExtra("buy_coupon_rule_value", 0.0),
            useType = intent.getIntExtra("buy_coupon_use_type", DIRECT_COUPON_TYPE),
            planIds = if (planId > 0) setOf(planId) else emptySet(),
        )
        applyPendingExternalSelection()
        // A cleared pendingPlanId means the pair was applied just now. The views are redrawn only
        // if they exist. If the id was not found, the pair stays pending and nothing is drawn.
        if (pendingPlanId == null && ::buyRoot.isInitialized) {
            renderPlans()
            renderCouponMatch()
        }
    }

    private fun fetchRechargePlans() {
        // Tied to the view lifecycle so the request is cancelled with the view. The network call
        // runs on IO, and parsing and rendering run back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { loadRechargeResponse() }
            // A failed request leaves the cached plans on screen.
            if (response.code != 200) {
                return@launch
            }
            val obj = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            val responseText = obj.toString()
            // Re-parses only when the text changed or nothing is loaded yet. Parsing resets the
            // device count, so an unchanged response keeps the user's current choices.
            if (responseText != tempRechargeListCache || vipPlans.isEmpty() && svipPlans.isEmpty()) {
                tempRechargeListCache = responseText
                // Also saved to ApiStorage so loadRechargeCache has a fallback when the companion
                // cache is empty.
                ApiStorage.rechargeListCache = responseText
                parseRechargeData(obj)
                applyPendingExternalSelection()
                renderPlans()
                renderCouponMatch()
            }
        }
    }

    /**
     * Prefers the companion cache and falls back to ApiStorage. A blank or unparsable cache
     * returns false, and so does one in which both lists parse to empty, which makes onViewCreated
     * render the empty state.
     */
    private fun loadRechargeCache(): Boolean {
        val cacheText = tempRechargeListCache.orEmpty().ifBlank {
            ApiStorage.rechargeListCache.orEmpty()
        }
        if (cacheText.isBlank()) {
            return false
        }
        val obj = runCatching { JsonParser.parseString(cacheText).takeIf { it.isJsonObject }?.asJsonObject }
            .getOrNull() ?: return false
        // Promoted into the companion cache so the next network response is compared against the
        // text that is on screen.
        tempRechargeListCache = cacheText
        parseRechargeData(obj)
        applyPendingExternalSelection()
        return vipPlans.isNotEmpty() || svipPlans.isNotEmpty()
    }

    /**
     * Replaces both plan lists and then keeps the selection valid. For example, with SVIP
     * selected, an empty svip_list and three VIP plans, the level becomes VIP. Index 2 with one
     * plan becomes 0, and with both lists empty lastIndex is -1, which is coerced to 0.
     */
    private fun parseRechargeData(data: JsonObject) {
        vipPlans = parsePlans(data.getAsJsonArray("vip_list"))
        svipPlans = parsePlans(data.getAsJsonArray("svip_list"))
        currentLevel = if (currentLevel == Level.SVIP && svipPlans.isEmpty() && vipPlans.isNotEmpty()) {
            Level.VIP
        } else if (currentLevel == Level.VIP && vipPlans.isEmpty() && svipPlans.isNotEmpty()) {
            Level.SVIP
        } else {
            currentLevel
        }
        selectedPlanIndex = selectedPlanIndex.coerceAtMost(currentPlans().lastIndex.coerceAtLeast(0))
        // Every parse resets the device count to the selected plan's minimum.
        resetDeviceCountForSelectedPlan()
    }

    /**
     * Only the in-process cache is read, and blank or unparsable text leaves coupons empty.
     */
    private fun loadCouponCache() {
        val cacheText = tempCouponListCache.orEmpty()
        if (cacheText.isNotBlank()) {
            val obj = runCatching { JsonParser.parseString(cacheText).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
            if (obj != null) {
                coupons = parseCouponList(obj)
                renderCouponMatch()
            }
        }
    }

    /**
     * A non-object payload gives an empty text and an empty list, which still replaces the cache.
     */
    private fun fetchCoupons() {
        viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { loadCouponResponse() }
            if (response.code != 200) {
                return@launch
            }
            val obj = response.data?.takeIf { it.isJsonObject }?.asJsonObject
            val responseText = obj?.toString().orEmpty()
            // The empty-list check forces a re-parse after coupons was cleared or replaced by an
            // external coupon, even when the text is unchanged.
            if (responseText != tempCouponListCache || coupons.isEmpty()) {
                tempCouponListCache = responseText
                coupons = parseCouponList(obj)
                renderCouponMatch()
            }
        }
    }

    /**
     * Needs both pending values. VIP is checked first, so an id found in both lists selects VIP.
     * An id found in neither list returns early and keeps the pair for the next parse.
     */
    private fun applyPendingExternalSelection() {
        val targetPlanId = pendingPlanId ?: return
        val externalCoupon = pendingCoupon ?: return
        val vipIndex = vipPlans.indexOfFirst { it.id == targetPlanId }
        val svipIndex = svipPlans.indexOfFirst { it.id == targetPlanId }
        when {
            vipIndex >= 0 -> {
                currentLevel = Level.VIP
                selectedPlanIndex = vipIndex
            }
            svipIndex >= 0 -> {
                currentLevel = Level.SVIP
                selectedPlanIndex = svipIndex
            }
            else -> {
                return
            }
        }
        selectedCoupon = externalCoupon
        // The coupon list is reduced to the external coupon, so renderCouponMatch can pick only it
        // until fetchCoupons next accepts a response.
        coupons = listOf(externalCoupon)
        // Device count follows the newly selected plan's minimum.
        resetDeviceCountForSelectedPlan()
        pendingPlanId = null
        pendingCoupon = null
    }

    private fun startPackagePageTiming() {
        if (isHidden) {
            return
        }
        packagePageEnterAt = System.currentTimeMillis()
    }

    /**
     * Clears the start time before reporting, so a second pause or hide without a new start sends
     * nothing. For example, 500 ms visible gives 0 seconds, coerced to 1, and 61,900 ms gives 61.
     */
    private fun reportPackagePageDuration() {
        val enterAt = packagePageEnterAt
        if (enterAt <= 0L) {
            return
        }
        packagePageEnterAt = 0L
        val durationSeconds = ((System.currentTimeMillis() - enterAt) / 1000L).coerceAtLeast(1L)
        viewLifecycleOwner.lifecycleScope.launch {
            reportPackageDurationRequest(durationSeconds)
        }
    }

    /**
     * Shows a one-time guide overlay over the level tabs and the privilege panel. The early checks
     * avoid posting at all when the guide was shown, is showing, or its target views are not
     * bound.
     */
    private fun maybeShowBuyGuide() {
        if (!isAdded || view == null || isHidden || buyGuideShowing || ApiStorage.isBuyGuideShown ||
            !::buyVipTypeTabs.isInitialized || !::buyPrivilegePanel.isInitialized
        ) {
            return
        }
        val decorView = activity?.window?.decorView as? ViewGroup ?: return
        // Posted so it runs after the current layout pass, when the target views have positions.
        // The same conditions are checked again because the fragment may be hidden or detached by
        // then.
        decorView.post {
            if (!isAdded || view == null || isHidden || buyGuideShowing || ApiStorage.isBuyGuideShown) {
                return@post
            }
            // Marked as shown before the overlay appears, so the guide is not offered again even
            // if the user never finishes it.
            ApiStorage.isBuyGuideShown = true
            val overlay = HomeGuideOverlayView(requireContext())
            overlay.setSteps(
                listOf(
                    HomeGuideOverlayView.Step(buyVipTypeTabs, "这里可以切换要购买的会员类型", null, 8f),
                    HomeGuideOverlayView.Step(buyPrivilegePanel, "这里可以查看两种会员的权益", null, 8f, true, false),
                ),
            )
            overlay.setShowSkipButton(false)
            overlay.setFinalButtonText("")
            overlay.setOnFinished { completeBuyGuide() }
            overlay.setOnSkipped { completeBuyGuide() }
            buyGuideShowing = true
            buyGuideOverlay = overlay
            // Added to the decor view so it covers the whole activity, including areas outside
            // this fragment.
            decorView.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.bringToFront()
        }
    }

    /**
     * Reached from both finish and skip. It removes the overlay and sends a guide record of type
     * BUY_GUIDE_LOG_TYPE.
     */
    private fun completeBuyGuide() {
        buyGuideShowing = false
        val overlay = buyGuideOverlay
        buyGuideOverlay = null
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        reportGuideRecord(BUY_GUIDE_LOG_TYPE)
    }

    private fun reportGuideRecord(logType: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            reportGuideRecordRequest(logType)
        }
    }

    private fun applyWindowInsets() {
        // Padding is always the stored base plus the current status bar inset, so repeated inset
        // dispatches do not stack. Returning the insets unconsumed lets child views receive them
        // too.
        ViewCompat.setOnApplyWindowInsetsListener(buyRoot) { view, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingStart, basePaddingTop + statusBarTop, view.paddingEnd, view.paddingBottom)
            insets
        }
        // Asks for an inset pass now so the padding is applied even if insets were already
        // dispatched before the listener was set.
        buyRoot.requestApplyInsets()
    }

    private fun bindViews(view: View) {
        buyRoot = view.findViewById(R.id.buyRoot)
        buyVipTypeTabs = view.findViewById(R.id.buyVipTypeTabs)
        buyPrivilegePanel = view.findViewById(R.id.buyPrivilegePanel)
        tabSvipTouch = view.findViewById(R.id.tabSvipTouch)
        tabVipTouch = view.findViewById(R.id.tabVipTouch)
        tabSvip = view.findViewById(R.id.tabSvip)
        tabVip = view.findViewById(R.id.tabVip)
        tabSvipIndicator = view.findViewById(R.id.tabSvipIndicator)
        tabVipIndicator = view.findViewById(R.id.tabVipIndicator)
        btnBuyAction = view.findViewById(R.id.btnBuyAction)
        tvBuyActionLabel = view.findViewById(R.id.tvBuyActionLabel)
        tvBuyActionCurrency = view.findViewById(R.id.tvBuyActionCurrency)
        tvBuyActionPrice = view.findViewById(R.id.tvBuyActionPrice)
        btnDeviceMinus = view.findViewById(R.id.btnDeviceMinus)
        btnDevicePlus = view.findViewById(R.id.btnDevicePlus)
        tvDeviceCount = view.findViewById(R.id.tvDeviceCount)
        tvDeviceTitle = view.findViewById(R.id.tvDeviceTitle)
        tvDeviceDesc = view.findViewById(R.id.tvDeviceDesc)
        buyCouponRow = view.findViewById(R.id.buyCouponRow)
        tvCouponName = view.findViewById(R.id.tvCouponName)
        tvCouponDeduct = view.findViewById(R.id.tvCouponDeduct)
        tvCouponUnit = view.findViewById(R.id.tvCouponUnit)
        // A blank tip leaves both tip views with their layout text.
        applyRechargeTip(view)
        // Read after the layout is inflated and before any inset listener changes the padding.
        basePaddingTop = buyRoot.paddingTop

        planMonthly = PlanViews(
            root = view.findViewById(R.id.planMonthly),
            background = view.findViewById(R.id.planMonthlyBg),
            title = view.findViewById(R.id.planMonthlyTitle),
            gift = view.findViewById(R.id.planMonthlyGift),
            currency = view.findViewById(R.id.planMonthlyCurrency),
            price = view.findViewById(R.id.planMonthlyPrice),
            desc = view.findViewById(R.id.planMonthlyDesc),
            recommend = view.findViewById(R.id.planMonthlyRecommend),
        )
        planQuarterly = PlanViews(
            root = view.findViewById(R.id.planQuarterly),
            background = view.findViewById(R.id.planQuarterlyBg),
            title = view.findViewById(R.id.planQuarterlyTitle),
            gift = view.findViewById(R.id.planQuarterlyGift),
            currency = view.findViewById(R.id.planQuarterlyCurrency),
            price = view.findViewById(R.id.planQuarterlyPrice),
            desc = view.findViewById(R.id.planQuarterlyDesc),
            recommend = view.findViewById(R.id.planQuarterlyRecommend),
        )
        planYearly = PlanViews(
            root = view.findViewById(R.id.planYearly),
            background = view.findViewById(R.id.planYearlyBg),
            title = view.findViewById(R.id.planYearlyTitle),
            gift = view.findViewById(R.id.planYearlyGift),
            currency = view.findViewById(R.id.planYearlyCurrency),
            price = view.findViewById(R.id.planYearlyPrice),
            desc = view.findViewById(R.id.planYearlyDesc),
            recommend = view.findViewById(R.id.planYearlyRecommend),
        )
    }

    private fun applyRechargeTip(root: View) {
        val tip = ApiStorage.rechargeTip.orEmpty()
        if (tip.isBlank()) {
            return
        }
        root.findViewById<TextView>(R.id.tvRechargeTipHidden).text = tip
        root.findViewById<TextView>(R.id.tvRechargeTip).text = tip
    }

    private fun setupListeners() {
        tabSvipTouch.setOnClickListener { switchLevel(Level.SVIP) }
        tabVipTouch.setOnClickListener { switchLevel(Level.VIP) }
        // The cards map to fixed indices. A card with no plan is INVISIBLE and cannot be clicked.
        planMonthly.root.setOnClickListener { selectPlan(0) }
        planQuarterly.root.setOnClickListener { selectPlan(1) }
        planYearly.root.setOnClickListener { selectPlan(2) }
        btnDeviceMinus.setOnClickListener {
            // With no plan, the lower bound is DEFAULT_DEVICE_COUNT and the plus button has no
            // upper bound.
            val minDeviceCount = currentSelectedPlan()?.deviceNum ?: DEFAULT_DEVICE_COUNT
            if (deviceCount > minDeviceCount) {
                deviceCount -= 1
                // The base amount depends on the device count, so coupon eligibility through
                // ruleValue and the price must both be recomputed.
                renderCouponMatch()
            }
        }
        btnDevicePlus.setOnClickListener {
            val maxDeviceCount = currentSelectedPlan()?.maxDeviceNum ?: Int.MAX_VALUE
            if (deviceCount < maxDeviceCount) {
                deviceCount += 1
                renderCouponMatch()
            }
        }
        buyCouponRow.setOnClickListener {
            val plan = currentSelectedPlan()
            val intent = Intent(requireContext(), CouponSelectActivity::class.java).apply {
                // Sends the base amount including extra devices, which is the same amount that
                // isUsableFor tests ruleValue against.
                putExtra("plan_price", plan?.let { currentCouponBaseAmount(it) } ?: 0.0)
                putExtra("plan_id", plan?.id ?: 0)
                // Matches isUsableFor, which allows only direct coupons while the upgrade notice
                // applies.
                putExtra("direct_coupon_only", shouldShowVipUpgradeNotice())
            }
            couponSelectLauncher.launch(intent)
        }
        btnBuyAction.setOnClickListener {
            // Does nothing when no plan is selected.
            val plan = currentSelectedPlan() ?: return@setOnClickListener
            recordBuyButtonClick(plan)
            if (shouldShowVipUpgradeNotice()) {
                showVipUpgradeNoticeDialog(plan)
            } else {
                openPayConfirm(plan)
            }
        }
    }

    /**
     * Picking the level already shown does nothing. Otherwise the first plan is selected, the
     * chosen coupon is dropped and the device count goes back to that plan's minimum.
     */
    private fun switchLevel(level: Level) {
        if (currentLevel == level) {
            return
        }
        currentLevel = level
        selectedPlanIndex = 0
        selectedCoupon = null
        resetDeviceCountForSelectedPlan()
        renderPlans()
        renderCouponMatch()
    }

    /**
     * Same resets as switchLevel but within the current level. Re-tapping the selected card does
     * nothing.
     */
    private fun selectPlan(index: Int) {
        if (selectedPlanIndex == index) {
            return
        }
        selectedPlanIndex = index
        selectedCoupon = null
        resetDeviceCountForSelectedPlan()
        renderPlans()
        renderCouponMatch()
    }

    private fun recordBuyButtonClick(plan: Plan) {
        // Records the same amount the user will see next, either the upgrade total or the normal
        // price after the matched coupon.
        val payAmount = if (shouldShowVipUpgradeNotice()) {
            calculateVipUpgradeCost(plan).expectedPrice
        } else {
            calculatePayAmount(plan, matchedCoupon)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            recordBuyButtonRequest(plan, payAmount)
        }
    }

    /**
     * overridePrice is used by the upgrade dialog to pass its computed total. Otherwise the normal
     * price with matchedCoupon is sent. A coupon id is added only when it is positive.
     */
    private fun openPayConfirm(plan: Plan, overridePrice: Double? = null) {
        val intent = Intent(requireContext(), PayConfirmActivity::class.java).apply {
            putExtra("plan_id", plan.id)
            putExtra("plan_name", plan.name)
            putExtra("plan_price", overridePrice ?: calculatePayAmount(plan, matchedCoupon))
            putExtra("plan_level", currentLevel.name)
            putExtra("device_num", deviceCount)
            matchedCoupon?.id?.takeIf { it > 0 }?.let { putExtra("coupon_id", it) }
        }
        startActivity(intent)
    }

    /**
     * Binds plans to the three cards by position. With fewer than three plans the leftover cards
     * go INVISIBLE and keep their space, and plans beyond the third are not shown.
     */
    private fun renderPlans() {
        renderTabs()
        val plans = currentPlans()
        if (plans.isEmpty()) {
            renderEmpty()
            return
        }
        selectedPlanIndex = selectedPlanIndex.coerceAtMost(plans.lastIndex)
        listOf(planMonthly, planQuarterly, planYearly).forEachIndexed { index, views ->
            val plan = plans.getOrNull(index)
            if (plan == null) {
                views.root.visibility = View.INVISIBLE
            } else {
                views.root.visibility = View.VISIBLE
                bindPlan(views, plan, index == selectedPlanIndex)
            }
        }
        // Safe because the list is non-empty and the index was clamped above.
        val selectedPlan = plans[selectedPlanIndex]
        tvBuyActionLabel.text = selectedPlan.name
        tvBuyActionCurrency.text = ""
        renderSelectedPrice()
        // renderCouponMatch ends by calling renderSelectedPrice again, so the final price uses the
        // fresh matchedCoupon.
        renderCouponMatch()
    }

    /**
     * With no plan selected, renderCouponMatch clears matchedCoupon and its price step writes 0
     * again.
     */
    private fun renderEmpty() {
        listOf(planMonthly, planQuarterly, planYearly).forEach { it.root.visibility = View.INVISIBLE }
        tvBuyActionLabel.text = ""
        tvBuyActionCurrency.text = ""
        tvBuyActionPrice.text = "0"
        renderDeviceCount(null)
        renderCouponMatch()
    }

    /**
     * Only the selected tab gets the active image and a visible indicator.
     */
    private fun renderTabs() {
        val svipSelected = currentLevel == Level.SVIP
        tabSvip.setImageResource(if (svipSelected) R.drawable.svip_act else R.drawable.svip_inact)
        tabVip.setImageResource(if (svipSelected) R.drawable.vip_inact else R.drawable.vip_act)
        tabSvipIndicator.visibility = if (svipSelected) View.VISIBLE else View.INVISIBLE
        tabVipIndicator.visibility = if (svipSelected) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Cards are rebound on every render, so every property that depends on the plan is set on both
     * branches rather than left from a previous plan.
     */
    private fun bindPlan(planViews: PlanViews, plan: Plan, selected: Boolean) {
        applyPlanState(planViews, selected)
        planViews.title.text = plan.name
        planViews.title.setTypeface(null, Typeface.BOLD)
        planViews.currency.text = ""
        planViews.price.text = formatPrice(plan.price)
        planViews.currency.setTypeface(null, Typeface.BOLD)
        planViews.price.setTypeface(null, Typeface.BOLD)
        val originalText = buildOriginalPriceText(plan)
        planViews.gift?.run {
            setTypeface(null, Typeface.NORMAL)
            // The strike-through flag is removed as well as added because the same TextView may
            // earlier have shown a different plan with an original price.
            paintFlags = if (originalText.isBlank()) {
                paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            text = originalText.ifBlank { " " }
            visibility = if (originalText.isBlank()) View.INVISIBLE else View.VISIBLE
        }
        val introduce = buildDescText(plan)
        planViews.desc?.run {
            text = introduce.ifBlank { " " }
            setTypeface(null, Typeface.BOLD)
            visibility = if (introduce.isBlank()) View.INVISIBLE else View.VISIBLE
        }
        planViews.recommend?.run {
            setTypeface(null, Typeface.BOLD)
            // The recommend badge uses GONE, while gift and desc use INVISIBLE and keep their
            // space.
            visibility = if (plan.recommend) View.VISIBLE else View.GONE
        }
    }

    private fun applyPlanState(plan: PlanViews, selected: Boolean) {
        // Selected cards use the first card drawable with light text, and unselected ones use the
        // second with dark text. The colour values are ARGB ints.
        val bgRes = if (selected) {
            R.drawable.buy_card_1
        } else {
            R.drawable.buy_card_2
        }
        val textColor = if (selected) {
            0xFFFFFFFF.toInt()
        } else {
            0xFF333333.toInt()
        }
        val giftColor = if (selected) {
            0xD9FFFAFF.toInt()
        } else {
            0xFF696969.toInt()
        }
        val desColor = if (selected) {
            0xFFE4FFF9.toInt()
        } else {
            0xFF333333.toInt()
        }
        plan.background.setImageResource(bgRes)
        plan.title.setTextColor(textColor)
        plan.currency.setTextColor(textColor)
        plan.price.setTextColor(textColor)
        plan.gift?.setTextColor(giftColor)
        plan.desc?.setTextColor(desColor)
    }

    /**
     * Raises deviceCount to the plan minimum before drawing. Each button is dimmed to 0.45 alpha
     * and disabled at its bound. For example, with a minimum of 2, a maximum of 5 and a count of
     * 2, minus is disabled and plus is enabled.
     */
    private fun renderDeviceCount(plan: Plan?) {
        val minDeviceCount = plan?.deviceNum ?: DEFAULT_DEVICE_COUNT
        if (deviceCount < minDeviceCount) {
            deviceCount = minDeviceCount
        }
        val planDeviceCount = plan?.planDeviceNum ?: DEFAULT_DEVICE_COUNT
        tvDeviceCount.text = deviceCount.toString()
        tvDeviceTitle.text = "${minDeviceCount}"
        // The per-device price falls back to 0 when no plan is selected.
        tvDeviceDesc.text = "${formatPrice(plan?.devicePrice ?: 0.0)}元，可以多设备使用"
        tvDeviceTitle.text = "${planDeviceCount}"
        btnDeviceMinus.alpha = if (deviceCount > minDeviceCount) 1f else 0.45f
        btnDeviceMinus.isEnabled = deviceCount > minDeviceCount
        val maxDeviceNum = plan?.maxDeviceNum ?: Int.MAX_VALUE
        btnDevicePlus.alpha = if (deviceCount < maxDeviceNum) 1f else 0.45f
        btnDevicePlus.isEnabled = deviceCount < maxDeviceNum
    }

    private fun renderSelectedPrice() {
        val plan = currentSelectedPlan()
        renderDeviceCount(plan)
        // Without a plan calculatePayAmount returns 0, so the label shows 0.
        tvBuyActionPrice.text = formatPrice(calculatePayAmount(plan, matchedCoupon))
    }

    /**
     * A selected coupon is kept if still usable, otherwise the usable coupon with the largest
     * discount is chosen. For example, with a base of 30, a fixed 5 coupon and a type 2 coupon of
     * value 8 (discount (10-8)*30/10 = 6), the type 2 coupon wins.
     */
    private fun renderCouponMatch() {
        val plan = currentSelectedPlan()
        val baseAmount = plan?.let { currentCouponBaseAmount(it) } ?: 0.0
        val selected = selectedCoupon
        val selectedUsable = selected != null && plan != null && isUsableFor(selected, plan, baseAmount)
        matchedCoupon = if (plan == null) {
            null
        } else if (selectedUsable) {
            selected
        } else {
            coupons
                .filter { isUsableFor(it, plan, baseAmount) }
                .maxByOrNull { discountAmount(it, baseAmount) }
        }
        // A zero base shows the no-coupon text even if matchedCoupon is set, since its discount is
        // then clamped to 0.
        if (matchedCoupon == null || baseAmount <= 0.0) {
            tvCouponName.text = "暂无可用优惠券"
            tvCouponName.setTextColor(0xFF999999.toInt())
            tvCouponDeduct.visibility = View.GONE
            tvCouponUnit.visibility = View.GONE
        } else {
            val coupon = requireNotNull(matchedCoupon)
            tvCouponName.text = coupon.name
            tvCouponName.setTextColor(0xFF029D72.toInt())
            tvCouponDeduct.text = "-${formatPrice(discountAmount(coupon, baseAmount))}"
            tvCouponDeduct.visibility = View.VISIBLE
            tvCouponUnit.visibility = View.VISIBLE
        }
        // Runs last so the price label reflects the coupon just matched.
        renderSelectedPrice()
    }

    private fun shouldShowVipUpgradeNotice(): Boolean {
        // True only for a user whose paid level is VIP while the SVIP tab is selected.
        return ApiStorage.userPaidVipLevel == VIP_LEVEL && currentLevel == Level.SVIP
    }

    /**
     * Example: the cheapest VIP plan 30 for 30 days gives 1.00 a day, and the cheapest SVIP plan
     * 45 for 30 days gives 1.50. Ten remaining days give a diff of 5.00. For a plan of 45 with 3
     * devices, 2 included and 10 per extra device, the total is 60, and a direct coupon of 8
     * leaves 52.
     */
    private fun calculateVipUpgradeCost(plan: Plan): UpgradeCost {
        val remainingDays = calculateVipRemainingDays()
        val vipDailyPrice = lowestPackageDailyPrice(vipPlans)
        val svipDailyPrice = lowestPackageDailyPrice(svipPlans)
        // A negative daily difference becomes zero, so an SVIP rate below the VIP rate adds
        // nothing.
        val diffPrice = ((svipDailyPrice - vipDailyPrice).coerceAtLeast(0.0) * remainingDays).coerceAtLeast(0.0)
            .roundMoney()
        val planPrice = plan.price.roundMoney()
        val extraDeviceNum = (deviceCount - plan.planDeviceNum).coerceAtLeast(0)
        val extraDevicePrice = (extraDeviceNum * plan.devicePrice).roundMoney()
        val totalPrice = (diffPrice + planPrice + extraDevicePrice).roundMoney()
        // Only direct coupons count here, and their discount is taken from the full total
        // including the diff, unlike calculatePayAmount.
        val couponDiscount = matchedCoupon
            ?.takeIf { it.useType == DIRECT_COUPON_TYPE }
            ?.let { discountAmount(it, totalPrice) }
            .orZero()
            .roundMoney()
        val expectedPrice = (totalPrice - couponDiscount).coerceAtLeast(0.0).roundMoney()
        return UpgradeCost(
            diffPrice = diffPrice,
            planPrice = planPrice,
            extraDevicePrice = extraDevicePrice,
            couponDiscount = couponDiscount,
            expectedPrice = expectedPrice,
        )
    }

    /**
     * Picks the plan with the lowest total price, not the lowest daily rate, skipping plans with
     * zero days or price. For example, 30 for 30 days and 300 for 365 days picks the first, giving
     * 1.00. An empty list gives 0.
     */
    private fun lowestPackageDailyPrice(plans: List<Plan>): Double {
        return plans
            .filter { it.days > 0 && it.price > 0.0 }
            .minByOrNull { it.price }
            ?.let { (it.price / it.days).roundMoney() }
            .orZero()
    }

    /**
     * The expiry values are treated as epoch seconds. Partial days round up, so 1.5 days left
     * counts as 2. Days still covered by an SVIP trial are subtracted, so 10 paid days with 3
     * trial days give 7.
     */
    private fun calculateVipRemainingDays(): Int {
        val paidExpiredAt = ApiStorage.userPaidExpiredAt
        if (paidExpiredAt <= 0L) {
            return 0
        }
        val paidRemainingMillis = paidExpiredAt * 1000L - System.currentTimeMillis()
        if (paidRemainingMillis <= 0L) {
            return 0
        }
        val paidRemainingDays = (paidRemainingMillis / DateUtils.DAY_IN_MILLIS).toInt() + 1
        val trialExpiredAt = ApiStorage.userTrialExpiredAt
        val trialRemainingDays = if (ApiStorage.userTrialVipLevel == SVIP_LEVEL && trialExpiredAt > 0L) {
            val trialRemainingMillis = trialExpiredAt * 1000L - System.currentTimeMillis()
            if (trialRemainingMillis > 0L) {
                (trialRemainingMillis / DateUtils.DAY_IN_MILLIS).toInt() + 1
            } else {
                0
            }
        } else {
            0
        }
        return (paidRemainingDays - trialRemainingDays).coerceAtLeast(0)
    }

    private fun showVipUpgradeNoticeDialog(plan: Plan) {
        val context = context ?: return
        val dialog = Dialog(context, R.style.VipSvipNoticeDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogView = layoutInflater.inflate(R.layout.dialog_vip_svip_notice, null)
        // The dialog width is the screen width minus 60dp, and never less than 1 pixel.
        val horizontalMarginPx = (60 * resources.displayMetrics.density).toInt()
        val dialogWidthPx = (resources.displayMetrics.widthPixels - horizontalMarginPx).coerceAtLeast(1)
        dialogView.layoutParams = ViewGroup.LayoutParams(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setContentView(dialogView)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The cost is computed once when the dialog is built, and the confirm button passes that
        // same expectedPrice to the pay screen.
        val upgradeCost = bindVipUpgradeNoticeCost(dialogView, plan)
        dialogView.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm).setOnClickListener {
            dialog.dismiss()
            openPayConfirm(plan, upgradeCost.expectedPrice)
        }
        dialogView.findViewById<ImageView>(R.id.btnVipSvipNoticeClose).visibility = View.GONE
        // The window size and gravity are applied again when the dialog is shown.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }
        }
        dialog.show()
    }

    private fun bindVipUpgradeNoticeCost(dialogView: View, plan: Plan): UpgradeCost {
        val upgradeCost = calculateVipUpgradeCost(plan)
        dialogView.findViewById<TextView>(R.id.tvVipSvipDiffPrice).text =
            "VIP 剩余时长升级差价：¥${formatMoney(upgradeCost.diffPrice)}"
        dialogView.findViewById<TextView>(R.id.tvVipSvipPlanPrice).text =
            "${formatUpgradePlanPrice(upgradeCost)}"
        // No discount text is added when the coupon discount is zero.
        val discountText = upgradeCost.couponDiscount
            .takeIf { it > 0.0 }
            ?.let { "${formatMoney(it)}" }
            .orEmpty()
        dialogView.findViewById<TextView>(R.id.tvVipSvipExpectedPrice).text =
            "${formatMoney(upgradeCost.expectedPrice)}$discountText"
        return upgradeCost
    }

    private fun formatUpgradePlanPrice(upgradeCost: UpgradeCost): String {
        val text = "${formatMoney(upgradeCost.planPrice)}"
        // The extra device charge is appended only when it is positive.
        return if (upgradeCost.extraDevicePrice > 0.0) {
            "$text${formatMoney(upgradeCost.extraDevicePrice)}"
        } else {
            text
        }
    }

    /**
     * Entries that are not objects, or that lack an id or name, are skipped. Prices, days and
     * device values fall back to 0 or the default count when missing or unparsable.
     */
    private fun parsePlans(array: JsonArray?): List<Plan> {
        array ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = obj.get("")?.takeIf { !it.isJsonNull }?.asInt ?: return@mapNotNull null
            val name = obj.get("name")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
            Plan(
                id = id,
                name = name,
                originalPrice = obj.readDouble("original_price").takeIf { it > 0.0 } ?: obj.readDouble("originalPrice"),
                price = obj.readDouble("price"),
                days = obj.readInt("days"),
                deductPrice = obj.readDouble("deduct_price"),
                recommend = obj.readInt("recommend") == 1,
                introduce = obj.get("introduce")?.takeIf { !it.isJsonNull }?.asString,
                content = obj.get("content")?.takeIf { !it.isJsonNull }?.asString,
                deviceNum = obj.readInt("min_device_num").takeIf { it > 0 }
                    ?: obj.readInt("device_num").takeIf { it > 0 }
                    ?: DEFAULT_DEVICE_COUNT,
                planDeviceNum = obj.readInt("plan_device_num").takeIf { it > 0 }
                    ?: obj.readInt("base_device_num").takeIf { it > 0 }
                    ?: obj.readInt("device_num").takeIf { it > 0 }
                    ?: DEFAULT_DEVICE_COUNT,
                maxDeviceNum = obj.readInt("max_device_num").takeIf { it > 0 }
                    ?: (
                        (
                            obj.readInt("plan_device_num").takeIf { it > 0 }
                                ?: obj.readInt("device_num").takeIf { it > 0 }
                                ?: DEFAULT_DEVICE_COUNT
                            ) + obj.readInt("max_extra_device_num").coerceAtLeast(0)
                        ),
                devicePrice = obj.readDouble("device_price"),
            )
        }
    }

    /**
     * Accepts the list either at the top level or nested under a data object. A missing or
     * non-array list gives an empty result, and non-object entries are skipped.
     */
    private fun parseCouponList(data: JsonObject?): List<CouponItem> {
        val listJson = data?.get("list")
            ?: data?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.get("list")
            ?: return emptyList()
        val jsonArray = listJson.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        val list = mutableListOf<CouponItem>()
        for (element in jsonArray) {
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            list.add(
                CouponItem(
                    id = obj.readInt(""),
                    name = obj.readString("name").ifBlank { "" },
                    value = obj.readDouble("value"),
                    ruleValue = obj.readDouble("rule_value"),
                    useType = obj.readInt("use_type").takeIf { it != 0 } ?: DIRECT_COUPON_TYPE,
                    planIds = obj.readIntSet("plan_ids"),
                ),
            )
        }
        return list
    }

    /**
     * While the upgrade notice applies only direct coupons qualify. The threshold is inclusive, so
     * a ruleValue of 50 accepts a base of 50 but not 49.9.
     */
    private fun isUsableFor(coupon: CouponItem, plan: Plan, baseAmount: Double): Boolean {
        if (shouldShowVipUpgradeNotice() && coupon.useType != DIRECT_COUPON_TYPE) {
            return false
        }
        val planMatched = coupon.planIds.isEmpty() || coupon.planIds.contains(plan.id)
        return planMatched && baseAmount >= coupon.ruleValue
    }

    /**
     * Type 2 takes (10 - value) tenths off, so value 8 on 50 gives 10. The result is clamped to
     * 0..planPrice, so a fixed 60 on 50 gives 50.
     */
    private fun discountAmount(coupon: CouponItem, planPrice: Double): Double {
        val discount = if (coupon.useType == 2) {
            (10.0 - coupon.value) * planPrice / 10.0
        } else {
            coupon.value
        }
        return discount.coerceAtLeast(0.0).coerceAtMost(planPrice)
    }

    /**
     * Example: price 30, two devices included, four selected and 5 per device gives 30 + 2*5 = 40.
     */
    private fun currentCouponBaseAmount(plan: Plan): Double {
        val extraDeviceNum = (deviceCount - plan.planDeviceNum).coerceAtLeast(0)
        return plan.price + extraDeviceNum * plan.devicePrice
    }

    private fun currentPlans(): List<Plan> = if (currentLevel == Level.SVIP) svipPlans else vipPlans

    /**
     * Returns null when the index is past the end, including when no plans are loaded.
     */
    private fun currentSelectedPlan(): Plan? = currentPlans().getOrNull(selectedPlanIndex)

    /**
     * Skipped while an external selection is pending so it does not override the level that the
     * selection needs.
     */
    private fun applyDefaultRechargeLevel() {
        if (pendingPlanId != null) {
            return
        }
        currentLevel = if (ApiStorage.rechareCurrent == 1) Level.SVIP else Level.VIP
        selectedPlanIndex = 0
    }

    private fun resetDeviceCountForSelectedPlan() {
        deviceCount = currentSelectedPlan()?.deviceNum ?: DEFAULT_DEVICE_COUNT
    }

    /**
     * Unlike the upgrade path this amount is not rounded. For example, a base of 40 and a discount
     * of 10 give 30, and a discount above the base gives 0.
     */
    private fun calculatePayAmount(plan: Plan?, coupon: CouponItem?): Double {
        if (plan == null) {
            return 0.0
        }
        val baseAmount = currentCouponBaseAmount(plan)
        val discount = coupon?.let { discountAmount(it, baseAmount) } ?: 0.0
        return (baseAmount - discount).coerceAtLeast(0.0)
    }

    private fun buildOriginalPriceText(plan: Plan): String {
        // A zero or negative original price yields a blank string, which hides the struck-through
        // gift view.
        if (plan.originalPrice <= 0.0) {
            return ""
        }
        return "${formatPrice(plan.originalPrice)}"
    }

    private fun buildDescText(plan: Plan): String {
        return plan.content.orEmpty().ifBlank { "" }
    }

    /**
     * Accepts a JSON number or numeric string. Missing, null or unparsable values give 0.
     */
    private fun JsonObject.readInt(key: String): Int {
        val element = get(key) ?: return 0
        if (element.isJsonNull) {
            return 0
        }
        return runCatching { element.asInt }
            .getOrElse { runCatching { element.asString.toInt() }.getOrDefault(0) }
    }

    /**
     * Same fallback rules as readInt, giving 0.0.
     */
    private fun JsonObject.readDouble(key: String): Double {
        val element = get(key) ?: return 0.0
        if (element.isJsonNull) {
            return 0.0
        }
        return runCatching { element.asDouble }
            .getOrElse { runCatching { element.asString.toDouble() }.getOrDefault(0.0) }
    }

    private fun JsonObject.readString(key: String): String {
        val element = get(key) ?: return ""
        if (element.isJsonNull) {
            return ""
        }
        return runCatching { element.asString }.getOrDefault("")
    }

    /**
     * Accepts either an array or a comma-separated string. Non-numbers and values at or below zero
     * are dropped, so "3, 5,x,-1" gives {3, 5}.
     */
    private fun JsonObject.readIntSet(key: String): Set<Int> {
        val element = get(key) ?: return emptySet()
        if (element.isJsonNull) {
            return emptySet()
        }
        if (element.isJsonArray) {
            return element.asJsonArray.mapNotNull { item ->
                runCatching { item.asInt }.getOrNull()
            }.filter { it > 0 }.toSet()
        }
        return runCatching { element.asString }.getOrDefault("")
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    private fun formatMoney(value: Double): String {
        return String.format(Locale.getDefault(), "", value.roundMoney()).trimEnd('0')
    }

    private fun Double?.orZero(): Double = this ?: 0.0

    /**
     * Rounds half up to two decimals. BigDecimal.valueOf uses the double's shortest decimal form,
     * so 2.675 becomes 2.68.
     */
    private fun Double.roundMoney(): Double {
        return BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    private fun formatPrice(value: Double): String {
        val intValue = value.toInt()
        // Whole values print with no decimal part, so 30.0 shows as 30.
        return if (value == intValue.toDouble()) {
            intValue.toString()
        } else {
            String.format(Locale.getDefault(), "", value).trimEnd('0')
        }
    }
}
