/*
 * Shows the stored user balance and a paged list of balance changes fetched from
 * ApiService.balanceList, with buttons that open the recharge and withdraw screens. Each onResume
 * runs refreshBalanceList, which bumps requestVersion, resets paging and clears the list before
 * fetching page 1. Scrolling down near the end increments pageNo and fetches the next page. The
 * activity and BalanceAdapter share one items list, so rows change only through items followed by
 * a matching notify call. isLoading and loadingCompleted gate fetches, and requestVersion lets a
 * refresh ignore replies from older requests.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BalanceDetailActivity : AppCompatActivity() {

    /**
     * Shared by reference with the adapter, which reads it directly, so every change here must be
     * followed by a notify call on adapter.
     */
    private val items = ArrayList<BalanceItem>()
    private val adapter = BalanceAdapter(items)
    /**
     * Page to request next; the scroll listener increments it before fetching, and a failed reply
     * steps it back.
     */
    private var pageNo = 1
    private var isLoading = false
    private var loadingCompleted = false
    /**
     * Bumped by each refresh; a fetch captures it at launch and ignores its own reply and finally
     * block if it has changed since.
     */
    private var requestVersion = 0
    private lateinit var contentRoot: View
    /**
     * Top padding from the layout, saved so the status-bar inset is added to it once rather than
     * piling up on each inset pass.
     */
    private var basePaddingTop = 0
    private lateinit var btnBack: View
    private lateinit var btnBalanceRecharge: View
    private lateinit var btnBalanceWithdraw: View
    private lateinit var tvBalanceValue: TextView
    private lateinit var listView: RecyclerView
    private lateinit var emptyBox: View

    /**
     * The empty box shows only after the last page has arrived with no rows; while a load is
     * pending or has failed, the list stays visible.
     */
    private fun updateEmptyState() {
        if (loadingCompleted && items.isEmpty()) {
            emptyBox.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyBox.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_balance_detail)
        bindViews()
        applyWindowInsets()
        setupHeader()
        setupList()
        btnBack.setOnClickListener { finish() }
        btnBalanceRecharge.setOnClickListener {
            startActivity(Intent(this, BalanceRechargeActivity::class.java))
        }
        btnBalanceWithdraw.setOnClickListener {
            startActivity(Intent(this, BalanceWithdrawActivity::class.java))
        }
    }

    /**
     * Refreshing here rather than in onCreate also reloads the balance and list after coming back
     * from the recharge or withdraw screen.
     */
    override fun onResume() {
        super.onResume()
        refreshBalanceList()
    }

    private fun setupHeader() {
        val balance = ApiStorage.userBalance
        // Two decimals in the device locale, e.g. 12.5 becomes 12.50, or 12,50 where the comma is
        // the decimal mark.
        tvBalanceValue.text = String.format(Locale.getDefault(), "%.2f", balance)
    }

    private fun fetchBalanceList() {
        // Prevents overlapping loads and paging past the last page.
        if (isLoading || loadingCompleted) return
        // Snapshot the version and page before suspending, since a refresh or scroll may change
        // them during the request.
        val currentVersion = requestVersion
        val requestPage = pageNo
        isLoading = true
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiService.balanceList(mapOf("pageNo" to requestPage))
                }
                // A newer refresh has started; drop this stale response
                if (currentVersion != requestVersion) return@launch
                // A non-200 reply adds nothing and leaves loadingCompleted false, so the empty box
                // stays hidden, and steps pageNo back, so a later scroll retries this page.
                if (res.code != 200) {
                    pageNo = requestPage - 1
                    return@launch
                }
                // Missing data, or a list that is not an array, gives an empty parse, which then
                // marks loading complete.
                val list = res.data?.asJsonObject?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                val parsed = list?.mapNotNull { element ->
                    val obj = element.asJsonObject ?: return@mapNotNull null
                    // A price that cannot be read as a number falls back to 0.0 instead of failing
                    // the whole page.
                    val price = obj.get("price")?.takeIf { !it.isJsonNull }?.let { runCatching { it.asDouble }.getOrDefault(0.0) } ?: 0.0
                    val type = obj.get("type")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                    // When change_type is absent or blank, type 1 counts as a decrease and any
                    // other type as an increase.
                    val changeType = obj.get("change_type")?.takeIf { !it.isJsonNull }?.asString.orEmpty().ifBlank {
                        if (type == 1) "decrease" else "increase"
                    }
                    BalanceItem(
                        name = obj.get("name")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                        type = type,
                        content = obj.get("content")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                        changeType = changeType,
                        price = price,
                        createdAt = obj.get("created_at")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                    )
                } ?: emptyList()
                if (parsed.isNotEmpty()) {
                    val insertAt = items.size
                    items.addAll(parsed)
                    adapter.notifyItemRangeInserted(insertAt, parsed.size)
                    // The old last row is no longer last, so its divider is shown again.
                    if (insertAt > 0) adapter.notifyItemChanged(insertAt - 1)
                }
                // A short page means there is nothing more to load
                if (parsed.size < 20) loadingCompleted = true
                updateEmptyState()
            } finally {
                // Only the current request clears isLoading; a stale one must not reset the flag
                // for the refresh that replaced it.
                if (currentVersion == requestVersion) {
                    isLoading = false
                }
            }
        }
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.balanceDetailContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnBalanceRecharge = findViewById(R.id.btnBalanceRecharge)
        btnBalanceWithdraw = findViewById(R.id.btnBalanceWithdraw)
        tvBalanceValue = findViewById(R.id.tvBalanceValue)
        listView = findViewById(R.id.balanceList)
        emptyBox = findViewById(R.id.emptyBox)
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls trigger paging.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val total = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                // Loads once the last visible row is within three of the end, e.g. with 20 rows
                // when row index 17 becomes visible.
                if (!isLoading && !loadingCompleted && lastVisible >= total - 3) {
                    pageNo += 1
                    fetchBalanceList()
                }
            }
        })
    }

    private fun refreshBalanceList() {
        // The new version makes any in-flight fetch drop its reply, and resetting isLoading lets
        // the new fetch start at once.
        requestVersion += 1
        pageNo = 1
        isLoading = false
        loadingCompleted = false
        items.clear()
        adapter.notifyDataSetChanged()
        updateEmptyState()
        setupHeader()
        fetchBalanceList()
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val status = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Uses the saved base padding so repeated inset dispatches do not keep adding the
            // status bar height.
            v.setPadding(v.paddingStart, basePaddingTop + status, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
    }

    private data class BalanceItem(
        val name: String,
        val type: Int,
        val content: String,
        val changeType: String,
        val price: Double,
        val createdAt: Long
    )

    private class BalanceAdapter(
        private val items: List<BalanceItem>
    ) : RecyclerView.Adapter<BalanceAdapter.Vh>() {
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Vh, position: Int) {
            // Passes whether this row is last so the holder can hide its divider.
            holder.bind(items[position], position == items.lastIndex)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_balance_detail, parent, false)
            return Vh(view)
        }

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            private val divider: View = itemView.findViewById(R.id.itemDivider)

            fun bind(item: BalanceItem, isLast: Boolean) {
                tvName.text = item.name
                // Detail text appears only for type 4 rows with non-blank content; otherwise it is
                // cleared and collapsed so a recycled view does not keep old text.
                if (item.type == 4 && item.content.isNotBlank()) {
                    tvContent.text = item.content
                    tvContent.visibility = View.VISIBLE
                } else {
                    tvContent.text = ""
                    tvContent.visibility = View.GONE
                }
                tvTime.text = formatTimestamp(item.createdAt)
                // Any changeType other than decrease gets a plus sign.
                val sign = if (item.changeType == "decrease") "-" else "+"
                tvAmount.text = "$sign ${formatAmount(item.price)}"
                divider.visibility = if (isLast) View.GONE else View.VISIBLE
            }

            private fun formatTimestamp(seconds: Long): String {
                // Zero or negative timestamps render as a dash; positive values are seconds since
                // the epoch, multiplied by 1000 to get milliseconds for Date.
                if (seconds <= 0L) return "-"
                val millis = seconds * 1000
                return SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date(millis))
            }

            private fun formatAmount(amount: Double): String {
                return String.format(Locale.getDefault(), "%.2f", amount)
            }
        }
    }
}
