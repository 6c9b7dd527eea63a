/*
 * Renders the home tab from values held in ApiStorage and VpnConnectService, and drives
 * connecting, pinging and the coupon and guide popups through coroutines on the view's lifecycle
 * scope. Each resume or un-hide runs refresh. Refresh rebinds the banners only when their stored
 * JSON changed, redraws the node and the connection state, and may start the one-time guide.
 * Coupon offers wait until the guide has been shown and nothing else holds the screen.
 * HomeActivity opens that slot by calling onHomeDialogSlotAvailable, and a dismissed coupon dialog
 * calls it again to offer the next coupon. Two file-level extensions sit outside the class: a
 * timed pager scroll for the banners, and the TCP ping that writes into the fragment's progress
 * views.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.R
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.service.VpnConnectService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.mtf520wf.i00tlwlrlh.HomeActivity
import shop.mtf520wf.i00tlwlrlh.LoginActivity
import shop.mtf520wf.i00tlwlrlh.hj.NodeConnection
import shop.mtf520wf.i00tlwlrlh.hj.NodeListActivity
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView

/**
 * Scrolls the pager to index in about duration ms by driving its inner RecyclerView with a custom
 * smooth scroller. If the first child is not a RecyclerView with a LinearLayoutManager, it falls
 * back to the pager's own animated setCurrentItem.
 */
private fun ViewPager2.setCurrentItemWithDuration(index: Int, duration: Long) {
    val rv = getChildAt(0) as? RecyclerView
    val layoutManager = rv?.layoutManager as? LinearLayoutManager
    if (layoutManager == null) {
        setCurrentItem(index, true)
        return
    }
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            val pager = this@setCurrentItemWithDuration
            val current = pager.currentItem
            val distance = abs(index - current).coerceAtLeast(1)
            // Speed is milliseconds per pixel over the whole jump: a 1000 px page, one step and
            // 600 ms give 0.6 ms/px. Both factors are held at 1 or more, so a zero width or a
            // same-page target never divides by zero.
            val pixelsPerDistance = pager.width.coerceAtLeast(1) * distance
            return duration.toFloat() / pixelsPerDistance.toFloat()
        }
        // Fixed times make each scroll and its settle take the full duration, whatever the
        // distance.
        override fun calculateTimeForDeceleration(dx: Int): Int = duration.toInt()
        override fun calculateTimeForScrolling(dx: Int): Int = duration.toInt()
    }
    smoothScroller.targetPosition = index
    layoutManager.startSmoothScroll(smoothScroller)
}

/**
 * Runs on the caller's dispatcher (IO from onTcpClick), then switches to Main for the views. A
 * negative result counts as failure: it shows the failure text and is logged as a user event. The
 * views are nullable and are nulled in onDestroyView, so a ping that ends after the view is gone
 * updates nothing.
 */
private suspend fun HomeFragment.runTcpPing(domain: String, port: Int) {
    val result = SpeedtestManager.tcping(domain, port)
    withContext(Dispatchers.Main) {
        pbTcp?.visibility = View.GONE
        tvTcpResult?.text = if (result >= 0) "${result}ms" else "失败"
        if (result < 0) {
            reportUserEventLog("连接检测失败", "TCP Ping失败")
        }
    }
}

/**
 * The home tab: banner carousel, the current node, connect/disconnect, TCP ping, the claimable
 * coupon offer and the first-start guide.
 */
class HomeFragment : Fragment() {

    /**
     * Wraps a decrypted node configuration string.
     */
    data class ConnectNodeData(val config: String)

    /**
     * Nullable rather than lateinit so that runTcpPing, which can outlive the view, reaches them
     * through safe calls.
     */
    internal var pbTcp: ProgressBar? = null
    internal var tvTcpResult: TextView? = null
    /**
     * Coupon ids in either set are not offered again while this fragment instance lives; here only
     * skipping adds to a set. A coupon without an id reads as the empty key, so all such coupons
     * share one entry.
     */
    internal val claimedClaimableCouponKeys = mutableSetOf<String>()
    internal val skippedClaimableCouponKeys = mutableSetOf<String>()
    internal var activeCouponDialog: Dialog? = null
    /**
     * Set when the claim button is pressed. While either flag is true, onHomeDialogSlotAvailable
     * offers nothing and a dismissed dialog does not reopen the slot.
     */
    internal var claimingCoupon = false
    internal var claimingRewardNoticeCoupon = false

