/*
 * Drives a reward page with three parts: a sign-in card that opens a seven-day sign-in dialog, a
 * share card that starts RecommendActivity, and a two-column grid of hot sites. Sign-in state is
 * fetched from ApiService and kept in cachedSignState, and bindSignDialog redraws the dialog from
 * it; submitSign fetches it again after a successful sign-in. The site list is drawn first from
 * the JSON string in ApiStorage.appListCache and replaced when fetchAppList receives a different
 * object from the server. Site icons are looked up in an in-memory map, then in a cache-dir file
 * named by the URL's MD5, and are downloaded over HTTP last. A one-time guide overlay that points
 * at the sign-in card appears the first time the page is visible, and a record is reported when
 * the user finishes it.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.mtf520wf.i00tlwlrlh.HomeActivity
import shop.mtf520wf.i00tlwlrlh.RecommendActivity
import shop.mtf520wf.i00tlwlrlh.widget.HomeGuideOverlayView

/**
 * Coroutines here start on the main thread and switch to Dispatchers.IO only for blocking work, so
 * the mutable fields below are read and written on the main thread.
 */
class ShareFragment : Fragment() {

    // --- 状态管理 ---
    private var signDialog: Dialog? = null
    /**
     * The overlay is attached to the activity's decor view, not to this fragment's view, so
     * completeRewardGuide or onDestroyView has to remove it.
     */
    private var rewardGuideOverlay: HomeGuideOverlayView? = null
    /**
     * Set when the overlay is added, so a later maybeShowRewardGuide call cannot stack a second
     * overlay on top.
     */
    private var rewardGuideShowing = false
    /**
     * Holds the last successfully fetched state, so the dialog can draw at once. It stays null
     * until a fetch succeeds, and a failed fetch never clears it.
     */
    private var cachedSignState: SignState? = null
    /**
     * Stops onViewCreated-triggered prefetches from overlapping; the prefetch coroutine resets it
     * in finally.
     */
    private var isPrefetchingSignState = false
    /**
     * True from the start of submitSign until its coroutine's finally block runs, which blocks
     * duplicate sign-in requests.
     */
    private var isSignSubmitting = false
    /**
     * Only the latest toast is kept, so showBottomToast can cancel it and messages do not queue
     * up.
     */
    private var activeToast: Toast? = null

    // 列表相关
    private var hotSitesAdapter: HotSitesAdapter? = null
    /**
     * Keyed by icon URL and written only after a load succeeds while the ImageView still shows
     * that URL. Nothing in this class evicts entries, so they last as long as the fragment
     * instance.
     */
    internal val siteIconCache = mutableMapOf<String, Bitmap>()

    companion object {
        // 奖励引导完成时上报的记录类型
        private const val REWARD_GUIDE_LOG_TYPE = 2
    }

    // --- 数据模型 ---
    internal data class SignItem(val id: Int, val day: Int, val type: Int, val value: Int)
    /**
     * todaySign picks the button text and the description prefix; every day cell numbered at or
     * below signedDay is drawn as signed.
     */
    internal data class SignState(
        val list: List<SignItem>,
        val todaySign: Boolean,
        val signedDay: Int,
        val rewardValue: Int
    )
    /**
     * All fields are nullable because Gson fills them from server JSON and leaves absent keys
     * null, so readers apply orEmpty.
     */
    internal data class AppItem(val name: String?, val icon: String?, val content: String?, val link: String?)

    // --- Lifecycle ---

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 1. 基础 UI 初始化
        val content: View = view.findViewById(R.id.shareContent)
        // Adds the status bar height to the content's top padding.
        applyWindowInsets(content)
        bindTips(view)
        setupHotSitesList(view)

        // 2. 事件绑定
        view.findViewById<View>(R.id.signCard).setOnClickListener { showSignDialog() }
        view.findViewById<View>(R.id.shareCard).setOnClickListener {
            startActivity(Intent(requireContext(), RecommendActivity::class.java))
        }

        // 3. 数据加载
        if (!loadAppListCache()) bindEmptySiteCards()
        fetchAppList()
        // Warms cachedSignState so that a first tap on the sign-in card can draw the dialog
        // without a loading state.
        prefetchSignState()

