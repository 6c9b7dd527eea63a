/*
 * Shows the user's orders in a paged list with two tabs, one for each order type, and opens each
 * order's detail screen or cancels the order from a row. Each page is fetched through
 * ApiService.orderList, turned from JSON into OrderItem rows and appended to the items list, which
 * the adapter shares. Scrolling near the end asks for the next page, and switching tabs resets
 * paging and reloads from page 1. pageNo, isLoading, hasMore and loadJob together decide whether a
 * fetch may start and which page it requests.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class OrderListActivity : AppCompatActivity() {
    companion object {
        private const val ORDER_TYPE_MEMBER = 1
        private const val ORDER_TYPE_BALANCE = 2
    }

    /**
     * status is a var so that a successful cancel can change the row in place. createdAt holds the
     * already formatted text, not the raw timestamp.
     */
    data class OrderItem(
        val orderId: String,
        var status: Int,
        val vipLevel: Int,
        val rechargeName: String,
        val payType: String,
        val usedBalance: Double,
        val createdAt: String,
        val actualPayment: Double,
        val orderType: Int
    )

    private lateinit var btnBack: View
    private lateinit var emptyState: View
    private lateinit var tabMemberOrder: TextView
    private lateinit var tabBalanceOrder: TextView
    private lateinit var orderContent: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: OrderListAdapter
    /**
     * The adapter reads this same list, so every change to it must be followed by a notify call on
     * the adapter.
     */
    private val items = mutableListOf<OrderItem>()

    /**
     * The page number for the next request. It only advances after a page that returned entries.
     */
    private var pageNo = 1
    private var isLoading = false
    private var hasMore = true
    private var orderType = ORDER_TYPE_MEMBER
    /**
     * Kept so that a reset can cancel a page that is still loading.
     */
    private var loadJob: Job? = null

    /**
     * Captured once in bindViews, before any insets are applied, so repeated inset passes add the
     * status bar height to the layout padding instead of stacking on top of each other.
     */
    private var basePaddingTop = 0
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_order_list)

        // Must run first because every later step uses these lateinit views, and setupList must
        // run before the first fetch because the fetch uses the adapter.
        bindViews()
        applyWindowInsets()
        setupList()
        setupTabs()
        fetchOrderList(reset = true)

        btnBack.setOnClickListener { finish() }
    }

    private fun bindViews() {
        orderContent = findViewById(R.id.orderContent)
        basePaddingTop = orderContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        emptyState = findViewById(R.id.emptyState)
        recyclerView = findViewById(R.id.recyclerOrders)
        tabMemberOrder = findViewById(R.id.tabMemberOrder)
        tabBalanceOrder = findViewById(R.id.tabBalanceOrder)
    }

    private fun applyWindowInsets() {
        // Push the content below the status bar while keeping the layout's own top padding
        ViewCompat.setOnApplyWindowInsetsListener(orderContent) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingStart, basePaddingTop + top, view.paddingEnd, view.paddingBottom)
            insets
        }
        orderContent.requestApplyInsets()
    }

    private fun setupList() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = OrderListAdapter(
            items,
            { position, item -> onCancelOrder(position, item) },
            { item -> onViewDetail(item) }
        )
        recyclerView.adapter = adapter
        emptyState.visibility = View.GONE

        // Load the next page when the list is scrolled close to its end
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger a load.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // With 20 items, a load starts once position 17 is visible. fetchOrderList ignores
                // repeated calls while a page is loading or after the last page.
                if (lastVisible >= items.size - 3) {
                    fetchOrderList(reset = false)
                }
            }
        })
    }

    private fun setupTabs() {
        tabMemberOrder.setOnClickListener { selectOrderType(ORDER_TYPE_MEMBER) }
        tabBalanceOrder.setOnClickListener { selectOrderType(ORDER_TYPE_BALANCE) }
        renderTabs()
    }

    private fun selectOrderType(type: Int) {
        // Tapping the tab that is already selected changes nothing and does not reload.
        if (orderType == type) return
        orderType = type
        renderTabs()
        fetchOrderList(reset = true)
    }

    private fun renderTabs() {
        val tabs = listOf(
            tabMemberOrder to ORDER_TYPE_MEMBER,
            tabBalanceOrder to ORDER_TYPE_BALANCE
        )
        tabs.forEach { (view, type) ->
            val selected = orderType == type
            // Passing 0 removes the background from the tab that is not selected.
            view.setBackgroundResource(if (selected) R.drawable.coupon_tab_selected_bg else 0)
            view.setTextColor(if (selected) 0xFF1E6959.toInt() else 0xFF707070.toInt())
        }
    }

    private fun fetchOrderList(reset: Boolean) {
        // A reset bypasses the hasMore and isLoading checks and cancels the page still loading, so
        // a tab switch made meanwhile loads the new tab.
        if (!reset && (isLoading || !hasMore)) return
        if (reset) {
            loadJob?.cancel()
            pageNo = 1
            hasMore = true
            emptyState.visibility = View.GONE
        }
        // Set before the coroutine starts, so scroll events that arrive meanwhile are turned away.
        isLoading = true

        loadJob = lifecycleScope.launch {
            val response = ApiService.orderList(
                mapOf(
                    "pageNo" to pageNo,
                    "order_type" to orderType
                )
            )
            // On failure, hasMore and the current items stay as they were, so after a reset the
            // list still shows its earlier rows.
            if (response.code != 200) {
                showBottomToast("fetch order list failed: ${response.msg ?: response.code}")
                isLoading = false
                return@launch
            }
            val list = extractOrderList(response.data)
            // The old rows are cleared only once the new response has arrived.
            if (reset) {
                items.clear()
                adapter.notifyDataSetChanged()
            }
            if (list.isNotEmpty()) {
                val start = items.size
                items.addAll(list)
                if (reset) {
                    adapter.notifyDataSetChanged()
                } else {
                    // Appending notifies only the new range. For example, 10 items plus a page of
                    // 10 gives insert(10, 10).
                    adapter.notifyItemRangeInserted(start, list.size)
                }
                pageNo++
            }
            // A page shorter than 10 entries is the last one
            hasMore = list.size >= 10
            emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            isLoading = false
        }
    }

    // The server returns either a bare array or an object holding the array under "list"
    private fun extractOrderList(data: JsonElement?): List<OrderItem> {
        // Null data, a primitive, or an object whose "list" is missing or not an array all give an
        // empty list.
        val array = when {
            data == null -> null
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> data.asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return parseOrderArray(array)
    }

    private fun parseOrderArray(array: JsonArray): List<OrderItem> {
        val list = mutableListOf<OrderItem>()
        array.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val obj = element.asJsonObject
            // A missing field or a JSON null falls back to a default: an empty string, 0, vip
            // level 1, or the tab's current order type.
            val orderId = obj.get("order_id")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val status = obj.get("status")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            val actualPayment = obj.get("actual_payment")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
            val usedBalance = obj.get("used_balance")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
            val createdAt = obj.get("created_at")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            val vipLevel = obj.get("vip_level")?.takeIf { !it.isJsonNull }?.asInt ?: 1
            val rechargeName = obj.get("recharge_name")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val payType = obj.get("pay_type")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val itemOrderType = obj.get("order_type")?.takeIf { !it.isJsonNull }?.asInt ?: orderType

            // An entry with neither an order id nor a recharge name is dropped.
            if (orderId.isBlank() && rechargeName.isBlank()) return@forEach
            list.add(
                OrderItem(
                    orderId = orderId,
                    status = status,
                    vipLevel = vipLevel,
                    rechargeName = rechargeName,
                    payType = payType,
                    usedBalance = usedBalance,
                    createdAt = formatTimestamp(createdAt),
                    actualPayment = actualPayment,
                    orderType = itemOrderType
                )
            )
        }
        return list
    }

    private fun formatTimestamp(raw: Long): String {
        // A missing timestamp becomes 0 and shows as "-".
        if (raw <= 0L) return "-"
        // Values below 10^12 are taken as seconds and converted to milliseconds
        val millis = if (raw < 1_000_000_000_000L) raw * 1000 else raw
        // Formats in the device's default locale and time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return formatter.format(Date(millis))
    }

    private fun onCancelOrder(position: Int, item: OrderItem) {
        // Only orders with status 1 can be cancelled; a tap on any other row does nothing.
        if (item.status != 1) {
            return
        }
        lifecycleScope.launch {
            val response = ApiService.closeOrder(mapOf("order_id" to item.orderId))
            if (response.code == 200) {
                // The status is checked again after the network call, and the row is refreshed at
                // the position captured when it was clicked.
                if (item.status == 1) {
                    item.status = 4
                    recyclerView.adapter?.notifyItemChanged(position)
                }
                // The server's message is preferred, and the fixed text is shown only when it
                // sends none.
                showBottomToast(response.msg ?: "已取消该订单")
            } else {
                showBottomToast(response.msg ?: "取消订单失败")
            }
        }
    }

    private fun onViewDetail(item: OrderItem) {
        val intent = Intent(this, OrderDetailActivity::class.java).apply {
            // The detail screen receives only the order id.
            putExtra("order_id", item.orderId)
        }
        startActivity(intent)
    }

    private fun showBottomToast(message: String) {
        // Cancels the previous toast so that a new message replaces it instead of waiting behind
        // it.
        activeToast?.cancel()
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            // Shown 80 dp above the bottom edge, centred horizontally.
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(80f))
        }
        toast.show()
        activeToast = toast
    }

    private fun dp(value: Float): Int {
        // Converts dp to pixels for the current display, dropping the fractional part.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
    }
}
