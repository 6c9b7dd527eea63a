/*
 * Binds a list of order records into recycled rows, turning numeric type, level and status codes
 * and raw payment-type strings into display labels. The adapter only reads the list it is given.
 * Cancel and detail taps go back through the two callbacks, so the owning screen does any change
 * to the data and any notification. Rows with status 1 show the cancel and detail buttons; every
 * other row shows a colored status label instead.
 */
package shop.mtf520wf.i00tlwlrlh

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import java.util.Locale
import kotlin.math.floor

class OrderListAdapter(
    private val items: List<OrderListActivity.OrderItem>,
    private val cancelListener: (Int, OrderListActivity.OrderItem) -> Unit,
    private val detailListener: (OrderListActivity.OrderItem) -> Unit
) : RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

    /**
     * Each child view is looked up once when the row is inflated, so binding a recycled row never
     * repeats the findViewById calls.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val btnCancel: TextView = itemView.findViewById(R.id.btnCancel)
        val ivVip: ImageView = itemView.findViewById(R.id.ivVip)
        val tvPlanName: TextView = itemView.findViewById(R.id.tvPlanName)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val tvPayInfo: TextView = itemView.findViewById(R.id.tvPayInfo)
        val tvCreateTime: TextView = itemView.findViewById(R.id.tvCreateTime)
        val btnDetail: TextView = itemView.findViewById(R.id.btnDetail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = items[position]
        holder.tvOrderId.text = "订单号：${item.orderId}"
        // Order type 2 falls back to a fixed label when its name is blank. Any other type gets a
        // level prefix, so level 2 with name "Monthly" gives "SVIP-Monthly 购买".
        holder.tvPlanName.text = if (item.orderType == 2) {
            item.rechargeName.ifBlank { "余额充值" }
        } else {
            "${vipLabel(item.vipLevel)}-${item.rechargeName} 购买"
        }
        holder.tvPrice.text = "￥${formatPrice(item.actualPayment)}"
        holder.tvPayInfo.text = "支付方式：${payTypeName(item.payType)}"
        holder.tvCreateTime.text = "支付时间：${item.createdAt}"
        holder.ivVip.setImageResource(R.drawable.order_record_icon)

        val isPending = item.status == 1
        holder.btnCancel.visibility = if (isPending) View.VISIBLE else View.GONE
        holder.btnDetail.visibility = if (isPending) View.VISIBLE else View.GONE
        holder.tvStatus.visibility = if (isPending) View.GONE else View.VISIBLE
        // Text and color are set only for non-pending rows, because a pending row hides the label.
        if (!isPending) {
            holder.tvStatus.text = statusText(item.status)
            holder.tvStatus.setTextColor(statusColor(holder.tvStatus, item.status))
        }

        // The position is captured at bind time and passed to the callback unchanged, even if the
        // list shifts later without a rebind.
        holder.btnCancel.setOnClickListener { cancelListener(position, item) }
        // The status is checked again here, on top of the button being hidden for non-pending
        // rows.
        holder.btnDetail.setOnClickListener { if (item.status == 1) detailListener(item) }
        // Clears any row-level listener, so a tap on the row outside the two buttons does nothing.
        holder.itemView.setOnClickListener(null)
    }

    override fun getItemCount(): Int = items.size

    private fun vipLabel(level: Int): String {
        return when (level) {
            2 -> "SVIP"
            else -> "VIP"
        }
    }

    /**
     * Any type not listed, including an empty string, shows "-".
     */
    private fun payTypeName(type: String): String {
        return when (type) {
            "alipay" -> "支付宝"
            "wxpay" -> "微信"
            "usdt" -> "USDT"
            "trx" -> "TRX"
            "balance" -> "余额"
            else -> "-"
        }
    }

    private fun statusText(status: Int): String {
        return when (status) {
            2 -> "支付成功"
            3 -> "已退款"
            4 -> "已取消"
            else -> "未知状态"
        }
    }

    private fun statusColor(view: TextView, status: Int): Int {
        return when (status) {
            2 -> 0xFF00A510.toInt()
            3 -> 0xFFC85B5D.toInt()
            // Status 4 and unknown codes use the label's own color from the layout, whatever row the
            // view showed before.
            4 -> view.context.getColor(R.color.buy_text_secondary)
            else -> view.context.getColor(R.color.buy_text_secondary)
        }
    }

    private fun formatPrice(value: Double): String {
        // Whole amounts drop the decimals, so 30.0 becomes "30" while 29.9 becomes "29.90".
        // Locale.US keeps the decimal separator a dot.
        return if (value == floor(value)) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", value)
        }
    }

}