        // 4. 引导流程
        maybeShowRewardGuide()
    }

    override fun onResume() {
        super.onResume()
        // 返回页面时再检查一次是否需要显示引导。
        if (!isHidden && view != null) {
            maybeShowRewardGuide()
        }
    }

    /**
     * Show and hide fragment transactions do not call onResume again, so the guide check is
     * repeated here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) {
            maybeShowRewardGuide()
        }
    }

    /**
     * completeRewardGuide is not called here, so no guide record is reported. isRewardGuideShown
     * was already set to true, so the guide does not come back.
     */
    override fun onDestroyView() {
        // 页面销毁时清掉引导浮层、提示和签到弹窗。
        rewardGuideShowing = false
        rewardGuideOverlay?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        rewardGuideOverlay = null
        activeToast?.cancel()
        signDialog?.dismiss()
        signDialog = null
        super.onDestroyView()
    }

    // --- 引导流程控制 ---

    /**
     * 显示分享页面的引导。
     * 通过 decorView.post 延后到下一帧再显示，届时重新检查页面状态。
     * 确保只有在用户未看过引导时才显示。
     */
    private fun maybeShowRewardGuide() {
        // This first check avoids posting a runnable that could show nothing.
        if (!isAdded || view == null || isHidden || rewardGuideShowing || ApiStorage.isRewardGuideShown) return
        val root = view ?: return
        val signCard = root.findViewById<View>(R.id.signCard) ?: return
        val decor = activity?.window?.decorView as? ViewGroup ?: return
        
        decor.post {
            // Checked again because, by the time the post runs, the page may be hidden or
            // destroyed, or another posted call may already have shown the guide.
            if (!isAdded || view == null || isHidden || rewardGuideShowing || ApiStorage.isRewardGuideShown) return@post
            
            val activity = activity as? HomeActivity
            activity?.onGuideFlowStarted()

            // The flag is stored before the overlay is added, so the guide shows at most once even
            // if the user leaves without finishing it.
            ApiStorage.isRewardGuideShown = true
            val overlay = HomeGuideOverlayView(requireContext()).apply {
                setSteps(
                    listOf(
                        HomeGuideOverlayView.Step(
                            target = signCard,
                            message = "每日签到可以领取时长奖励",
                            circleScale = 8f
                        )
                    )
                )
                setShowSkipButton(false)
                setFinalButtonText("完成")
                setOnFinished { completeRewardGuide() }
            }
            rewardGuideShowing = true
            rewardGuideOverlay = overlay
            decor.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Raises the overlay above any decor children that were added after it.
            overlay.bringToFront()
        }
    }

    /**
     * Called from the overlay's onFinished. It detaches the overlay, reports type 2 and tells
     * HomeActivity that the page guide has ended.
     */
    private fun completeRewardGuide() {
        rewardGuideShowing = false
        val overlay = rewardGuideOverlay
        rewardGuideOverlay = null
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        reportGuideRecord(REWARD_GUIDE_LOG_TYPE)
        (activity as? HomeActivity)?.onPageGuideFinished()
    }

    /**
     * Reading viewLifecycleOwner throws when there is no view, so this has to be called while the
     * fragment's view exists.
     */
    private fun reportGuideRecord(type: Int) {
        // 上报请求跟随页面视图生命周期，页面销毁时自动取消。
        viewLifecycleOwner.lifecycleScope.launch { ApiService.guideRecord(type) }
    }

    // --- 签到功能逻辑 ---

    private fun showSignDialog() {
        // Each tap builds a new dialog. The signDialog identity checks below let coroutines from
        // an older dialog tell that their results are stale.
        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_reward_sign)
        dialog.setCancelable(true)
        signDialog = dialog
        // The field is cleared only if it still points to this dialog, so dismissing an older
        // dialog cannot forget a newer one.
        dialog.setOnDismissListener { if (signDialog === dialog) signDialog = null }
        val signButton = dialog.findViewById<TextView>(R.id.btnSignToday)
        dialog.show()
        // The size is set after show(). At density 2 this gives 672 by 880 pixels.
        dialog.window?.setLayout(dp(336), dp(440))

        // 如果有缓存，立即显示；否则显示加载中
        cachedSignState?.let { cached ->
            setSignLoadingState(dialog, false)
            bindSignDialog(dialog, cached)
        } ?: run {
            setSignLoadingState(dialog, true)
            signButton.text = "加载中..."
            signButton.isEnabled = false
            signButton.setOnClickListener(null)
        }

        // 弹窗显示后刷新签到数据；请求跟随页面视图生命周期，页面销毁时一并取消。
        viewLifecycleOwner.lifecycleScope.launch {
            val state = withContext(Dispatchers.IO) { fetchSignState() }
            // The result is dropped if the fragment is detached or this dialog is no longer
            // current, meaning it was dismissed or replaced.
            if (!isAdded || signDialog !== dialog) return@launch
            if (state == null) {
                // When the fetch fails but cached data is on screen, the dialog keeps it. With no
                // cache there is nothing to show, so the dialog closes without a message.
                if (cachedSignState == null) dialog.dismiss()
                return@launch
            }
            cachedSignState = state
            setSignLoadingState(dialog, false)
            bindSignDialog(dialog, state)
        }
    }

    private fun bindSignDialog(dialog: Dialog, state: SignState) {
        val signButton = dialog.findViewById<TextView>(R.id.btnSignToday)
        val desc = dialog.findViewById<TextView>(R.id.tvSignDesc)
        val currentItem = resolveCurrentItem(state)
        // With no matching item, the description falls back to type 1 (minutes text) and a value
        // of 0.
        desc.text = buildRewardDesc(state.todaySign, currentItem?.type ?: 1, effectiveRewardValue(state, currentItem))

        // 1. 构建映射关系：day as key
        val dayMap = state.list.associateBy { it.day }

        // 2. 循环绑定 Day 1-6
        for (day in 1..6) {
            // A day the server did not send gets a placeholder, which shows the day label, "+0"
            // and the speed icon.
            val item = dayMap[day] ?: SignItem(0, day, 1, 0)
            val viewId = dayViewId(day)
            // 天数不超过已签天数即视为已签到
            val signed = day <= state.signedDay
            // For example, signedDay = 3 marks days 1 to 3 as 已签, and days 4 to 6 still show
            // +value.
            bindDay(dialog, viewId, item, signed)
        }

        // 3. 绑定 Day 7：signedDay 达到 7 时视为已签
        val item7 = dayMap[7] ?: SignItem(0, 7, 1, 0)
        val day7Signed = 7 <= state.signedDay
        bindDaySeven(dialog, item7, day7Signed)

        if (state.todaySign) {
            signButton.text = "已签到"
            signButton.isEnabled = true
            signButton.alpha = 0.9f
            // Once today is signed, the button only closes the dialog.
            signButton.setOnClickListener { dialog.dismiss() }
        } else {
            signButton.text = "立即签到"
            signButton.isEnabled = true
            signButton.alpha = 1f
            signButton.setOnClickListener {
                // This check is repeated because the button stays clickable between a tap and
                // submitSign disabling it.
                if (!isSignSubmitting) submitSign(dialog)
            }
        }
    }

    private fun submitSign(dialog: Dialog) {
        if (isSignSubmitting) return
        isSignSubmitting = true
        val signButton = dialog.findViewById<TextView>(R.id.btnSignToday)
        signButton.isEnabled = false
        // 签到提交和提交后的状态刷新都绑定页面视图生命周期，退出页面时协程会被取消。
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { submitSignResponse() }
                // If the dialog is gone, the response is ignored; the finally block still resets
                // isSignSubmitting.
                if (!isAdded || signDialog !== dialog) return@launch

                if (res.code == 200) {
                    val updatedState = withContext(Dispatchers.IO) { fetchSignState() }
                    // If this refresh fails, the old drawing stays, but the success toast below is
                    // shown anyway.
                    if (updatedState != null && signDialog === dialog) {
                        cachedSignState = updatedState
                        setSignLoadingState(dialog, false)
                        bindSignDialog(dialog, updatedState)
                    }
                    showBottomToast("签到成功")
                } else {
                    showBottomToast(res.msg ?: "签到失败")
                }
            } finally {
                isSignSubmitting = false
                // This re-enables the button after a non-200 reply or a failed refresh. When the
                // dialog was redrawn as signed, bindSignDialog has already set the button up.
                if (signDialog === dialog && signButton.text != "已签到") signButton.isEnabled = true
            }
        }
    }

    /**
     * This suspend function is called inside Dispatchers.IO. It returns null for a non-200 code or
     * missing data, and each missing item field becomes 0. Items are sorted with
     * SignItemDayComparator before they are stored.
     */
    internal suspend fun fetchSignState(): SignState? {
        val response = ApiService.signList()
        if (response.code != 200) return null
        val data = response.data?.asJsonObject ?: return null
        val list = data.getAsJsonArray("list")?.mapNotNull { element ->
            val obj = element?.asJsonObject ?: return@mapNotNull null
            SignItem(
                id = obj["id"]?.asInt ?: 0,
                day = obj["day"]?.asInt ?: 0,
                type = obj["type"]?.asInt ?: 0,
                value = obj["value"]?.asInt ?: 0
            )
        }.orEmpty().sortedWith(SignItemDayComparator())
        return SignState(
            list = list,
            todaySign = data["today_sign"]?.asBoolean == true,
            signedDay = data["signed_day"]?.asInt ?: 0,
            rewardValue = data["reward_value"]?.asInt ?: 0
        )
    }

    private fun prefetchSignState(force: Boolean = false) {
        // The call does nothing while a prefetch is running, or when a state is already cached and
        // force is false.
        if (isPrefetchingSignState || (!force && cachedSignState != null)) return
        isPrefetchingSignState = true
        // 预取签到数据，请求跟随页面视图生命周期。
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null result leaves any existing cached state as it is.
                withContext(Dispatchers.IO) { fetchSignState() }?.let { cachedSignState = it }
            } finally {
                isPrefetchingSignState = false
            }
        }
    }

    // --- UI Helper Methods ---

    private fun bindDay(dialog: Dialog, containerId: Int, item: SignItem, signed: Boolean) {
        // Each day1 to day6 container holds the same child ids, so the lookups are scoped to that
        // container.
        val root = dialog.findViewById<LinearLayout>(containerId)
        val icon = root.findViewById<ImageView>(R.id.dayIcon)
        val value = root.findViewById<TextView>(R.id.dayValue)
        val overlay = root.findViewById<View>(R.id.dayOverlay)
        val check = root.findViewById<ImageView>(R.id.daySignedIcon)

        root.findViewById<TextView>(R.id.dayLabel).text = "第${item.day}天"
        value.text = if (signed) "已签" else "+${item.value}"

        // A signed day keeps its reward icon; the overlay and check mark are shown on top of it.
        icon.setImageResource(iconRes(item.type))
        icon.visibility = View.VISIBLE
        value.visibility = View.VISIBLE
        overlay.visibility = if (signed) View.VISIBLE else View.GONE
        check.visibility = if (signed) View.VISIBLE else View.GONE
    }

    private fun bindDaySeven(dialog: Dialog, item: SignItem, signed: Boolean) {
        val icon = dialog.findViewById<ImageView>(R.id.day7Icon)
        // 根据奖励类型设置图标
        icon.setImageResource(iconRes(item.type))
        icon.visibility = View.VISIBLE

        val value = dialog.findViewById<TextView>(R.id.day7Value)
        value.text = if (signed) "已签" else "+${item.value}"
        value.visibility = View.VISIBLE

        dialog.findViewById<TextView>(R.id.day7Label).text = "第${item.day}天"
        dialog.findViewById<View>(R.id.day7Overlay).visibility = if (signed) View.VISIBLE else View.GONE
        dialog.findViewById<View>(R.id.day7SignedIcon).visibility = if (signed) View.VISIBLE else View.GONE
    }

    /**
     * Any type other than 2, including the placeholder type 1 and unknown values, gets the speed
     * icon.
     */
    private fun iconRes(type: Int): Int {
        return if (type == 2) {
            R.drawable.sign_gold // 2 = 红包
        } else {
            R.drawable.sign_speed // 其他 = 会员时长
        }
    }

    private fun setSignLoadingState(dialog: Dialog, loading: Boolean) {
        // INVISIBLE keeps each view's space, so the dialog does not change size when loading ends;
        // labels and signed overlays are left as they are.
        val visibility = if (loading) View.INVISIBLE else View.VISIBLE
        dialog.findViewById<TextView>(R.id.tvSignDesc).visibility = visibility
        listOf(R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6).forEach {
            val r = dialog.findViewById<LinearLayout>(it)
            r.findViewById<ImageView>(R.id.dayIcon).visibility = visibility
            r.findViewById<TextView>(R.id.dayValue).visibility = visibility
        }
        dialog.findViewById<ImageView>(R.id.day7Icon).visibility = visibility
        dialog.findViewById<TextView>(R.id.day7Value).visibility = visibility
    }

    private fun resolveCurrentItem(state: SignState): SignItem? {
        if (state.list.isEmpty()) return null
        // The index wraps after a full cycle. With 7 items, signedDay 3 gives 4, signedDay 7 gives
        // 7 % 7 + 1 = 1, and signedDay 0 gives 1. The result is null if no item has that day.
        val next = ((state.signedDay % state.list.size) + 1)
        return state.list.firstOrNull { it.day == next }
    }

    private fun effectiveRewardValue(state: SignState, currentItem: SignItem?): Int {
        // Returns the current item's value, or 0 when there is no current item.
        return if (state.todaySign) currentItem?.value ?: 0 else currentItem?.value ?: 0
    }

    private fun buildRewardDesc(todaySign: Boolean, type: Int, displayValue: Int): String {
        val prefix = if (todaySign) "明日签到领取：" else "今日签到赠送："
        // For example, todaySign = false, type 2 and displayValue 5 give "今日签到赠送：5元红包"; any other
        // type produces the minutes text.
        return if (type == 2) "$prefix${displayValue}元红包" else "$prefix${displayValue}分钟会员时长"
    }

    private fun dayViewId(day: Int): Int {
        // Only called with days 1 to 6; any other value maps to day6.
        return when (day) {
            1 -> R.id.day1
            2 -> R.id.day2
            3 -> R.id.day3
            4 -> R.id.day4
            5 -> R.id.day5
            else -> R.id.day6
        }
    }

    private fun applyWindowInsets(content: View) {
        // The original top padding is captured once, so repeated inset dispatches do not add up.
        // With origin 16 and a status bar of 72, the padding stays 88 instead of growing to 160.
        val origin = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, origin + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for a fresh dispatch, so the listener runs even if insets were delivered before it
        // was set.
        content.requestApplyInsets()
    }

    /**
     * Rounds to the nearest pixel. For example, 15 at density 2.75 gives 41.25 + 0.5 = 41.75,
     * which becomes 41.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun showBottomToast(msg: String) {
        activeToast?.cancel()
        // Cancels the previous toast first, so a quick run of messages shows only the newest one.
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).apply { show(); activeToast = this }
    }

    // --- 提示与站点列表 ---

    private fun bindTips(root: View) {
        // A null or blank stored tip falls back to the built-in text.
        root.findViewById<TextView>(R.id.tvSignTip).text = ApiStorage.signTip.orEmpty().ifBlank { "VIP签到可获得双倍奖励哦!" }
        root.findViewById<TextView>(R.id.tvShareTip).text = ApiStorage.shareTip.orEmpty().ifBlank { "分享可获得现金和时长" }
    }

    private fun setupHotSitesList(root: View) {
        hotSitesAdapter = HotSitesAdapter()
        root.findViewById<RecyclerView>(R.id.rvHotSites).apply {
            // The spacing decoration computes columns as position % 2, so it assumes this span
            // count of 2.
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = hotSitesAdapter
            addItemDecoration(HotSitesSpacingDecoration(dp(15), dp(15)))
        }
    }

    private fun fetchAppList() {
        // 热门站点列表请求跟随页面视图生命周期，页面销毁时停止。
        viewLifecycleOwner.lifecycleScope.launch {
            val response = ApiService.appList()
            if (response.code != 200) return@launch
            // A non-object payload is ignored and the current list stays on screen.
            val data = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            // 把数据对象转 String 存入缓存，loadAppListCache 读出来可直接解析。
            val jsonString = data.toString()
            if (jsonString.isBlank()) return@launch

            // 如果和当前缓存一样，就没必要刷新 UI 了
            if (jsonString == (ApiStorage.appListCache ?: "")) {
                return@launch
            }
            val siteCards = parseAppItems(data)
            // The whole data object is stored, not just its list, because loadAppListCache expects
            // an object with a "list" key.
            ApiStorage.appListCache = jsonString
            bindSiteCards(siteCards)
        }
    }

    private fun parseAppItems(data: JsonObject): List<AppItem> {
        // The list element is serialized back to a string and parsed by Gson with
        // AppItemListType's type. A missing list or a parse error gives an empty list.
        val listRaw = data["list"]?.toString().orEmpty()
        if (listRaw.isBlank()) return emptyList()
        val listType = AppItemListType().type
        return runCatching { Gson().fromJson<List<AppItem>>(listRaw, listType) }.getOrNull().orEmpty()
    }

    private fun bindSiteCards(items: List<AppItem>) {
        // Has no effect before setupHotSitesList has created the adapter.
        val adapter = hotSitesAdapter ?: return
        adapter.submitList(items)
    }

    private fun copyLink(link: String) {
        if (link.isBlank()) return showBottomToast("链接为空")
        (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText("app_link", link)
        )
        showBottomToast("复制成功")
    }

    private fun openSiteLink(link: String) {
        if (link.isBlank()) return showBottomToast("链接为空")

        val targetLink = when {
            link.startsWith("http://") || link.startsWith("https://") -> link
            else -> "https://$link"
        }

        // startActivity throws ActivityNotFoundException when no app can handle the URI; that case
        // becomes a toast here.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetLink)))
        }.onFailure {
            showBottomToast("无法打开链接")
        }
    }

    private fun recordWebsiteSlotClick(slotIndex: Int, link: String?) {
        // Only slots 1 to 8 are reported. The Fragment's own lifecycleScope lets the report finish
        // after the view is destroyed, as long as the fragment lives.
        if (slotIndex !in 1..8) return
        // 统计请求跟随 Fragment 生命周期。
        lifecycleScope.launch {
            requestWebsiteSlotClick(slotIndex, link)
        }
    }

    /**
     * Keeps its own copy of the items. submitList replaces it completely and notifyDataSetChanged
     * redraws every card.
     */
    private inner class HotSitesAdapter : RecyclerView.Adapter<HotSitesAdapter.HotSiteViewHolder>() {
        private val items = mutableListOf<AppItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotSiteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward_site_card, parent, false)
            return HotSiteViewHolder(view)
        }

        override fun onBindViewHolder(holder: HotSiteViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount(): Int = items.size

        fun submitList(newItems: List<AppItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        inner class HotSiteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val iconView: ImageView = itemView.findViewById(R.id.ivSiteIcon)
            private val nameView: TextView = itemView.findViewById(R.id.tvSiteName)
            private val contentView: TextView = itemView.findViewById(R.id.tvSiteContent)
            private val copyView: TextView = itemView.findViewById(R.id.tvCopyLink)

            fun bind(item: AppItem, position: Int) {
                nameView.text = item.name.orEmpty()
                contentView.text = item.content.orEmpty()

                // Slots are 1-based, so position 0 reports slot 1 and the ninth card, at position
                // 8, reports slot 9, which is never sent.
                val slotIndex = position + 1
                copyView.setOnClickListener {
                    // 点击复制按钮：先上报统计，完成后打开链接；点击整张卡片：上报统计并复制链接。
                    recordWebsiteSlotClickThenOpen(slotIndex, item.link)
                }

                // The link is copied at once without waiting for the report, which runs in its own
                // coroutine.
                itemView.setOnClickListener {
                    recordWebsiteSlotClick(slotIndex, item.link)
                    copyLink(item.link.orEmpty())
                }
                // A recycled holder may still have an older load in flight; loadSiteIcon's tag
                // check discards that result.
                loadSiteIcon(iconView, item.icon)
            }
        }
    }

    private fun recordWebsiteSlotClickThenOpen(slotIndex: Int, link: String?) {
        // A slot outside 1 to 8 opens the link straight away without reporting.
        if (slotIndex !in 1..8) {
            openSiteLink(link.orEmpty())
            return
        }
        // 点击统计跟随 Fragment 生命周期；销毁后请求和随后的链接跳转一并取消。
        lifecycleScope.launch {
            requestWebsiteSlotClick(slotIndex, link)
            // Opening needs requireContext and startActivity, which both need an attached
            // fragment.
            if (isAdded) openSiteLink(link.orEmpty())
        }
    }

    /**
     * A null response is ignored, and a non-200 code is only logged as a warning, so a failed
     * report never blocks the user.
     */
    private suspend fun requestWebsiteSlotClick(slotIndex: Int, link: String?) {
        // 网络请求放到 IO 线程执行。
        val response = withContext(Dispatchers.IO) {
            postWebsiteSlotClick(slotIndex, link)
        }
        if (response != null && response.code != 200) {
            Log.w("shop.mtf520wf.i00tlwlrlh", "website_slot_click failed code=${response.code}, msg=${response.msg}")
        }
    }

    /**
     * 加载站点图标。
     * 未配置 URL 时显示默认图；内存中有缓存则直接使用，否则异步加载后替换显示。
     */
    private fun loadSiteIcon(imageView: ImageView, iconUrl: String?) {
        // 1. 未配置 URL 时显示默认图。
        if (iconUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.reward_google)
            return
        }

        // 2. 判定缓存：如果内存中有，立即显示。
        siteIconCache[iconUrl]?.let {
            imageView.setImageBitmap(it)
            // Setting the tag here as well makes an older pending load for this recycled view see
            // a mismatch and drop its bitmap.
            imageView.tag = iconUrl
            return
        }

        // 3. 开启异步加载，tag 用于确认 ImageView 未被复用到其他站点。
        imageView.tag = iconUrl
        viewLifecycleOwner.lifecycleScope.launch {
            // May block on disk and network access, so it runs on the IO dispatcher.
            val bitmap = withContext(Dispatchers.IO) { loadBitmapFromCacheOrNetwork(iconUrl) }

            // 回到主线程更新 ImageView 时，再次确认页面和 View 都还在有效状态内。
            if (!isAdded || imageView.tag != iconUrl) return@launch

            // The bitmap goes into the memory map only when the view still wants it;
            // loadBitmapFromCacheOrNetwork has already written the disk copy either way.
            if (bitmap != null) {
                siteIconCache[iconUrl] = bitmap
                imageView.setImageBitmap(bitmap)
            } else {
                // 加载失败时显示默认图。
                imageView.setImageResource(R.drawable.reward_google)
            }
        }
    }

    // --- Disk Cache / Network Utils ---
    private fun loadAppListCache(): Boolean {
        // Returns true only when the cache parses to a JSON object that yields at least one item;
        // on false, the caller shows an empty grid.
        val cache = ApiStorage.appListCache
        if (cache.isNullOrBlank()) return false
        // 直接解析 JSON 字符串还原为对象，不需要过网络
        val data = runCatching {
            JsonParser.parseString(cache).takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull() ?: return false
        val items = parseAppItems(data)
        if (items.isEmpty()) return false
        bindSiteCards(items)
        return true
    }

    private fun bindEmptySiteCards() {
        bindSiteCards(emptyList())
    }

    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, so any URL maps to a fixed
     * 32-character file name.
     */
    private fun md5(input: String): String = MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * This is blocking work for a background thread. Disk is tried first, and a downloaded bitmap
     * is written to disk before it is returned.
     */
    internal fun loadBitmapFromCacheOrNetwork(url: String): Bitmap? {
        loadBitmapFromDisk(url)?.let { return it }
        return fetchBitmap(url)?.also { saveBitmapToDisk(url, it) }
    }

    private fun getSiteIconCacheFile(url: String): File {
        // The folder is not created here; saveBitmapToDisk creates it on the first write.
        val dir = File(requireContext().cacheDir, "hot_site_icons")
        return File(dir, "${md5(url)}.png")
    }

    private fun loadBitmapFromDisk(url: String): Bitmap? {
        val file = getSiteIconCacheFile(url)
        if (!file.exists()) return null
        // decodeFile returns null for a corrupt file, and the icon is then downloaded again and
        // written over the file.
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    private fun saveBitmapToDisk(url: String, bitmap: Bitmap) {
        val file = getSiteIconCacheFile(url)
        try {
            file.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument has no effect. Any failure is ignored, so
            // the disk cache is best effort.
            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        } catch (_: Throwable) {}
    }

    private fun fetchBitmap(url: String): Bitmap? = try {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect and read each time out after 5 seconds, and any exception makes the function
            // return null.
            connectTimeout = 5000
            readTimeout = 5000
            doInput = true
        }
        // decodeStream returns null when the body is not an image. The connection is closed in
        // either case.
        try { connection.inputStream.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
    } catch (_: Exception) { null }

    /**
     * Assumes the two-column grid set up in setupHotSitesList.
     */
    private class HotSitesSpacingDecoration(private val horizontalSpace: Int, private val verticalSpace: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return

            val column = position % 2
            // Only the first row, at positions 0 and 1, has no top gap.
            outRect.top = if (position < 2) 0 else verticalSpace

            // 两列之间各留一半水平间距
            if (column == 0) {
                // The gap is split between the two neighbours. For a horizontalSpace of 41 each
                // side gets 20, so an odd pixel is dropped.
                outRect.right = horizontalSpace / 2
            } else {
                outRect.left = horizontalSpace / 2
            }
        }
    }
}