    private lateinit var homeContent: View
    private lateinit var bannerPager: ViewPager2
    private lateinit var nodeRow: View
    private lateinit var ivNodeFlag: ImageView
    private lateinit var tvNodeName: TextView
    private lateinit var btnConnect: TextView
    private lateinit var tvConnectState: TextView
    private lateinit var btnTcp: View
    /**
     * The layout's own top padding, captured once so that inset updates add the status bar height
     * to it instead of stacking.
     */
    private var basePaddingTop = 0

    /**
     * Guards onConnectClick against a second tap; it is reset in that method's finally block.
     */
    private var connectBusy = false
    /**
     * Makes the idle state read as failed until the next connect attempt clears it.
     */
    private var connectFailed = false
    /**
     * The banner JSON last bound; bindBanners compares against it to skip rebuilding an unchanged
     * carousel.
     */
    private var boundBanners: String? = null
    private var bannerJob: Job? = null
    /**
     * Shared by every adapter this fragment creates, so rebinding keeps loaded images. A null
     * value marks a URL that failed, which keeps showing the placeholder without a retry.
     */
    private val bannerCache = mutableMapOf<String, Bitmap?>()
    private var couponJob: Job? = null
    private var homeGuideOverlay: HomeGuideOverlayView? = null
    private var homeGuideShowing = false
    private var activeToast: Toast? = null

    companion object {
        private const val HOME_GUIDE_LOG_TYPE = 1
        private const val BANNER_INTERVAL_MS = 3000L
        private const val BANNER_SCROLL_MS = 600L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyWindowInsets()
        nodeRow.setOnClickListener { startActivity(Intent(requireContext(), NodeListActivity::class.java)) }
        btnConnect.setOnClickListener { onConnectClick() }
        btnTcp.setOnClickListener { onTcpClick() }
    }

    override fun onResume() {
        super.onResume()
        // Hidden tabs skip the refresh; onHiddenChanged runs it once the tab is shown.
        if (!isHidden) refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // view is checked because the lateinit views are bound only in onViewCreated.
        if (!hidden && view != null) refresh()
    }

    override fun onDestroyView() {
        homeGuideShowing = false
        homeGuideOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        homeGuideOverlay = null
        // Dismissed without its listener, which would offer the next coupon.
        activeCouponDialog?.setOnDismissListener(null)
        activeCouponDialog?.dismiss()
        activeCouponDialog = null
        activeToast?.cancel()
        // Nulling these lets a late TCP ping result fall through its safe calls.
        pbTcp = null
        tvTcpResult = null
        super.onDestroyView()
    }

