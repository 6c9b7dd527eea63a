/*
 * Lists the user's coupons under three status tabs, redeems a typed code for a coupon, and sends a
 * chosen unused coupon to HomeActivity's buy tab with the cheapest recharge plan it fits. Each
 * status keeps its own CouponListState in couponStates with the pages loaded so far. The shared
 * items list the adapter draws from is refilled from the selected state on a tab switch and
 * appended to as pages arrive. Network calls run on the IO dispatcher inside lifecycleScope, and
 * results are applied back on the main thread. JSON fields are read through helpers that try
 * several key names and fall back to zero or empty values.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.mtf520wf.i00tlwlrlh.widget.CouponRewardDialog

class CouponActivity : AppCompatActivity() {
    /**
     * Status codes sent to the server as "status" and compared with each item's status; only
     * STATUS_UNUSED coupons can be used for a purchase.
     */
    companion object {
        private const val STATUS_UNUSED = 1
        private const val STATUS_USED = 2
        private const val STATUS_EXPIRED = 3
    }

    /**
     * Times are epoch values, in seconds or milliseconds, and are 0 when absent. isUsableFor
     * treats ruleValue as the minimum plan price and an empty planIds as no plan restriction.
     */
    private data class CouponItem(
        val id: Int,
        val title: String,
        val amount: Double,
        val useType: Int,
        val expireAt: Long,
        val usedAt: Long,
        val rule: String,
        val status: Int,
        val ruleValue: Double,
        val planIds: Set<Int>
    )

    /**
     * pageNo is the last page fetched, with 0 meaning none yet. isLoading blocks overlapping
     * fetches, and loadingCompleted stops paging after a short page or an error. hasLoaded marks
     * that some response, success or error, has arrived, which gates the empty view.
     */
    private data class CouponListState(
        val items: ArrayList<CouponItem> = ArrayList(),
        var pageNo: Int = 0,
        var isLoading: Boolean = false,
        var loadingCompleted: Boolean = false,
        var hasLoaded: Boolean = false
    )

    private data class RechargePlan(val id: Int, val price: Double)

    private lateinit var contentRoot: View
    private lateinit var btnBack: View
    private lateinit var etCode: EditText
    private lateinit var btnSubmit: View
    private lateinit var tabUnused: TextView
    private lateinit var tabUsed: TextView
    private lateinit var tabExpired: TextView
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View
    /**
     * Kept so showToast can cancel the previous toast before showing the next one.
     */
    private var activeToast: Toast? = null
    /**
     * The layout's own top padding, captured before any insets are applied, so each insets pass
     * adds to the original value instead of stacking.
     */
    private var basePaddingTop: Int = 0

    /**
     * Mirrors the selected tab's state.items and is the list the adapter reads, so every change to
     * it needs a matching notify call.
     */
    private val items = ArrayList<CouponItem>()
    private var selectedStatus: Int = STATUS_UNUSED
    /**
     * Keyed by status; entries are created lazily by currentState.
     */
    private val couponStates = mutableMapOf<Int, CouponListState>()
    private var rechargePlans: List<RechargePlan> = emptyList()
    /**
     * The adapter holds this same items list, so later changes to items appear once the adapter is
     * notified.
     */
    private val adapter = CouponAdapter(items) { openBuyPage(it) }

    /**
     * Non-object data becomes an empty JsonObject, so every field falls back to its default
     * instead of failing. The rule text is taken from the first of three keys that is present and
     * non-null, and a blank result gets a fixed default.
     */
    private fun buildRewardDialogContent(data: JsonElement?): CouponRewardDialog.Content {
        val obj = data?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val useType = readInt(obj, "use_type")
        val badge = if (useType == 2) "" else ""
        val unit = if (useType == 2) "" else ""
        val value = formatRewardValue(readDouble(obj, "value"))
        val title = readString(obj, "name").ifBlank { badge }
        val rule = readString(obj, "rule_content", "rrule_content", "rule")
            .ifBlank { "\u4f7f\u7528\u89c4\u5219\uff1a\u8d2d\u4e70\u65f6\u4f7f\u7528" }
        return CouponRewardDialog.Content(
            title = "" + badge,
            amount = value,
            unit = unit,
            typeLabel = badge,
            name = title,
            ruleContent = rule
        )
    }

    /**
     * Top padding is basePaddingTop plus the status-bar inset, so a base of 16 px with a 24 px
     * inset gives 40 px on every pass rather than growing with each pass. requestApplyInsets
     * triggers the first pass.
     */
    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { view, windowInsets ->
            val topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingStart, basePaddingTop + topInset, view.paddingEnd, view.paddingBottom)
            windowInsets
        }
        contentRoot.requestApplyInsets()
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.couponContent)
        // Must be read before the insets listener changes the padding.
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        etCode = findViewById(R.id.etCode)
        btnSubmit = findViewById(R.id.btnSubmit)
        tabUnused = findViewById(R.id.tabUnused)
        tabUsed = findViewById(R.id.tabUsed)
        tabExpired = findViewById(R.id.tabExpired)
        listView = findViewById(R.id.couponList)
        emptyText = findViewById(R.id.emptyText)
    }

    /**
     * getOrPut gives a status that was never opened a fresh empty state. The default argument
     * reads selectedStatus at call time.
     */
    private fun currentState(status: Int = selectedStatus): CouponListState {
        return couponStates.getOrPut(status) { CouponListState() }
    }

    /**
     * The array is looked up in root "list", then data.list, then "data" itself, then the root.
     * The first non-null candidate wins even if it is not an array. For example,
     * {"data":{"list":[...]}} resolves to data.list and {"data":[...]} resolves to data. A "data"
     * object without "list" yields an empty result. Non-object entries are skipped. A missing or
     * zero use_type becomes 1, and a missing or zero status becomes fallbackStatus, the tab that
     * was requested.
     */
    private fun extractCouponItems(data: JsonElement?, fallbackStatus: Int): List<CouponItem> {
        val rootObj = data?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
        val dataObj = rootObj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val listElement = rootObj.get("list")
            ?: dataObj?.get("list")
            ?: rootObj.get("data")
            ?: rootObj
        if (!listElement.isJsonArray) return emptyList()

        return listElement.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            val id = readInt(obj, "")
            CouponItem(
                id = id,
                title = readString(obj, "name", "title").ifBlank { "" },
                amount = readDouble(obj, "amount", "price", "money", "value"),
                useType = readInt(obj, "use_type").takeIf { it != 0 } ?: 1,
                expireAt = readLong(obj, "expired_at", "expire_at", "valid_at", "end_time"),
                usedAt = readLong(obj, "used_at", "use_at", "used_time"),
                rule = readString(obj, "rule_content", "rule", "desc", "description", "remark")
                    .ifBlank { "\u4f7f\u7528\u89c4\u5219\uff1a\u8d2d\u4e70SVIP\u65f6\u5019\u4f7f\u7528\u8d2d\u4e70SVIP\u65f6\u5019\u4f7f\u7528\uff0c\u8d2d\u4e70SVIP\u65f6\u5019\u4f7f\u7528" },
                status = readInt(obj, "status", "state").takeIf { it != 0 } ?: fallbackStatus,
                ruleValue = readDouble(obj, "rule_value"),
                planIds = readIntSet(obj, "plan_ids")
            )
        }
    }

    /**
     * status is captured up front so a response arriving after a tab switch still updates its own
     * state, and touches the shown list only if that tab is still selected. A call made while that
     * status is already loading is dropped, even a reset. A reset clears paging and the shown
     * list. A non-reset call does nothing once loadingCompleted is set.
     */
    private fun fetchCouponList(reset: Boolean) {
        val status = selectedStatus
        val state = currentState(status)
        if (state.isLoading) return

        if (reset) {
            state.pageNo = 0
            state.loadingCompleted = false
            state.hasLoaded = false
            state.items.clear()
            if (status == selectedStatus) {
                showCachedCoupons(state)
            }
            updateEmptyState()
        } else if (state.loadingCompleted) {
            return
        }

        // After two pages, pageNo is 2 and page 3 is requested. pageNo only advances on a 200
        // response.
        val nextPage = state.pageNo + 1
        state.isLoading = true
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.couponList(
                    mapOf(
                        "pageNo" to nextPage,
                        "status" to status
                    )
                )
            }
            if (response.code == 200) {
                val newItems = extractCouponItems(response.data, status)
                state.hasLoaded = true
                state.pageNo = nextPage
                if (newItems.isNotEmpty()) {
                    state.items.addAll(newItems)
                    if (status == selectedStatus) {
                        // Appending as a range insert rebinds only the new rows.
                        val start = items.size
                        items.addAll(newItems)
                        adapter.notifyItemRangeInserted(start, newItems.size)
                    }
                }
                // A short page means there is nothing more to load
                if (newItems.size < 20) {
                    state.loadingCompleted = true
                }
            } else {
                // A failed request ends paging for this status, so scrolling stops retrying and
                // the empty view can appear. Only a later reset fetch tries again.
                state.hasLoaded = true
                state.loadingCompleted = true
            }
            // Cleared before updateEmptyState so that check sees loading as finished.
            state.isLoading = false
            if (status == selectedStatus) {
                updateEmptyState()
            }
        }
    }

    /**
     * On a non-200 response or non-object data, rechargePlans stays empty, and openBuyPage then
     * finds no plan and shows a toast.
     */
    private fun fetchRechargePlans() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.rechargeList()
            }
            if (response.code != 200) return@launch
            val data = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            rechargePlans = parseRechargePlans(data)
        }
    }

    /**
     * Picks the cheapest usable plan. With ruleValue 30 and plans priced 25, 30 and 68, only 30
     * and 68 qualify and 30 is chosen. On equal prices minByOrNull keeps the first, so vip_list
     * plans win ties.
     */
    private fun findMatchedPlan(item: CouponItem): RechargePlan? {
        return rechargePlans
            .filter { isUsableFor(item, it) }
            .minByOrNull { it.price }
    }

    /**
     * Whole values print without decimals, so 10.0 becomes "10".
     */
    private fun formatRewardValue(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(Locale.getDefault(), "", value).trimEnd('0').trimEnd(*charArrayOf())
        }
    }

    /**
     * A ruleValue of 0 admits any price. A non-empty planIds restricts the coupon to those plan
     * ids.
     */
    private fun isUsableFor(item: CouponItem, plan: RechargePlan): Boolean {
        val limitOk = item.planIds.isEmpty() || plan.id in item.planIds
        return item.status == STATUS_UNUSED && limitOk && plan.price >= item.ruleValue
    }

    /**
     * Plan and coupon details go to HomeActivity as extras. CLEAR_TOP with SINGLE_TOP reuses a
     * HomeActivity instance already in the back stack instead of stacking a new one, and finish
     * closes this screen.
     */
    private fun openBuyPage(item: CouponItem) {
        val plan = findMatchedPlan(item)
        if (plan == null) {
            showToast("\u6682\u65e0\u53ef\u7528\u5957\u9910")
            return
        }
        startActivity(
            Intent(this, HomeActivity::class.java).apply {
                putExtra("target_tab", "buy")
                putExtra("buy_plan_id", plan.id)
                putExtra("buy_coupon_id", item.id)
                putExtra("buy_coupon_name", item.title)
                putExtra("buy_coupon_value", item.amount)
                putExtra("buy_coupon_rule_value", item.ruleValue)
                putExtra("buy_coupon_use_type", item.useType)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        )
        finish()
    }

    /**
     * Text of plain digits is returned unchanged, so its unit stays whatever the server sent.
     * Otherwise 'T' becomes a space and any fractional part after '.' is cut. Patterns are tried
     * longest first because SimpleDateFormat.parse accepts a matching prefix, so a date-only
     * pattern would also accept a full timestamp and drop its time. Parsing uses the device's
     * default time zone.
     */
    private fun parseDateMillis(text: String): Long? {
        val value = text.trim()
        if (value.isBlank()) return null
        value.toLongOrNull()?.let { return it }
        val normalized = value.replace('T', ' ').substringBefore('.').removeSuffix("")
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy.MM.dd HH:mm:ss",
            "yyyy.MM.dd"
        )
        for (format in formats) {
            val parsed = runCatching {
                SimpleDateFormat(format, Locale.getDefault()).parse(normalized)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * A non-array element gives an empty list, and entries whose id is 0 or below are dropped.
     */
    private fun parseRechargePlans(element: JsonElement?): List<RechargePlan> {
        if (element == null || !element.isJsonArray) return emptyList()
        return element.asJsonArray.mapNotNull { item ->
            if (!item.isJsonObject) return@mapNotNull null
            val obj = item.asJsonObject
            val id = readInt(obj, "")
            if (id <= 0) return@mapNotNull null
            RechargePlan(id = id, price = readDouble(obj, "price"))
        }
    }

    /**
     * VIP plans come first, then SVIP, and findMatchedPlan compares across both.
     */
    private fun parseRechargePlans(data: JsonObject): List<RechargePlan> {
        return parseRechargePlans(data.get("vip_list")) + parseRechargePlans(data.get("svip_list"))
    }

    /**
     * The first key that is present, non-null and convertible wins. A value that fails conversion,
     * such as an object, moves on to the next key instead of throwing. Gson also converts numeric
     * strings such as "9.9". Returns 0.0 when no key yields a value.
     */
    private fun readDouble(obj: JsonObject, vararg keys: String): Double {
        for (key in keys) {
            val element = obj.get(key) ?: continue
            if (element.isJsonNull) continue
            runCatching { element.asDouble }.getOrNull()?.let { return it }
        }
        return 0.0
    }

    /**
     * Same lookup order as readDouble; returns 0 when no key converts, which callers treat as
     * absent.
     */
    private fun readInt(obj: JsonObject, vararg keys: String): Int {
        for (key in keys) {
            val element = obj.get(key) ?: continue
            if (element.isJsonNull) continue
            runCatching { element.asInt }.getOrNull()?.let { return it }
        }
        return 0
    }

    /**
     * Array elements that are not integers, or are 0 or below, are dropped. A string such as "3,
     * 5,x,0" yields {3, 5}.
     */
    private fun readIntSet(obj: JsonObject, key: String): Set<Int> {
        val element = obj.get(key) ?: return emptySet()
        if (element.isJsonNull) return emptySet()
        if (element.isJsonArray) {
            return element.asJsonArray.mapNotNull { runCatching { it.asInt }.getOrNull() }.filter { it > 0 }.toSet()
        }
        // Otherwise the ids come as a comma-separated string
        return runCatching { element.asString }.getOrDefault("").trim(*charArrayOf())
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    /**
     * Tries a numeric conversion first, which also covers digit strings, then parses the text as a
     * date. A key whose value fails both moves on to the next key. Returns 0L when none match, and
     * formatDateTime shows that as "--".
     */
    private fun readLong(obj: JsonObject, vararg keys: String): Long {
        for (key in keys) {
            val element = obj.get(key) ?: continue
            if (element.isJsonNull) continue
            runCatching { element.asLong }.getOrNull()?.let { return it }
            runCatching { element.asString }.getOrNull()?.let { text ->
                parseDateMillis(text)?.let { return it }
            }
        }
        return 0L
    }

    /**
     * Returns the first present non-null key's value even when it is blank, so callers apply
     * ifBlank themselves. Unlike the numeric readers, it does not fall through to later keys.
     */
    private fun readString(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            val element = obj.get(key) ?: continue
            if (element.isJsonNull) continue
            return element.asString
        }
        return ""
    }

    /**
     * The selected tab gets the highlight background and green text. The others have their
     * background removed (resource 0) and get grey text.
     */
    private fun renderTabs() {
        listOf(
            tabUnused to STATUS_UNUSED,
            tabUsed to STATUS_USED,
            tabExpired to STATUS_EXPIRED
        ).forEach { (tab, status) ->
            val selected = status == selectedStatus
            tab.setBackgroundResource(if (selected) R.drawable.coupon_tab_selected_bg else 0)
            tab.setTextColor(if (selected) 0xFF1E6959.toInt() else 0xFF707070.toInt())
        }
    }

    /**
     * Tapping the tab that is already selected does nothing. Cached pages show at once, and the
     * network is hit only the first time a status is opened, so later visits show the cached list
     * without a refresh.
     */
    private fun selectStatus(status: Int) {
        if (selectedStatus == status) return
        selectedStatus = status
        renderTabs()
        val state = currentState()
        showCachedCoupons(state)
        if (!state.hasLoaded) {
            fetchCouponList(true)
        }
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up or a zero delta never triggers paging.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val total = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val state = currentState()
                // Load the next page once the last three items come into view
                if (!state.isLoading && !state.loadingCompleted && lastVisible >= total - 3) {
                    fetchCouponList(false)
                }
            }
        })
    }

    private fun setupTabs() {
        tabUnused.setOnClickListener { selectStatus(STATUS_UNUSED) }
        tabUsed.setOnClickListener { selectStatus(STATUS_USED) }
        tabExpired.setOnClickListener { selectStatus(STATUS_EXPIRED) }
        renderTabs()
    }

    /**
     * The whole content is swapped, so a full notifyDataSetChanged is used instead of range
     * updates.
     */
    private fun showCachedCoupons(state: CouponListState) {
        items.clear()
        items.addAll(state.items)
        adapter.notifyDataSetChanged()
        updateEmptyState()
    }

    private fun showCouponRewardDialog(data: JsonElement?) {
        // Showing a dialog on a finishing or destroyed activity is skipped.
        if (isFinishing || isDestroyed) return
        CouponRewardDialog(
            this,
            buildRewardDialogContent(data),
            "",
            onClosed = { fetchCouponList(true) }
        ).show()
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
    }

    /**
     * A blank code stops before any request. The button stays disabled while the request runs and
     * is re-enabled in finally, so a thrown exception also restores it. On success, selectedStatus
     * is switched to unused without redrawing the list; the list refreshes when the reward dialog
     * closes.
     */
    private fun submitCode() {
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showToast("")
            return
        }
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.codeCoupon(mapOf("code" to code))
                }
                if (response.code == 200) {
                    etCode.setText("")
                    selectedStatus = STATUS_UNUSED
                    renderTabs()
                    showCouponRewardDialog(response.data)
                } else {
                    showToast(response.msg ?: "")
                }
            } finally {
                btnSubmit.isEnabled = true
            }
        }
    }

    /**
     * The empty text appears only after a response has arrived and loading has finished. Before
     * the first response the list stays visible even when empty, so the empty text does not flash.
     */
    private fun updateEmptyState() {
        val state = currentState()
        val showEmpty = state.hasLoaded && !state.isLoading && items.isEmpty()
        emptyText.visibility = if (showEmpty) View.VISIBLE else View.GONE
        listView.visibility = if (showEmpty) View.GONE else View.VISIBLE
    }

    /**
     * bindViews must run before applyWindowInsets and the setup calls, which use the bound views.
     * Plans and the first coupon page are fetched in parallel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_coupon)
        bindViews()
        applyWindowInsets()

        setupTabs()
        setupList()

        btnBack.setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submitCode() }
        fetchRechargePlans()
        fetchCouponList(reset = true)
    }

    /**
     * Reads the activity's items list by reference, and sends use clicks back through onUseClick.
     */
    private class CouponAdapter(
        private val items: List<CouponItem>,
        private val onUseClick: (CouponItem) -> Unit
    ) : RecyclerView.Adapter<CouponAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
            return Vh(itemView, onUseClick)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class Vh(itemView: View, private val onUseClick: (CouponItem) -> Unit) : RecyclerView.ViewHolder(itemView) {
            private val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
            private val tvAmountUnit = itemView.findViewById<TextView>(R.id.tvAmountUnit)
            private val tvCouponType = itemView.findViewById<TextView>(R.id.tvCouponType)
            private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
            private val tvExpire = itemView.findViewById<TextView>(R.id.tvExpire)
            private val tvRule = itemView.findViewById<TextView>(R.id.tvRule)
            private val btnUse = itemView.findViewById<TextView>(R.id.btnUse)
            private val unavailableOverlay = itemView.findViewById<View>(R.id.couponUnavailableOverlay)

            private fun formatAmount(amount: Double): String {
                return if (amount % 1.0 == 0.0) {
                    amount.toInt().toString()
                } else {
                    String.format(Locale.getDefault(), "", amount).trimEnd('0').trimEnd(*charArrayOf())
                }
            }

            /**
             * Zero or negative values show "--". A seconds value such as 1700000000 is multiplied
             * by 1000 before formatting in the device's default locale and time zone.
             */
            private fun formatDateTime(secondsOrMillis: Long): String {
                if (secondsOrMillis <= 0L) return "--"
                // Values below 10^12 are taken as seconds
                val millis = if (secondsOrMillis < 1_000_000_000_000L) secondsOrMillis * 1000 else secondsOrMillis
                val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
                return sdf.format(Date(millis))
            }

            private fun formatRule(rule: String): String {
                val value = rule.trim()
                // Blank rule text renders as an empty line.
                if (value.isBlank()) return ""
                return if (value.startsWith("") || value.startsWith("")) value else "$value"
            }

            /**
             * Used coupons show their usedAt time and all others their expireAt. Only unused
             * coupons show the use button and hide the overlay. The click listener is reset on
             * every bind because holders are recycled, and it checks usable again before calling
             * onUseClick.
             */
            fun bind(item: CouponItem) {
                tvAmount.text = formatAmount(item.amount)
                tvAmountUnit.text = if (item.useType == 2) "" else ""
                tvCouponType.text = if (item.useType == 2) "" else ""
                tvTitle.text = item.title
                tvExpire.text = when (item.status) {
                    STATUS_USED -> "" + formatDateTime(item.usedAt)
                    else -> "" + formatDateTime(item.expireAt)
                }
                tvRule.text = formatRule(item.rule)
                val usable = item.status == STATUS_UNUSED
                btnUse.visibility = if (usable) View.VISIBLE else View.GONE
                unavailableOverlay.visibility = if (usable) View.GONE else View.VISIBLE
                btnUse.setOnClickListener {
                    if (usable) onUseClick(item)
                }
            }
        }
    }
}
