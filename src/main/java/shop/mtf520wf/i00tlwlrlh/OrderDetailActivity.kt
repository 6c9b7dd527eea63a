/*
 * Shows one order. The id comes from the "order_id" extra and is sent to order_detail, and a
 * successful object reply is written into four TextViews. The read helpers return 0, 0.0 or "" for
 * missing, null or mistyped fields, so bindOrder runs without null checks. A failed reply shows a
 * toast and leaves the views as the layout set them.
 */
package shop.mtf520wf.i00tlwlrlh

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 订单详情（OrderListActivity 传入 order_id） */
class OrderDetailActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    private lateinit var btnBack: View
    private lateinit var tvOrderId: TextView
    private lateinit var tvOrderStatus: TextView
    private lateinit var tvOrderName: TextView
    private lateinit var tvOrderInfo: TextView
    /**
     * Layout padding captured once, so repeated inset passes do not stack the status bar height.
     */
    private var basePaddingTop = 0
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_order_detail)
        bindViews()
        applyWindowInsets()
        btnBack.setOnClickListener { finish() }
        fetchOrderDetail()
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.orderDetailContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        tvOrderId = findViewById(R.id.tvOrderId)
        tvOrderStatus = findViewById(R.id.tvOrderStatus)
        tvOrderName = findViewById(R.id.tvOrderName)
        tvOrderInfo = findViewById(R.id.tvOrderInfo)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
    }

    private fun fetchOrderDetail() {
        // A missing extra is sent as "", and the server's reply decides the outcome.
        val orderId = intent.getStringExtra("order_id").orEmpty()
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.orderDetail(mapOf("order_id" to orderId)) }
            if (response.code != 200) {
                showToast(response.msg ?: "订单详情获取失败")
                return@launch
            }
            (response.data as? JsonObject)?.let { bindOrder(it) }
        }
    }

    private fun bindOrder(obj: JsonObject) {
        val status = readInt(obj, "status")
        val name = readString(obj, "recharge_name")
        tvOrderId.text = "订单号：${readString(obj, "order_id")}"
        // A missing status reads as 0 and falls to 未知状态.
        tvOrderStatus.text = when (status) {
            1 -> "待支付"
            2 -> "支付成功"
            3 -> "已退款"
            4 -> "已取消"
            else -> "未知状态"
        }
        // order_type 2 is a balance top-up, which shows its name or the default label. Every other
        // type is prefixed by level: vip_level 2 with name "Month" gives "SVIP-Month", any other
        // level gives "VIP-Month", and an empty name leaves "VIP-".
        tvOrderName.text = if (readInt(obj, "order_type") == 2) {
            name.ifBlank { "余额充值" }
        } else {
            "${if (readInt(obj, "vip_level") == 2) "SVIP" else "VIP"}-$name"
        }
        val lines = mutableListOf<String>()
        // A device count of 0 or a missing one leaves the line out. The price and time lines are
        // always shown.
        readInt(obj, "device_num").takeIf { it > 0 }?.let { lines += "设备数：$it" }
        lines += "原价：￥${formatPrice(readDouble(obj, "original_price"))}"
        lines += "优惠券抵扣：￥${formatPrice(readDouble(obj, "coupon_amount"))}"
        lines += "实付金额：￥${formatPrice(readDouble(obj, "actual_payment"))}"
        lines += "下单时间：${formatTime(readLong(obj, "created_at"))}"
        tvOrderInfo.text = lines.joinToString("\n")
    }

    /**
     * Locale.US keeps the decimal point a "." in every locale. For example, 9.5 gives "9.50".
     */
    private fun formatPrice(value: Double): String = String.format(Locale.US, "%.2f", value)

    private fun formatTime(seconds: Long): String {
        // 0 or less, including a missing field, shows "-". Otherwise seconds are turned into
        // milliseconds for Date.
        if (seconds <= 0L) return "-"
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(seconds * 1000))
    }

    /**
     * A missing key, a JSON null or a non-numeric value gives 0.
     */
    private fun readInt(obj: JsonObject, key: String): Int =
        obj.get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() } ?: 0

    private fun readLong(obj: JsonObject, key: String): Long =
        obj.get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() } ?: 0L

    private fun readDouble(obj: JsonObject, key: String): Double =
        obj.get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() } ?: 0.0

    /**
     * Returns "" rather than null, so the label text never shows "null".
     */
    private fun readString(obj: JsonObject, key: String): String =
        obj.get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }.orEmpty()

    private fun showToast(message: String) {
        // The previous toast is cancelled first, so a new message replaces it at once.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
