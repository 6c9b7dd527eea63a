/*
 * Shows the amount and label of a pending purchase from the launching intent, loads the payment
 * methods into a radio group, and on submit places an order and opens the returned pay_url in
 * another app. The pay_mode extra picks the balance-recharge flow or the plan flow, and both
 * bindPayInfo and submitPay read the extras that belong to that flow. Each payment radio button
 * keeps its method's numeric id in its tag, and submitPay reads the id back from the checked
 * button. Network calls run on the IO dispatcher inside lifecycleScope, so results are handled on
 * the main thread and the work is cancelled when the activity is destroyed.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 确认支付：套餐（BuyFragment）或余额充值（BalanceRechargeActivity），选择支付方式后打开支付链接 */
class PayConfirmActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    private lateinit var btnBack: View
    private lateinit var tvPayName: TextView
    private lateinit var tvPayDesc: TextView
    private lateinit var tvPayAmount: TextView
    private lateinit var paymentGroup: RadioGroup
    private lateinit var btnPay: TextView
    /**
     * The layout's own top padding. The inset listener adds the status bar height to this value
     * instead of to the current padding, so repeated inset passes do not keep adding to it.
     */
    private var basePaddingTop = 0
    /**
     * The toast currently shown. It is cancelled before a new one appears, so quick messages
     * replace each other instead of queuing.
     */
    private var activeToast: Toast? = null

    /**
     * Read from the intent on every access. Any pay_mode other than exactly balance_recharge,
     * including a missing one, means a plan purchase.
     */
    private val isBalanceRecharge: Boolean
        get() = intent.getStringExtra("pay_mode") == "balance_recharge"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_pay_confirm)
        bindViews()
        applyWindowInsets()
        bindPayInfo()
        btnBack.setOnClickListener { finish() }
        btnPay.setOnClickListener { submitPay() }
        fetchPayments()
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.payConfirmContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        tvPayName = findViewById(R.id.tvPayName)
        tvPayDesc = findViewById(R.id.tvPayDesc)
        tvPayAmount = findViewById(R.id.tvPayAmount)
        paymentGroup = findViewById(R.id.paymentGroup)
        btnPay = findViewById(R.id.btnPay)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Example: a layout padding of 16 and a status bar of 24 give 40, and a second inset
            // pass still gives 40 because it starts again from basePaddingTop.
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset dispatch now, so the listener attached above runs at least once.
        contentRoot.requestApplyInsets()
    }

    private fun bindPayInfo() {
        val price = if (isBalanceRecharge) {
            intent.getDoubleExtra("balance_recharge_price", 0.0)
        } else {
            intent.getDoubleExtra("plan_price", 0.0)
        }
        // A missing price shows as ¥0.00, and 12.5 shows as ¥12.50. The default locale decides the
        // decimal separator.
        tvPayAmount.text = String.format(Locale.getDefault(), "¥%.2f", price)
        if (isBalanceRecharge) {
            tvPayName.text = "余额充值"
            tvPayDesc.visibility = View.GONE
        } else {
            // A missing level or name becomes an empty string, which can leave a stray space
            // around the label.
            tvPayName.text = "${intent.getStringExtra("plan_level").orEmpty()} ${intent.getStringExtra("plan_name").orEmpty()}"
            // device_num defaults to 1, the same default submitPay sends.
            tvPayDesc.text = "设备数：${intent.getIntExtra("device_num", 1)}"
        }
    }

    private fun fetchPayments() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.paymentList() }
            // On a non-200 code the radio group is left as it is, and the server message or a
            // fallback text is shown.
            if (response.code != 200) {
                showToast(response.msg ?: "支付方式获取失败")
                return@launch
            }
            // Data that is not a JSON array ends the load silently, with no toast.
            val array = response.data?.takeIf { it.isJsonArray }?.asJsonArray ?: return@launch
            // Clears any buttons already in the group before adding the new list.
            paymentGroup.removeAllViews()
            for (element in array) {
                // Entries that are not objects are skipped. A missing id or name becomes 0 or an
                // empty string through readInt and readString.
                val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                paymentGroup.addView(RadioButton(this@PayConfirmActivity).apply {
                    // A generated id lets the RadioGroup track which button is checked.
                    id = View.generateViewId()
                    tag = readInt(obj, "id")
                    text = readString(obj, "name")
                })
            }
            // Checks the first method. With an empty list nothing is checked, and submitPay then
            // asks the user to choose one.
            paymentGroup.getChildAt(0)?.let { paymentGroup.check(it.id) }
        }
    }

    private fun submitPay() {
        // checkedRadioButtonId is -1 when nothing is checked, so findViewById returns null. A tag
        // that is not an Int also ends as null.
        val paymentId = paymentGroup.findViewById<View>(paymentGroup.checkedRadioButtonId)?.tag as? Int
        if (paymentId == null) {
            showToast("请选择支付方式")
            return
        }
        // Disabled for the length of the coroutine so a double tap cannot send a second order. The
        // finally block enables it again on every exit, including early returns and exceptions.
        btnPay.isEnabled = false
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    if (isBalanceRecharge) {
                        ApiService.subBalanceRecharge(
                            mapOf(
                                "price" to intent.getDoubleExtra("balance_recharge_price", 0.0),
                                "payment_id" to paymentId,
                            )
                        )
                    } else {
                        // A mutable map because coupon_id is added only when present.
                        val params = hashMapOf<String, Any>(
                            "plan_id" to intent.getIntExtra("plan_id", 0),
                            "device_num" to intent.getIntExtra("device_num", 1),
                            "payment_id" to paymentId,
                        )
                        // Only a positive coupon id is sent. A missing extra reads as 0 and is
                        // left out.
                        intent.getIntExtra("coupon_id", 0).takeIf { it > 0 }?.let { params["coupon_id"] = it }
                        // A null payDomain is passed as an empty string.
                        ApiService.subPay(ApiStorage.payDomain.orEmpty(), params)
                    }
                }
                if (response.code != 200) {
                    showToast(response.msg ?: "下单失败")
                    return@launch
                }
                // Data that is not an object, or that has no pay_url, gives an empty string, which
                // the check below rejects.
                val payUrl = (response.data as? JsonObject)?.let { readString(it, "pay_url") }.orEmpty()
                if (payUrl.isBlank()) {
                    showToast("支付链接为空")
                    return@launch
                }
                // If no app can handle the link, startActivity throws. The failure is caught and
                // shown as a toast.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))) }
                    .onFailure { showToast("无法打开支付链接") }
            } finally {
                btnPay.isEnabled = true
            }
        }
    }

    /**
     * Missing, JSON-null or non-numeric values read as 0 instead of throwing; for example "abc"
     * gives 0.
     */
    private fun readInt(obj: JsonObject, key: String): Int {
        val element = obj.get(key)?.takeIf { !it.isJsonNull } ?: return 0
        return runCatching { element.asInt }.getOrDefault(0)
    }

    /**
     * Missing, JSON-null or unreadable values read as an empty string instead of throwing.
     */
    private fun readString(obj: JsonObject, key: String): String {
        val element = obj.get(key)?.takeIf { !it.isJsonNull } ?: return ""
        return runCatching { element.asString }.getOrDefault("")
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
