/*
 * Lets the user pick a coupon for a plan and hands the choice back to the caller as an activity
 * result. onCreate reads the plan id, price and direct-only flag from the intent. fetchCouponList
 * then loads pages of unused coupons off the main thread. extractCouponItems turns each JSON page
 * into CouponItem values, with usability and discount already worked out against the plan, and
 * rebuildRows orders them into the rows list the adapter draws. Tapping a usable coupon returns
 * its fields, while leaving by back may return a no-usable flag instead.
 */
package shop.mtf520wf.i00tlwlrlh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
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

class CouponSelectActivity : AppCompatActivity() {

    /**
     * Extra keys shared with the caller: the plan extras and the direct-only flag are read from
     * the launching intent, and the coupon keys and no-usable flag are written into the result.
     */
    companion object {
        const val EXTRA_PLAN_ID = "plan_id"
        const val EXTRA_PLAN_PRICE = "plan_price"
        const val EXTRA_COUPON_ID = "coupon_id"
        const val EXTRA_COUPON_NAME = "coupon_name"
        const val EXTRA_COUPON_VALUE = "coupon_value"
        const val EXTRA_COUPON_RULE_VALUE = "coupon_rule_value"
        const val EXTRA_COUPON_USE_TYPE = "coupon_use_type"
        const val EXTRA_NO_USABLE_COUPON = "no_usable_coupon"
        const val EXTRA_DIRECT_COUPON_ONLY = "direct_coupon_only"

        /**
         * Sent as the status filter of every list request.
         */
        private const val STATUS_UNUSED = 1
        /**
         * A use_type that is 0, missing or not a number is replaced by this value, and direct-only
         * mode rejects any other type.
         */
        private const val DIRECT_COUPON_TYPE = 1
    }

    /**
     * usable and discountAmount are fixed at parse time from planId, planPrice and
     * directCouponOnly, so those fields must be read from the intent before the first page is
     * parsed.
     */
    private data class CouponItem(
        val id: Int,
        val title: String,
        val amount: Double,
        val useType: Int,
        val expireAt: Long,
        val rule: String,
        val ruleValue: Double,
        val planIds: Set<Int>,
        val usable: Boolean,
        val discountAmount: Double
    )

    /**
     * Every coupon loaded so far across pages, in arrival order; rows is always rebuilt from this
     * list.
     */
    private val coupons = ArrayList<CouponItem>()
    /**
     * The adapter holds this same list object, so any clear or refill must be followed by a notify
     * call on the adapter.
     */
    private val rows = ArrayList<CouponRow>()
    /**
     * usable is checked again here, so an unusable row never produces a result even if its click
     * reaches this handler.
     */
    private val adapter = CouponAdapter(rows) { item ->
        if (item.usable) {
            returnSelectedCoupon(item)
        }
    }

    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View
    private lateinit var contentRoot: View
    /**
     * Layout top padding, kept so each insets pass adds the status bar height to the original
     * value rather than to padding already widened.
     */
    private var basePaddingTop = 0
    private var pageNo = 1
    /**
     * isLoading blocks overlapping requests, loadingCompleted stops paging after a short or failed
     * page, and hasLoaded keeps the empty view hidden until the first response.
     */
    private var isLoading = false
    private var loadingCompleted = false
    private var hasLoaded = false

    private var planId = 0
    private var planPrice = 0.0
    private var directCouponOnly = false
    private var activeToast: Toast? = null

    /**
     * A row is either a coupon or the single header placed before the unusable coupons.
     */
    private sealed class CouponRow {
        data class Coupon(val item: CouponItem) : CouponRow()
        object UnavailableHeader : CouponRow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_coupon_select)

        // Missing extras fall back to 0 and false; a zero plan id or price skips the plan checks
        // in isCouponUsable and makes every discount 0.
        planId = intent.getIntExtra(EXTRA_PLAN_ID, 0)
        planPrice = intent.getDoubleExtra(EXTRA_PLAN_PRICE, 0.0)
        directCouponOnly = intent.getBooleanExtra(EXTRA_DIRECT_COUPON_ONLY, false)