    private fun bindViews(view: View) {
        homeContent = view.findViewById(R.id.homeContent)
        basePaddingTop = homeContent.paddingTop
        bannerPager = view.findViewById(R.id.homeBanner)
        nodeRow = view.findViewById(R.id.homeNodeRow)
        ivNodeFlag = view.findViewById(R.id.ivHomeNodeFlag)
        tvNodeName = view.findViewById(R.id.tvHomeNodeName)
        btnConnect = view.findViewById(R.id.btnHomeConnect)
        tvConnectState = view.findViewById(R.id.tvHomeConnectState)
        btnTcp = view.findViewById(R.id.btnHomeTcp)
        pbTcp = view.findViewById(R.id.pbTcp)
        tvTcpResult = view.findViewById(R.id.tvTcpResult)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(homeContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, basePaddingTop + top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Requests a first dispatch so the padding is set before any later inset change.
        homeContent.requestApplyInsets()
    }

    private fun refresh() {
        bindBanners()
        renderNode()
        renderState()
        maybeShowHomeGuide()
    }

    // --- banners ---

    private fun bindBanners() {
        val raw = ApiStorage.rechargeBanners
        // Rebuilds only on the first bind or when the stored JSON differs. Null, malformed or
        // non-string entries parse to an empty list, which becomes the single placeholder.
        if (bannerPager.adapter != null && raw == boundBanners) return
        boundBanners = raw
        val urls = runCatching { JsonParser.parseString(raw).asJsonArray.map { it.asString } }.getOrNull().orEmpty()
        // A blank URL shows the placeholder.
        val adapter = PromoBannerAdapter(urls.ifEmpty { listOf("") }, viewLifecycleOwner.lifecycleScope, bannerCache) { loadBitmap(it) }
        bannerPager.adapter = adapter
        // Starts in the middle of the adapter's virtual range, so the user can swipe back as well
        // as forward.
        bannerPager.setCurrentItem(adapter.initialPosition(), false)
        bannerJob?.cancel()
        // A single banner, or the placeholder alone, gets no auto-scroll. The earlier job is
        // cancelled either way, so a list that shrank stops rotating.
        if (adapter.realItemCount() < 2) return
        // Tied to the view lifecycle, so destroying the view stops the rotation. Each tick waits
        // BANNER_INTERVAL_MS, then advances one page over BANNER_SCROLL_MS.
        bannerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                delay(BANNER_INTERVAL_MS)
                bannerPager.setCurrentItemWithDuration(bannerPager.currentItem + 1, BANNER_SCROLL_MS)
            }
        }
    }

    /**
     * Blocking download with 5 s connect and read timeouts. Any exception, including a bad URL or
     * an undecodable stream, yields null, and the connection is closed in every case.
     */
    private fun loadBitmap(url: String): Bitmap? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
        }
        try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
    }.getOrNull()

    /** Falls back to the default flag, so it never returns null. */
    internal fun fetchBitmap(url: String): Bitmap =
        loadBitmap(url)
            ?: BitmapFactory.decodeResource(resources, R.drawable.flag_default)
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    // --- node and connection ---

    private fun renderNode() {
        tvNodeName.text = ApiStorage.nodeName.orEmpty().ifBlank { "自动选择" }
        val flagUrl = ApiStorage.nodeFlagUrl.orEmpty().trim()
        // The default flag shows at once, and stays when the URL is blank, so a previous node's
        // flag never lingers.
        ivNodeFlag.setImageResource(R.drawable.flag_default)
        if (flagUrl.isBlank()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetchFlagBitmap(flagUrl) }
            // Applied only if the stored flag URL is still the one that was fetched, so a slow
            // load for an earlier node cannot overwrite a newer one.
            if (ApiStorage.nodeFlagUrl.orEmpty().trim() == flagUrl) ivNodeFlag.setImageBitmap(bitmap)
        }
    }

    private fun renderState(state: String? = null) {
        val running = VpnConnectService.isRunning
        // An explicit state label wins. Otherwise a running service outranks a failed attempt,
        // which outranks idle.
        tvConnectState.text = state ?: when {
            running -> "已连接"
            connectFailed -> "连接失败"
            else -> "未连接"
        }
        btnConnect.text = if (running) "断开连接" else "立即连接"
    }

    /** With no node chosen, the backend's default node becomes the current one. */
    private suspend fun ensureNode(): Boolean {
        // A positive nodeId means a node is already chosen, and no request is made.
        if (ApiStorage.nodeId > 0) return true
        val response = withContext(Dispatchers.IO) {
            // The VIP level is clamped to 1..2 for the request: level 0 sends 1 and level 5 sends
            // 2.
            ApiService.defaultNode(mapOf("level" to ApiStorage.userVipLevel.coerceIn(1, 2)))
        }
        // Fails unless the code is 200 and data is a JSON object. The toast then shows the server
        // message or a fixed fallback.
        val node = response.data?.takeIf { response.code == 200 && it.isJsonObject }
        if (node == null) {
            showBottomToast(response.msg ?: "获取默认节点失败")
            return false
        }
        // After the node is selected, renderNode shows its name and flag.
        NodeConnection.select(NodeConnection.nodeItem(node))
        renderNode()
        return true
    }

    /**
     * Passed to NodeConnection as the step that turns an encrypted config into the id of a saved
     * one.
     */
    private suspend fun saveConfig(encrypted: String): String = upsertConnectNode(decryptConnectDataFor(encrypted))

    /**
     * Any exception from decryption yields null.
     */
    internal fun decryptConnectData(encrypted: String): ConnectNodeData? =
        runCatching { ConnectNodeData(NodeConnection.decrypt(encrypted)) }.getOrNull()

    /**
     * Returns whatever VpnConnectService.saveConfig returns for the named config.
     */
    internal fun upsertSingleNode(name: String, raw: ConnectNodeData): String =
        VpnConnectService.saveConfig(name, raw.config)

    private fun onConnectClick() {
        // While the service runs, the tap disconnects; otherwise it connects.
        if (connectBusy) return
        connectBusy = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (VpnConnectService.isRunning) {
                    renderState("断开中")
                    NodeConnection.disconnect(requireContext(), ApiStorage.nodeId, ::StopBroadcastReceiver)
                    // return@launch still passes through finally, which clears connectBusy and
                    // redraws the settled state.
                    return@launch
                }
                connectFailed = false
                renderState("连接中")
                // Without a node the attempt stops with only ensureNode's toast, and finally shows
                // the idle state because connectFailed was cleared above.
                if (!ensureNode()) return@launch
                // A non-null result is an error message: it marks the failure, is logged together
                // with the node name, and is toasted.
                val error = NodeConnection.connect(requireContext(), ApiStorage.nodeId) { saveConfig(it) }
                if (error != null) {
                    connectFailed = true
                    reportUserEventLog("连接失败", "${ApiStorage.nodeName.orEmpty()}：$error")
                    showBottomToast(error)
                }
            } finally {
                connectBusy = false
                renderState()
            }
        }
    }

    private fun onTcpClick() {
        // The visible progress bar doubles as the in-flight guard, so a second tap during a ping
        // is ignored.
        if (pbTcp?.visibility == View.VISIBLE) return
        pbTcp?.visibility = View.VISIBLE
        tvTcpResult?.text = ""
        viewLifecycleOwner.lifecycleScope.launch {
            // configId stays null when no node can be chosen or fetching its config fails; a null
            // config gives a null endpoint.
            val configId = if (ensureNode()) NodeConnection.fetchConfig(ApiStorage.nodeId) { saveConfig(it) }.getOrNull() else null
            val endpoint = NodeConnection.endpoint(configId?.let { VpnConnectService.config(it) })
            // An unknown address pings as a failure.
            withContext(Dispatchers.IO) { runTcpPing(endpoint?.first.orEmpty(), endpoint?.second ?: -1) }
        }
    }

    internal fun reportUserEventLog(name: String, content: String) {
        // Uses the fragment's scope rather than the view's, so the log still goes out if the view
        // is destroyed. Network errors are swallowed.
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    ApiService.userEventLog(mapOf("event_name" to name, "event_content" to content))
                }
            }
        }
    }

    internal fun showBottomToast(message: String) {
        // The message is dropped when the fragment is detached. The previous toast is cancelled,
        // so messages replace each other instead of queuing.
        val context = context ?: return
        activeToast?.cancel()
        activeToast = Toast.makeText(context, message, Toast.LENGTH_SHORT).apply { show() }
    }

    internal fun refreshUserInfo() {
        // Runs on the fragment scope, so destroying the view does not cut the refresh off.
        lifecycleScope.launch { LoginActivity.refreshUserInfo() }
    }

    // --- claimable coupon ---

    /**
     * HomeActivity calls this once the start is done and whenever no notice or guide holds the
     * screen, so the banners the start stored are bound here too.
     */
    fun onHomeDialogSlotAvailable() {
        if (!isAdded || view == null) return
        // Banners are rebound before any early return, so stored banners appear even when no
        // coupon is offered.
        bindBanners()
        // No coupon is offered while the guide shows or before it has been shown; the guide always
        // comes first.
        if (homeGuideShowing || !ApiStorage.isHomeGuideShown) return
        if (claimingCoupon || claimingRewardNoticeCoupon || activeCouponDialog?.isShowing == true) return
        // At most one fetch runs at a time, and none starts while HomeActivity reports a system
        // notice.
        if (couponJob?.isActive == true || (activity as? HomeActivity)?.isSystemNoticeShowing() == true) return
        couponJob = viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { fetchClaimableCouponResponse() }
            // A non-200 response, or a missing or non-array list, ends quietly. Otherwise the
            // first coupon whose id is in neither set is chosen.
            if (response.code != 200) return@launch
            val list = response.data?.takeIf { it.isJsonObject }?.asJsonObject?.get("list")
            val coupon = list?.takeIf { it.isJsonArray }?.asJsonArray
                ?.filter { it.isJsonObject }?.map { it.asJsonObject }
                ?.firstOrNull { readString(it, "id") !in claimedClaimableCouponKeys && readString(it, "id") !in skippedClaimableCouponKeys }
                ?: return@launch
            // Rechecked after the network wait, since a dialog or a system notice may have
            // appeared in the meantime.
            if (activeCouponDialog?.isShowing == true || (activity as? HomeActivity)?.isSystemNoticeShowing() == true) return@launch
            showCouponDialog(coupon)
        }
    }

    private fun showCouponDialog(coupon: JsonObject) {
        // This key goes into the skipped set and is passed to the claim. Missing fields read as
        // empty strings or 0.
        val key = readString(coupon, "id")
        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_home_coupon)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only claiming or the skip button (after its countdown) closes it.
        dialog.setCancelable(false)
        dialog.findViewById<TextView>(R.id.tvHomeCouponName).text = readString(coupon, "name")
        dialog.findViewById<TextView>(R.id.tvHomeCouponAmount).text = readString(coupon, "amount")
        val skipButton = dialog.findViewById<TextView>(R.id.btnHomeCouponSkip)
        // The skip button starts disabled at half opacity until countdownSkipButton, launched
        // after show, runs.
        skipButton.isEnabled = false
        skipButton.alpha = 0.5f
        skipButton.setOnClickListener {
            skippedClaimableCouponKeys.add(key)
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnHomeCouponClaim).setOnClickListener {
            // Ignores taps while a claim runs. Both flags keep other coupon offers from opening
            // during the claim.
            if (claimingCoupon) return@setOnClickListener
            claimingCoupon = true
            claimingRewardNoticeCoupon = true
            viewLifecycleOwner.lifecycleScope.launch {
                claimHomeCouponInternal(readInt(coupon, "target_id"), readInt(coupon, "campaign_id"), key)
            }
        }
        dialog.setOnDismissListener {
            // The identity check stops an old dialog's dismissal from clearing a newer one.
            if (activeCouponDialog === dialog) activeCouponDialog = null
            // A claim in flight opens the next slot itself when it ends.
            if (!claimingCoupon) onHomeDialogSlotAvailable()
        }
        activeCouponDialog = dialog
        dialog.show()
        viewLifecycleOwner.lifecycleScope.launch { countdownSkipButton(skipButton) }
    }

    // --- first-start guide ---

    private fun maybeShowHomeGuide() {
        // Shown at most once: the flag is stored before the overlay is added, so leaving mid-guide
        // does not bring the guide back.
        if (!isAdded || view == null || isHidden || homeGuideShowing || ApiStorage.isHomeGuideShown) return
        val decor = activity?.window?.decorView as? ViewGroup ?: return
        // Posted to the decor view, so it runs later on the main thread. The conditions are
        // rechecked because the fragment may have been hidden or detached by then.
        decor.post {
            if (!isAdded || view == null || isHidden || homeGuideShowing || ApiStorage.isHomeGuideShown) return@post
            (activity as? HomeActivity)?.onGuideFlowStarted()
            ApiStorage.isHomeGuideShown = true
            val overlay = HomeGuideOverlayView(requireContext()).apply {
                setSteps(
                    listOf(
                        HomeGuideOverlayView.Step(target = btnConnect, message = "点击这里一键连接", circleScale = 8f),
                        HomeGuideOverlayView.Step(target = nodeRow, message = "点击这里切换节点", circleScale = 8f, roundRect = true),
                    )
                )
                setShowSkipButton(true)
                setFinalButtonText("下一步")
                setOnFinished { completeHomeGuide(true) }
                setOnSkipped { completeHomeGuide(false) }
            }
            homeGuideShowing = true
            homeGuideOverlay = overlay
            // Added to the activity's decor view, so the overlay covers the whole window,
            // including areas outside this fragment.
            decor.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.bringToFront()
        }
    }

    /** Finishing hands on to the share tab's reward guide; skipping ends the guide flow. */
    private fun completeHomeGuide(finished: Boolean) {
        homeGuideShowing = false
        homeGuideOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        homeGuideOverlay = null
        // Records the guide as HOME_GUIDE_LOG_TYPE on the fragment scope; failures are ignored.
        lifecycleScope.launch { runCatching { ApiService.guideRecord(HOME_GUIDE_LOG_TYPE) } }
        val home = activity as? HomeActivity ?: return
        if (finished) home.onHomeGuideRewardRequested() else home.onHomeGuideSkipped()
    }

    /**
     * A missing key makes get return null, and that or a non-number falls back to 0. readString
     * likewise falls back to the empty string.
     */
    private fun readInt(obj: JsonObject, key: String): Int = runCatching { obj.get(key).asInt }.getOrDefault(0)

    private fun readString(obj: JsonObject, key: String): String = runCatching { obj.get(key).asString }.getOrDefault("")
}
