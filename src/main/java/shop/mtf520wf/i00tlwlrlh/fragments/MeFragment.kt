/*
 * Drives an account page fragment: it renders profile data held in ApiStorage, refreshes it
 * through ApiService, and offers navigation, clipboard copying and a logout flow. On view creation
 * it binds the fixed action rows and listeners, draws the cached profile and question preview,
 * then fetches the question list once per fragment instance. Resuming or becoming visible
 * re-renders the cache and starts a new profile request. Fetched profiles go through saveUserInfo
 * into ApiStorage and renderUserInfo reads them back from there, so storage is the shared state
 * between fetching and display. Network calls run on Dispatchers.IO inside the view lifecycle
 * scope, which is cancelled when the view is destroyed.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import shop.mtf520wf.i00tlwlrlh.AboutActivity
import shop.mtf520wf.i00tlwlrlh.BalanceDetailActivity
import shop.mtf520wf.i00tlwlrlh.CouponActivity
import shop.mtf520wf.i00tlwlrlh.DeviceListActivity
import shop.mtf520wf.i00tlwlrlh.EditPasswordActivity
import shop.mtf520wf.i00tlwlrlh.HomeActivity
import shop.mtf520wf.i00tlwlrlh.LoginActivity
import shop.mtf520wf.i00tlwlrlh.OrderListActivity
import shop.mtf520wf.i00tlwlrlh.QuestionActivity
import shop.mtf520wf.i00tlwlrlh.TeamActivity

class MeFragment : Fragment() {

    /**
     * Device fields sent in the tourist registration payload; getDevice builds the only instance.
     */
    private data class DeviceInfo(
        val oaid: String,
        val platform: String,
        val version: String,
        val name: String
    )

    /**
     * Stops logoutToTourist from starting a second request while one is in flight; the finally
     * block resets it.
     */
    private var isLogoutSubmitting: Boolean = false
    /**
     * Lives on the fragment instance, not the view, so a recreated view does not fetch again. It
     * is set before the request starts, so a failed fetch is not retried.
     */
    private var hasRequestedQuestionList: Boolean = false
    /**
     * Kept so showToast can cancel the previous message instead of queueing behind it.
     */
    private var activeToast: Toast? = null
    /**
     * Held so refreshUserInfo can cancel an older request and only the latest response renders.
     */
    private var userInfoJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    /**
     * Cached profile and question preview are drawn before any network work, so the page is filled
     * at once and later overwritten by fresh data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWindowInsets(view.findViewById(R.id.meContent))
        bindStaticContent(view)
        setupListeners(view)
        bindCachedState(view)
        bindCachedQuestionPreview(view)
        prefetchQuestionListOnce(view)
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            bindCachedState(it)
            refreshUserInfo()
        }
    }

    /**
     * Fragments shown or hidden through transactions get no onResume, so becoming visible repeats
     * the same re-render and refresh here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            view?.let {
                bindCachedState(it)
                refreshUserInfo()
            }
        }
    }

    /**
     * Identity 2 is treated as a signed-in account and 0 or 1 as not signed in, matching how
     * renderUserInfo maps identity 0 to 1.
     */
    private fun setupListeners(root: View) {
        root.findViewById<View>(R.id.meLoginEntry).setOnClickListener {
            // Any identity other than 0, 1 makes this row do nothing.
            if (ApiStorage.userIdentity in 0..1) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }
        // Accounts copy their email; everyone else is sent to login instead.
        root.findViewById<View>(R.id.meEmailRow).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                copyEmail()
            } else {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.meEmailCopy).setOnClickListener { copyEmail() }
        // The subtitle shows the invite code with a copy icon, so tapping it copies the code.
        root.findViewById<TextView>(R.id.meLoginSubtitle).setOnClickListener {
            copyInviteCode()
        }
        root.findViewById<View>(R.id.meCouponEntry).setOnClickListener {
            startActivity(Intent(requireContext(), CouponActivity::class.java))
        }
        root.findViewById<View>(R.id.meBalanceEntry).setOnClickListener {
            startActivity(Intent(requireContext(), BalanceDetailActivity::class.java))
        }
        root.findViewById<View>(R.id.actionCustomer).setOnClickListener {
            openExternalUrl(ApiStorage.customer)
        }
        root.findViewById<View>(R.id.actionOrder).setOnClickListener {
            startActivity(Intent(requireContext(), OrderListActivity::class.java))
        }
        root.findViewById<View>(R.id.actionAbout).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        root.findViewById<View>(R.id.actionDownload).setOnClickListener {
            startActivity(Intent(requireContext(), TeamActivity::class.java))
        }
        root.findViewById<View>(R.id.actionWebsite).setOnClickListener {
            openExternalUrl(ApiStorage.website)
        }
        root.findViewById<View>(R.id.actionDevice).setOnClickListener {
            startActivity(Intent(requireContext(), DeviceListActivity::class.java))
        }
        root.findViewById<View>(R.id.actionPassword).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                startActivity(Intent(requireContext(), EditPasswordActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.actionLogout).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                confirmLogout()
            }
        }
        // Rows pass indexes 0 to 3 so QuestionActivity opens with that question expanded; the more
        // link opens with the first one.
        root.findViewById<View>(R.id.tvQuestionMore).setOnClickListener {
            openQuestionPage(0)
        }
        root.findViewById<View>(R.id.question1).setOnClickListener {
            openQuestionPage(0)
        }
        root.findViewById<View>(R.id.question2).setOnClickListener {
            openQuestionPage(1)
        }
        root.findViewById<View>(R.id.question3).setOnClickListener {
            openQuestionPage(2)
        }
        root.findViewById<View>(R.id.question4).setOnClickListener {
            openQuestionPage(3)
        }
    }

    private fun openQuestionPage(expandedIndex: Int) {
        startActivity(QuestionActivity.createIntent(requireContext(), expandedIndex))
    }

    /**
     * On a non-200 code or an empty list only the ready flag is cleared and the cache is left as
     * it was, so the cached or default preview stays on screen.
     */
    private fun prefetchQuestionListOnce(root: View) {
        if (hasRequestedQuestionList) return
        hasRequestedQuestionList = true

        viewLifecycleOwner.lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) {
                ApiService.questionList()
            }
            if (resp.code != 200) {
                ApiStorage.isQuestionListReady = false
                return@launch
            }

            val list = QuestionActivity.extractQuestionList(resp.data)
            if (list.isEmpty()) {
                ApiStorage.isQuestionListReady = false
                return@launch
            }

            // The raw JSON text of the response is what bindCachedQuestionPreview later hands to
            // extractQuestionListFromCache.
            ApiStorage.questionListCache = resp.data?.toString()
            ApiStorage.isQuestionListReady = true
            // Runs on the main thread because withContext has already returned to the launch
            // context.
            bindQuestionPreview(root, list)
        }
    }

    /**
     * Only the first four items are shown, one per row; rows with no item are hidden. With two
     * items, question3 and question4 become GONE, and bindQuestion makes a row visible again if a
     * later list fills it.
     */
    private fun bindQuestionPreview(root: View, items: List<QuestionActivity.QuestionItem>) {
        val ids = listOf(R.id.question1, R.id.question2, R.id.question3, R.id.question4)
        ids.forEachIndexed { index, id ->
            val tv = root.findViewById<TextView>(id)
            val item = items.getOrNull(index)
            if (item == null) {
                tv.visibility = View.GONE
            } else {
                bindQuestion(tv, item.title, true)
            }
        }
    }

    private fun bindCachedQuestionPreview(root: View) {
        val cached = QuestionActivity.extractQuestionListFromCache(ApiStorage.questionListCache)
        if (cached.isNotEmpty()) {
            bindQuestionPreview(root, cached)
        } else {
            bindDefaultQuestionPreview(root)
        }
    }

    /**
     * Fixed fallback titles used when no cached list can be read.
     */
    private fun bindDefaultQuestionPreview(root: View) {
        bindQuestion(root.findViewById(R.id.question1), "充值不了怎么做？", true)
        bindQuestion(root.findViewById(R.id.question2), "节点连接没网络怎么做？", true)
        bindQuestion(root.findViewById(R.id.question3), "充值没到账怎么办？", true)
        bindQuestion(root.findViewById(R.id.question4), "节点速度慢怎么办？", true)
    }

    /**
     * Swaps the current session for a tourist one: registers as a tourist, stores the new token,
     * refetches the profile and returns to the home tab.
     */
    private fun logoutToTourist() {
        if (isLogoutSubmitting) return
        isLogoutSubmitting = true
        // The token is cleared before the request, so if registration throws or is refused, no
        // token is stored at all.
        ApiStorage.token = null
        setLoading(true, "退出中")
        val androidId = getAndroidId()
        val device = getDevice()

        // is_quit marks this registration as coming from a logout.
        val payload = mutableMapOf(
            "admin_id" to 1,
            "invite_code" to null,
            "from_ad" to "sulian",
            "is_quit" to true,
            "android_id" to androidId,
            "oaid" to device.oaid,
            "device_platform" to device.platform,
            "device_version" to device.version,
            "device_name" to device.name
        )

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiService.touristRegister(payload)
                }
                if (resp.code != 200) {
                    showToast(resp.msg ?: "退出失败")
                    return@launch
                }
                // If the response has no token field, the token stays null.
                ApiStorage.token = resp.data?.asJsonObject?.get("token")?.asString
                // The profile is refetched with the new token before rendering, so the page
                // switches to the tourist state.
                refreshUserInfoAfterLogout()
                bindCachedState(requireView())
                val target = Intent(requireContext(), HomeActivity::class.java)
                target.putExtra("target_tab", "home")
                // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and removes activities
                // above it, instead of stacking a new one.
                target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(target)
                showToast("游客登录成功")
            } catch (e: Exception) {
                showToast("退出失败")
            } finally {
                isLogoutSubmitting = false
                setLoading(false)
            }
        }
    }

    /**
     * A non-200 code or missing data leaves stored values unchanged; exceptions from the call
     * reach logoutToTourist's catch.
     */
    private suspend fun refreshUserInfoAfterLogout() {
        val resp = withContext(Dispatchers.IO) { ApiService.userInfo() }
        if (resp.code != 200) return
        val data = resp.data?.asJsonObject ?: return
        saveUserInfo(data)
    }

    /**
     * Each reader returns null for a missing, JSON null or unconvertible field, and that null is
     * passed straight to the setter.
     */
    private fun saveUserInfo(data: JsonObject) {
        ApiStorage.userEmail = readString(data, "email")
        ApiStorage.setUserBalance(readDouble(data, "balance"))
        ApiStorage.setUserTotalTeam(readInt(data, "total_team"))
        ApiStorage.setUserCouponCount(extractCouponCount(data))
        ApiStorage.setUserVipLevel(readInt(data, "vip_level"))
        ApiStorage.setUserExpiredAt(readLong(data, "expired_at"))
        // A missing or non-positive source_type becomes 1; for example 0 gives 1 and 3 stays 3.
        ApiStorage.setUserSourceType(readInt(data, "source_type")?.takeIf { it > 0 } ?: 1)
        ApiStorage.setUserPaidVipLevel(readInt(data, "paid_vip_level"))
        ApiStorage.setUserPaidExpiredAt(readLong(data, "paid_expired_at"))
        ApiStorage.setUserTrialVipLevel(readInt(data, "trial_vip_level"))
        ApiStorage.setUserTrialExpiredAt(readLong(data, "trial_expired_at"))
        ApiStorage.setUserIdentity(readInt(data, "identity"))
        ApiStorage.userInviteCode = readString(data, "invite_code")
    }

    /**
     * A missing key or JSON null gives null; a value that cannot convert, such as an object,
     * throws inside runCatching and also gives null.
     */
    private fun readInt(json: JsonObject, key: String): Int? {
        val el = json.get(key)?.takeUnless { it.isJsonNull } ?: return null
        return runCatching { el.asInt }.getOrNull()
    }

    private fun readLong(json: JsonObject, key: String): Long? {
        val el = json.get(key)?.takeUnless { it.isJsonNull } ?: return null
        return runCatching { el.asLong }.getOrNull()
    }

    private fun readDouble(json: JsonObject, key: String): Double? {
        val el = json.get(key)?.takeUnless { it.isJsonNull } ?: return null
        // Falls back to parsing the string form when the element is not numeric
        return runCatching { el.asDouble }.recoverCatching { el.asString.toDouble() }.getOrNull()
    }

    private fun readString(json: JsonObject, key: String): String? {
        val el = json.get(key)?.takeUnless { it.isJsonNull } ?: return null
        return runCatching { el.asString }.getOrNull()
    }

    /**
     * The four count keys are tried in order and the first readable integer wins. Otherwise
     * coupons is used: an array gives its size, a primitive its integer value, anything else null.
     * For example coupon_num 3 with a two-element coupons array gives 3.
     */
    private fun extractCouponCount(data: JsonObject): Int? {
        val keys = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        for (key in keys) {
            val n = readInt(data, key)
            if (n != null) return n
        }
        val couponsEl = data.get("coupons")?.takeUnless { it.isJsonNull } ?: return null
        return when {
            couponsEl.isJsonArray -> couponsEl.asJsonArray.size()
            couponsEl.isJsonPrimitive -> runCatching { couponsEl.asInt }.getOrNull()
            else -> null
        }
    }

    private fun refreshUserInfo() {
        userInfoJob?.cancel()
        // Saving happens before rendering so renderUserInfo reads the new values; rendering is
        // skipped if the view is already gone.
        userInfoJob = viewLifecycleOwner.lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) { ApiService.userInfo() }
            if (resp.code != 200) {
                return@launch
            }
            val data = resp.data?.asJsonObject ?: return@launch
            saveUserInfo(data)
            view?.let { renderUserInfo(it) }
        }
    }

    /**
     * Reads only from ApiStorage, so it shows cached and freshly saved data alike.
     */
    private fun renderUserInfo(root: View) {
        // Identity 0 is shown as 1; only 2 counts as an account.
        val identity = ApiStorage.userIdentity.takeIf { it != 0 } ?: 1
        val isAccount = identity == 2
        val email = ApiStorage.userEmail.orEmpty()
        val vipLevel = ApiStorage.userVipLevel
        val expiredAt = ApiStorage.userExpiredAt
        val couponCount = ApiStorage.userCouponCount
        val balance = ApiStorage.userBalance
        val inviteCode = ApiStorage.userInviteCode.orEmpty()
        // The email replaces the login prompt only for accounts with a non-blank email.
        root.findViewById<TextView>(R.id.meLoginTitle).text = if (isAccount && email.isNotBlank()) {
            email
        } else {
            "登录/注册"
        }
        root.findViewById<View>(R.id.meEmailCopy).visibility =
            if (isAccount && email.isNotBlank()) View.VISIBLE else View.GONE

        val inviteText = root.findViewById<TextView>(R.id.meLoginSubtitle)
        inviteText.text = "邀请码：${if (inviteCode.isBlank()) "--" else inviteCode}"
        inviteText.compoundDrawablePadding = dp(6)
        val copyIcon = ContextCompat.getDrawable(requireContext(), R.drawable.share_copy)
        // setCompoundDrawables uses the drawable's current bounds, so they are set explicitly to
        // 10dp square.
        copyIcon?.setBounds(0, 0, dp(10), dp(10))
        inviteText.setCompoundDrawables(null, null, copyIcon, null)

        // Level 1 and 2 have their own titles; any other level, including 0, falls back to the
        // plain member title.
        root.findViewById<TextView>(R.id.meVipTitle).text = when (vipLevel) {
            1 -> "VIP 高级会员"
            2 -> "SVIP 超级会员"
            else -> "普通会员"
        }
        root.findViewById<TextView>(R.id.meVipRemainLabel).text = "剩余时间："
        root.findViewById<TextView>(R.id.meVipRemainValue).text = formatVipRemainingTime(expiredAt)
        root.findViewById<ImageView>(R.id.meVipJoinIcon).visibility = View.GONE

        root.findViewById<TextView>(R.id.meCouponCount).text = "$couponCount"
        // Balance always shows two decimals, formatted with the device locale.
        root.findViewById<TextView>(R.id.meBalanceValue).text = String.format(Locale.getDefault(), "%.2f", balance)

        // INVISIBLE rather than GONE keeps the grid spacing for non-account users.
        root.findViewById<View>(R.id.actionPassword).visibility = if (isAccount) View.VISIBLE else View.INVISIBLE
        root.findViewById<View>(R.id.actionLogout).visibility = if (isAccount) View.VISIBLE else View.INVISIBLE
    }

    private fun bindCachedState(root: View) {
        renderUserInfo(root)
    }

    /**
     * Shows only the largest whole unit, truncated. 90,000,000 ms left is 25 hours and gives 1
     * day; 5,400,000 ms gives 1 hour; 30,000 ms is 0 minutes and is raised to 1. Zero, negative or
     * past values give the placeholder.
     */
    private fun formatVipRemainingTime(expiredAt: Long): String {
        if (expiredAt <= 0) return "--"
        // Values below 10^12 are treated as seconds
        val expireMillis = if (expiredAt < 1_000_000_000_000L) expiredAt * 1000 else expiredAt
        var remain = expireMillis - System.currentTimeMillis()
        if (remain <= 0) return "--"
        val day = TimeUnit.DAYS.toMillis(1)
        val hour = TimeUnit.HOURS.toMillis(1)
        val minute = TimeUnit.MINUTES.toMillis(1)
        if (remain >= day) {
            val days = remain / day
            return "${days}天"
        }
        if (remain >= hour) {
            val hours = remain / hour
            return "${hours}小时"
        }
        remain = maxOf(1L, remain / minute)
        return "${remain}分"
    }

    /**
     * Blank or null input does nothing; an address with no http or https prefix gets http
     * prepended before being opened with ACTION_VIEW.
     */
    private fun openExternalUrl(rawUrl: String?) {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return
        val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
    }

    /**
     * The copy icon listener is not gated by identity, so the account check is repeated here.
     */
    private fun copyEmail() {
        val email = ApiStorage.userEmail.orEmpty()
        if (ApiStorage.userIdentity != 2 || email.isBlank()) {
            showToast("邮箱为空")
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("email", email))
        showToast("邮箱已复制")
    }

    private fun copyInviteCode() {
        val code = ApiStorage.userInviteCode.orEmpty()
        if (code.isBlank()) {
            showToast("邀请码为空")
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", code))
        showToast("邀请码已复制")
    }

    /**
     * Only the confirm button starts logout; cancel just closes the dialog.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setMessage("确认退出登录？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> logoutToTourist() }
            .show()
    }

    /**
     * The label is also set when hiding, which is harmless since the mask is then GONE.
     */
    private fun setLoading(loading: Boolean, text: String = "退出中") {
        view?.findViewById<View>(R.id.meLoadingMask)?.visibility = if (loading) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.meLoadingText)?.text = text
    }

    /**
     * bindAction hides each sub-label, so the device row's sub-label must be bound after its
     * bindAction call or it would stay hidden.
     */
    private fun bindStaticContent(root: View) {
        bindAction(root.findViewById(R.id.actionCustomer), R.drawable.me_icon_customer_rendered, "联系客服")
        bindAction(root.findViewById(R.id.actionOrder), R.drawable.me_icon_order_rendered, "购买记录")
        bindAction(root.findViewById(R.id.actionAbout), R.drawable.me_icon_about_rendered, "关于我们")
        bindAction(root.findViewById(R.id.actionDownload), R.drawable.me_invite, "我的推广")
        bindAction(root.findViewById(R.id.actionWebsite), R.drawable.me_icon_website_rendered, "官网地址")
        bindAction(root.findViewById(R.id.actionDevice), R.drawable.me_icon_device_rendered, "设备管理")
        bindActionSubLabel(root.findViewById(R.id.actionDevice), "(激活码管理)")
        bindAction(root.findViewById(R.id.actionPassword), R.drawable.me_icon_password_rendered, "密码修改")
        bindAction(root.findViewById(R.id.actionLogout), R.drawable.me_icon_logout_rendered, "退出登录")
    }

    private fun bindQuestion(view: TextView, text: String, visible: Boolean) {
        view.text = text
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Cancelling the previous toast makes rapid messages replace each other instead of waiting in
     * turn.
     */
    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Forces every row icon to 28dp square; the cast expects the icon to sit directly in a
     * LinearLayout.
     */
    private fun bindAction(container: LinearLayout, iconRes: Int, label: String) {
        val icon = container.findViewById<ImageView>(R.id.actionIcon)
        icon.setImageResource(iconRes)
        val params = icon.layoutParams as LinearLayout.LayoutParams
        params.width = dp(28)
        params.height = dp(28)
        icon.layoutParams = params
        container.findViewById<TextView>(R.id.actionLabel).text = label
        container.findViewById<TextView>(R.id.actionSubLabel).visibility = View.GONE
    }

    private fun bindActionSubLabel(container: LinearLayout, label: String) {
        container.findViewById<TextView>(R.id.actionSubLabel).apply {
            text = label
            visibility = View.VISIBLE
        }
    }

    /**
     * A null ID becomes an empty string, and all whitespace is stripped.
     */
    private fun getAndroidId(): String {
        val raw = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return raw.replace(Regex("\\s"), "")
    }

    /**
     * Brand is uppercased with Locale.ROOT and joined to model with a dash, dropping empty parts:
     * brand abc and model X1 give ABC-X1, model alone gives X1.
     */
    private fun getDevice(): DeviceInfo {
        val brand = Build.BRAND?.uppercase(Locale.ROOT).orEmpty()
        val model = Build.MODEL.orEmpty()
        val name = listOfNotNull(brand.takeIf { it.isNotEmpty() }, model.takeIf { it.isNotEmpty() }).joinToString("-")
        return DeviceInfo(
            oaid = "",
            platform = "android",
            version = Build.VERSION.RELEASE.orEmpty(),
            name = name
        )
    }

    /**
     * The original top padding is captured once, so repeated inset passes add the status bar
     * height to it rather than piling up; requestApplyInsets asks for the first pass.
     */
    private fun applyWindowInsets(content: View) {
        val basePadding = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { target, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            target.setPadding(target.paddingStart, basePadding + statusTop, target.paddingEnd, target.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 10dp is 27.5
     * plus 0.5, which gives 28.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
