/*
 * Lists the user's activation codes page by page, each with the device that used it. The list
 * loads from page 1 on create. Scrolling near the end loads the next page until total is reached.
 * Creating a code copies it and reloads from page 1, while deleting removes the one row locally.
 * items is the one list, shared by reference with the adapter, and page, hasMore and isLoading
 * control when another fetch may start.
 */
package shop.mtf520wf.i00tlwlrlh

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备管理（激活码管理）：分页列出激活码及其登录的设备，可生成、复制和删除激活码。
 */
class DeviceListActivity : AppCompatActivity() {

    /**
     * One row of device_list. Fields missing from the JSON default to 0 or "". The class is a data
     * class, so indexOf in deleteCode matches rows by value.
     */
    private data class DeviceItem(
        val id: Int,
        val code: String,
        val deviceName: String,
        val status: Int,
        val createdAt: Long
    )

    private lateinit var content: View
    private lateinit var btnBack: View
    private lateinit var btnCreateCode: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: View

    private val items = mutableListOf<DeviceItem>()
    /**
     * The adapter holds this same list, so changing items and then notifying the adapter is enough
     * to refresh the rows.
     */
    private val adapter = DeviceAdapter(items, ::copyCode, ::confirmDelete)

    /**
     * Padding from the layout, captured once, so that repeated inset passes replace the status bar
     * height instead of adding it again.
     */
    private var basePaddingTop = 0
    /**
     * The next page to request. It is set only after a successful load.
     */
    private var page = 1
    /**
     * Stays false once items reaches total. Only a reset load runs after that.
     */
    private var hasMore = true
    /**
     * Guards against overlapping fetches. Scroll events arrive many times while one page is still
     * loading.
     */
    private var isLoading = false
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_device_list)
        bindViews()
        applyWindowInsets()
        setupList()
        btnBack.setOnClickListener { finish() }
        btnCreateCode.setOnClickListener { createCode() }
        fetchDeviceList(reset = true)
    }

    private fun bindViews() {
        content = findViewById(R.id.deviceContent)
        basePaddingTop = content.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCreateCode = findViewById(R.id.btnCreateCode)
        recyclerView = findViewById(R.id.recyclerDevices)
        emptyState = findViewById(R.id.emptyState)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Start and end padding are passed as they are, and only the top takes the status bar
            // height.
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset pass now, so the padding is applied before the first frame.
        content.requestApplyInsets()
    }

    private fun setupList() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and layout passes (dy 0) never load more.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Loads when one of the last three rows is visible. With 10 items, the last
                // visible index 7 is at least 10 - 3, so the next page is requested.
                if (lm.findLastVisibleItemPosition() >= items.size - 3) fetchDeviceList(reset = false)
            }
        })
    }

    private fun fetchDeviceList(reset: Boolean) {
        // Any request, a reset included, is dropped while another one is loading.
        if (isLoading || (!hasMore && !reset)) return
        isLoading = true
        val requestPage = if (reset) 1 else page
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                ApiService.deviceList(mapOf("page" to requestPage, "limit" to PAGE_SIZE))
            }
            // Cleared before the code is checked, so a failed page can be retried on the next
            // scroll.
            isLoading = false
            if (res.code != 200) {
                showToast(res.msg ?: "加载失败")
                return@launch
            }
            val data = res.data?.asJsonObject
            val list = data?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el -> el.takeIf { it.isJsonObject }?.asJsonObject?.let(::parseItem) }
                .orEmpty()
            // The list is cleared only after a successful reply, so a failed refresh keeps the old
            // rows.
            if (reset) items.clear()
            items.addAll(list)
            adapter.notifyDataSetChanged()
            // Counts from the page just loaded. After a reset, page becomes 2.
            page = requestPage + 1
            // For example, total 23 with 23 items loaded stops paging. A missing total reads as 0
            // and stops it after one page.
            hasMore = items.size < (data?.let { readInt(it, "total") } ?: 0)
            updateEmptyState()
        }
    }

    private fun parseItem(obj: JsonObject) = DeviceItem(
        id = readInt(obj, "id") ?: 0,
        code = readString(obj, "code").orEmpty(),
        deviceName = readString(obj, "device_name").orEmpty(),
        status = readInt(obj, "status") ?: 0,
        createdAt = readLong(obj, "created_at") ?: 0L
    )

    private fun createCode() {
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { ApiService.shareDeviceCode(emptyMap()) }
            if (res.code != 200) {
                showToast(res.msg ?: "生成失败")
                return@launch
            }
            // A missing code gives "", which copyCode ignores.
            val code = res.data?.asJsonObject?.let { readString(it, "code") }.orEmpty()
            copyCode(code)
            // Reloads from page 1 so the new code appears. This is dropped if a page is still
            // loading.
            fetchDeviceList(reset = true)
        }
    }

    private fun copyCode(code: String) {
        // Blank codes are not put on the clipboard, and no toast is shown.
        if (code.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("activation_code", code))
        showToast("激活码已复制")
    }

    /**
     * Nothing is sent until the user confirms.
     */
    private fun confirmDelete(item: DeviceItem) {
        AlertDialog.Builder(this)
            .setMessage("确认删除激活码 ${item.code}？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> deleteCode(item) }
            .show()
    }

    private fun deleteCode(item: DeviceItem) {
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                ApiService.deleteShareDeviceCode(mapOf("id" to item.id))
            }
            if (res.code != 200) {
                showToast(res.msg ?: "删除失败")
                return@launch
            }
            // Found by value, so the row still matches after a reload that brought it back. It
            // gives -1 when the row is already gone, and then nothing is removed.
            val index = items.indexOf(item)
            if (index >= 0) {
                items.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
            // Shows the empty state once the last code is deleted.
            updateEmptyState()
            showToast(res.msg ?: "删除成功")
        }
    }

    private fun updateEmptyState() {
        emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A missing key, a JSON null or a value of the wrong type gives null. parseItem turns that
     * into its default.
     */
    private fun readInt(obj: JsonObject, key: String): Int? =
        obj.get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }

    private fun readLong(obj: JsonObject, key: String): Long? =
        obj.get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() }

    private fun readString(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Reads the activity's list live and keeps no copy of its own. Taps are passed back through
     * onCopy and onDelete.
     */
    private class DeviceAdapter(
        private val items: List<DeviceItem>,
        private val onCopy: (String) -> Unit,
        private val onDelete: (DeviceItem) -> Unit
    ) : RecyclerView.Adapter<DeviceAdapter.Vh>() {

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvCode: TextView = itemView.findViewById(R.id.tvCode)
            val tvDeviceName: TextView = itemView.findViewById(R.id.tvDeviceName)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            val tvCreatedAt: TextView = itemView.findViewById(R.id.tvCreatedAt)
            val btnDelete: View = itemView.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh =
            Vh(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Vh, position: Int) {
            val item = items[position]
            holder.tvCode.text = "激活码：${item.code}"
            holder.tvDeviceName.text = "设备：${item.deviceName.ifBlank { "--" }}"
            // Only status 1 counts as used. Any other value, the default 0 included, shows 未使用.
            holder.tvStatus.text = if (item.status == 1) "已使用" else "未使用"
            // created_at is in seconds, as TeamActivity's register_time.
            holder.tvCreatedAt.text = "创建时间：" +
                if (item.createdAt <= 0L) "-" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.createdAt * 1000))
            // Listeners are set again on every bind because recycled holders carry the previous
            // row's item.
            holder.tvCode.setOnClickListener { onCopy(item.code) }
            holder.btnDelete.setOnClickListener { onDelete(item) }
        }
    }

    companion object {
        /**
         * Sent as the limit. hasMore relies on total, not on this size.
         */
        private const val PAGE_SIZE = 10
    }
}