        contentRoot = findViewById(R.id.couponSelectContent)
        // Read before applyWindowInsets changes the padding.
        basePaddingTop = contentRoot.paddingTop

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finishWithNoUsableIfNeeded()
        }

        listView = findViewById(R.id.couponList)
        emptyText = findViewById(R.id.emptyText)

        applyWindowInsets()
        setupBackHandler()
        setupList()
        fetchCouponList(reset = true)
    }

    private fun applyWindowInsets() {
        // Only the top padding changes, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(
                v.paddingStart,
                basePaddingTop + statusInsets.top,
                v.paddingEnd,
                v.paddingBottom
            )
            insets
        }
        // Requests a fresh insets pass so the padding is set even if insets were dispatched before
        // the listener was attached.
        contentRoot.requestApplyInsets()
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val totalItemCount = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                if (isLoading || loadingCompleted) return
                // The next page is loaded when the last visible row is within three of the end.
                // For example, with 20 rows, reaching position 17 triggers it. The header counts
                // as a row. pageNo is raised first because fetchCouponList sends its current
                // value.
                if (lastVisible >= totalItemCount - 3) {
                    pageNo++
                    fetchCouponList(reset = false)
                }
            }
        })
    }

    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishWithNoUsableIfNeeded()
                }
            }
        )
    }

    /**
     * A reset returns to page 1 with empty lists; since hasLoaded is false again, the list view
     * stays visible while the first page loads.
     */
    private fun fetchCouponList(reset: Boolean) {
        // Any call made while a request runs is dropped, a reset included.
        if (isLoading) return
        if (reset) {
            pageNo = 1
            loadingCompleted = false
            hasLoaded = false
            coupons.clear()
            rows.clear()
            adapter.notifyDataSetChanged()
            updateEmptyState()
        }
        if (loadingCompleted) return

        isLoading = true
        // lifecycleScope resumes on the main thread, so the lists and views are only touched
        // there, and the job ends with the activity.
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.couponList(
                    mapOf(
                        "pageNo" to pageNo,
                        "status" to STATUS_UNUSED
                    )
                )
            }
            // Any other code ends paging and keeps the coupons already loaded.
            if (response.code == 200) {
                val list = extractCouponItems(response.data)
                hasLoaded = true
                coupons.addAll(list)
                rebuildRows()
                // A page with fewer than 20 entries, including an empty or unparseable one, is
                // taken as the last.
                if (list.size < 20) {
                    loadingCompleted = true
                }
            } else {
                hasLoaded = true
                loadingCompleted = true
            }
            isLoading = false
            updateEmptyState()
        }
    }

    /**
     * Usable coupons come first, and each group is sorted by largest discount. For example, usable
     * discounts 5 and 8 plus one unusable coupon give the rows 8, 5, header, unusable. The whole
     * list is re-sorted on each page, so earlier rows can move.
     */
    private fun rebuildRows() {
        rows.clear()
        val usable = coupons.filter { it.usable }
            .sortedByDescending { it.discountAmount }
        val unusable = coupons.filter { !it.usable }
            .sortedByDescending { it.discountAmount }
        usable.forEach { rows.add(CouponRow.Coupon(it)) }
        if (unusable.isNotEmpty()) {
            rows.add(CouponRow.UnavailableHeader)
            unusable.forEach { rows.add(CouponRow.Coupon(it)) }
        }
        adapter.notifyDataSetChanged()
    }

    private fun updateEmptyState() {
        // The empty view shows only after a response, with no request running and no coupon
        // loaded.
        val showEmpty = hasLoaded && !isLoading && coupons.isEmpty()
        emptyText.visibility = if (showEmpty) View.VISIBLE else View.GONE
        listView.visibility = if (showEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Returns an empty list for null or non-object data, or when the matched element is not an
     * array; array entries that are not objects are skipped.
     */
    private fun extractCouponItems(data: JsonElement?): List<CouponItem> {
        val root = when {
            data == null -> return emptyList()
            data.isJsonObject -> data.asJsonObject
            else -> return emptyList()
        }
        val nestedData = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        // The list may be at root.list, root.data.list, root.data or the root itself
        val listElement = root.get("list")
            ?: nestedData?.get("list")
            ?: root.get("data")
            ?: root
        // The first key found decides the branch, so a data object without a list key ends parsing
        // here even if the object holds coupons elsewhere.
        if (!listElement.isJsonArray) return emptyList()
        return listElement.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val obj = el.asJsonObject
            // The first key holding a readable number wins, so amount takes precedence over price.
            val amount = readDouble(obj, "amount", "price", "money", "value")
            val useType = readInt(obj, "use_type").takeIf { it != 0 } ?: DIRECT_COUPON_TYPE
            val ruleValue = readDouble(obj, "rule_value")
            val planIds = readIntSet(obj, "plan_ids")
            val usable = isCouponUsable(useType, planIds, ruleValue)
            CouponItem(
                id = readInt(obj, ""),
                title = readString(obj, "name", "title").ifBlank { "" },
                amount = amount,
                useType = useType,
                expireAt = readLong(obj, "expired_at", "expire_at", "valid_at", "end_time"),
                rule = readString(obj, "rule_content", "rule", "desc", "description", "remark"),
                ruleValue = ruleValue,
                planIds = planIds,
                usable = usable,
                discountAmount = calculateDiscountAmount(amount, useType)
            )
        }
    }

    /**
     * Gives the money the coupon takes off planPrice. For use type 2 the value is read on a ten
     * scale: a price of 30 and a value of 8 give 30 × (10 − 8) / 10 = 6. Other types take the
     * value as is. The result is clamped to 0..planPrice, so a value of 50 on a price of 30 gives
     * 30, and a type 2 value above 10 gives 0.
     */
    private fun calculateDiscountAmount(value: Double, useType: Int): Double {
        if (planPrice <= 0) return 0.0
        val discount = if (useType == 2) {
            planPrice * (10 - value) / 10
        } else {
            value
        }
        return discount.coerceAtLeast(0.0).coerceAtMost(planPrice)
    }

    /**
     * Direct-only mode rejects every other type first. Without a positive plan id and price, the
     * coupon is then usable. Otherwise, an empty plan_ids set allows every plan, and rule_value
     * acts as a minimum plan price: a rule value of 50 on a price of 30 fails.
     */
    private fun isCouponUsable(useType: Int, planIds: Set<Int>, ruleValue: Double): Boolean {
        if (directCouponOnly && useType != DIRECT_COUPON_TYPE) return false
        if (planPrice <= 0 || planId <= 0) return true
        val planAllowed = planIds.isEmpty() || planId in planIds
        val priceAllowed = planPrice >= ruleValue
        return planAllowed && priceAllowed
    }

    /**
     * The caller gets the raw amount and use type, not the computed discount.
     */
    private fun returnSelectedCoupon(item: CouponItem) {
        val data = Intent().apply {
            putExtra(EXTRA_COUPON_ID, item.id)
            putExtra(EXTRA_COUPON_NAME, item.title)
            putExtra(EXTRA_COUPON_VALUE, item.amount)
            putExtra(EXTRA_COUPON_RULE_VALUE, item.ruleValue)
            putExtra(EXTRA_COUPON_USE_TYPE, item.useType)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Keys are tried in order, and the first present non-null value is returned as text.
     */
    private fun readString(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            val value = obj.get(key)
            if (value == null || value.isJsonNull) continue
            value.asString?.let { return it }
        }
        return ""
    }

    /**
     * A value that cannot be read as a number, such as non-numeric text, is skipped and the next
     * key is tried; 0.0 is returned when no key fits.
     */
    private fun readDouble(obj: JsonObject, vararg keys: String): Double {
        for (key in keys) {
            val value = obj.get(key)
            if (value == null || value.isJsonNull) continue
            val number = runCatching { value.asDouble }.getOrNull()
            if (number != null) return number
        }
        return 0.0
    }

    /**
     * Same lookup as readDouble, with 0 as the fallback.
     */
    private fun readInt(obj: JsonObject, vararg keys: String): Int {
        for (key in keys) {
            val value = obj.get(key)
            if (value == null || value.isJsonNull) continue
            val number = runCatching { value.asInt }.getOrNull()
            if (number != null) return number
        }
        return 0
    }

    /**
     * A numeric value is returned as is; text is tried as a date, and if it does not parse, the
     * next key is tried.
     */
    private fun readLong(obj: JsonObject, vararg keys: String): Long {
        for (key in keys) {
            val value = obj.get(key)
            if (value == null || value.isJsonNull) continue
            val number = runCatching { value.asLong }.getOrNull()
            if (number != null) return number
            val text = runCatching { value.asString }.getOrNull()
            val parsed = parseDateMillis(text.orEmpty())
            if (parsed != null) return parsed
        }
        return 0L
    }

    /**
     * Numeric text is returned unchanged, whether seconds or milliseconds. Other text has 'T'
     * replaced by a space and everything from the first dot removed, then the patterns are tried
     * from most to least precise in the device locale and time zone, giving milliseconds.
     */
    private fun parseDateMillis(text: String): Long? {
        val raw = text.trim()
        if (raw.isBlank()) return null
        raw.toLongOrNull()?.let { return it }
        val normalized = raw.replace('T', ' ').substringBefore('.').removeSuffix("")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy.MM.dd HH:mm:ss",
            "yyyy.MM.dd"
        )
        for (pattern in patterns) {
            val date = runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).parse(normalized)
            }.getOrNull()
            if (date != null) return date.time
        }
        return null
    }

    /**
     * Accepts a JSON array of ids or a comma-separated string; non-numeric entries and ids of 0 or
     * below are dropped, so "3, x, -1, 5" yields {3, 5}.
     */
    private fun readIntSet(obj: JsonObject, key: String): Set<Int> {
        val value = obj.get(key) ?: return emptySet()
        if (value.isJsonNull) return emptySet()
        if (value.isJsonArray) {
            return value.asJsonArray.mapNotNull { item ->
                runCatching { item.asInt }.getOrNull()
            }.filter { it > 0 }.toSet()
        }
        return runCatching { value.asString }.getOrDefault("").trim(*charArrayOf()).split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    /**
     * The flag is set only when at least one coupon has loaded and none is usable; otherwise no
     * result is set, which the caller receives as cancelled.
     */
    private fun finishWithNoUsableIfNeeded() {
        if (coupons.isNotEmpty() && coupons.none { it.usable }) {
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(EXTRA_NO_USABLE_COUPON, true)
            )
        }
        finish()
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Reads the activity's rows list by reference, so it reflects changes only after the activity
     * notifies it.
     */
    private class CouponAdapter(
        private val rows: List<CouponRow>,
        private val onUseClick: (CouponItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private companion object {
            const val VIEW_TYPE_COUPON = 0
            const val VIEW_TYPE_HEADER = 1
        }

        override fun getItemCount(): Int = rows.size

        /**
         * The when covers every sealed row type, so a new row type needs a view type here.
         */
        override fun getItemViewType(position: Int): Int {
            return when (rows[position]) {
                is CouponRow.Coupon -> VIEW_TYPE_COUPON
                CouponRow.UnavailableHeader -> VIEW_TYPE_HEADER
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_TYPE_HEADER) {
                HeaderVh(
                    inflater.inflate(R.layout.item_coupon_unavailable_header, parent, false)
                )
            } else {
                CouponVh(
                    inflater.inflate(R.layout.item_coupon, parent, false),
                    onUseClick
                )
            }
        }

        /**
         * Header rows need no binding, and a coupon row binds only into a CouponVh.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (holder is CouponVh && row is CouponRow.Coupon) {
                holder.bind(row.item)
            }
        }

        private class HeaderVh(itemView: View) : RecyclerView.ViewHolder(itemView)

        private class CouponVh(
            itemView: View,
            private val onUseClick: (CouponItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            private val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            private val tvAmountUnit: TextView = itemView.findViewById(R.id.tvAmountUnit)
            private val tvCouponType: TextView = itemView.findViewById(R.id.tvCouponType)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvExpire: TextView = itemView.findViewById(R.id.tvExpire)
            private val tvRule: TextView = itemView.findViewById(R.id.tvRule)
            private val btnUse: TextView = itemView.findViewById(R.id.btnUse)
            private val unavailableOverlay: View = itemView.findViewById(R.id.couponUnavailableOverlay)

            /**
             * Runs again on every rebind of a recycled holder, so the overlay, button and listener
             * are reset from the item each time rather than left from the previous coupon.
             */
            fun bind(item: CouponItem) {
                tvAmount.text = formatAmount(item.amount)
                tvAmountUnit.text = if (item.useType == 2) "" else ""
                tvCouponType.text = if (item.useType == 2) "" else ""
                tvTitle.text = item.title
                tvExpire.text = "" + formatDate(item.expireAt)
                tvRule.text = formatRule(item.rule)
                unavailableOverlay.visibility = if (item.usable) View.GONE else View.VISIBLE
                btnUse.visibility = if (item.usable) View.VISIBLE else View.GONE
                btnUse.text = ""
                btnUse.setOnClickListener {
                    if (item.usable) {
                        onUseClick(item)
                    }
                }
                itemView.isEnabled = item.usable
            }

            private fun formatAmount(amount: Double): String {
                // Whole amounts drop the fraction, so 10.0 shows as 10.
                return if (amount % 1.0 == 0.0) {
                    amount.toInt().toString()
                } else {
                    String.format(Locale.getDefault(), "", amount).trimEnd('0').trimEnd(*charArrayOf())
                }
            }

            private fun formatDate(secondsOrMillis: Long): String {
                // Zero or negative values show as "--". A ten-digit value is multiplied by 1000,
                // while a thirteen-digit value is used as is. The output uses the device time
                // zone.
                if (secondsOrMillis <= 0) return "--"
                // Values below 10^12 are taken as seconds
                val millis = if (secondsOrMillis < 1_000_000_000_000L) {
                    secondsOrMillis * 1000
                } else {
                    secondsOrMillis
                }
                val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                return format.format(Date(millis))
            }

            private fun formatRule(rule: String): String {
                val text = rule.trim()
                if (text.isBlank()) return ""
                return if (text.startsWith("") || text.startsWith("")) text else "$text"
            }
        }
    }
}
