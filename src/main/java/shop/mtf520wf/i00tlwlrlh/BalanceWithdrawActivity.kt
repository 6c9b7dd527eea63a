/*
 * Withdraws balance. onCreate loads the withdraw config, which fills in the balance, the fee hint,
 * the minimum amount and any bound address. A tap on the primary action validates the amount,
 * submits it with the address and, on success, reloads the config so the shown balance is current.
 * The base class supplies etAmount, etAddress, setLoading and the balance and fee views.
 */
package shop.mtf520wf.i00tlwlrlh

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 余额提现：提现配置来自 withdraw_config，金额与 trc20 地址提交给 sub_withdraw */
class BalanceWithdrawActivity : BaseBalanceActionActivity() {
    private var activeToast: Toast? = null

    override val pageTitle: String
        get() = "提现"

    override val actionText: String
        get() = "立即提现"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchWithdrawConfig()
    }

    private fun fetchWithdrawConfig() {
        // Loading is turned on before the launch, and the finally block turns it off again on
        // every path, including the early return.
        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { ApiService.withdrawConfig() }
                if (response.code != 200) {
                    showToast(response.msg ?: "提现信息获取失败")
                    return@launch
                }
                // Data that is not an object is read as an empty object, so every field below
                // falls back to 0 or "".
                val root = (response.data as? JsonObject) ?: JsonObject()
                // Also stored in ApiStorage, so other screens see the balance just loaded.
                val balance = root.readDouble("balance")
                ApiStorage.setUserBalance(balance)
                updateBalanceValue(balance)
                // For example, fee_rate 0.05 and rate 7.2 give "提现手续费：5%，汇率1:7.2".
                updateFeeHint("提现手续费：${plain(root.readDouble("fee_rate") * 100)}%，汇率1:${plain(root.readDouble("rate"))}")
                val minAmount = root.readDouble("min_amount")
                // A minimum of 0 or less, or a missing one, clears the hint.
                etAmount.hint = if (minAmount > 0) "最低提现${plain(minAmount)}元" else ""
                val address = root.get("address")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                // A bound address fills the field and locks it, so the address submitted is always
                // the bound one. A blank address leaves the field editable.
                if (address.isNotBlank()) {
                    etAddress.setText(address)
                    etAddress.isEnabled = false
                }
            } finally {
                setLoading(false)
            }
        }
    }

    override fun onPrimaryActionClick() {
        // Text that is not a number gives null and is rejected together with zero and negative
        // amounts. The minimum amount is not checked here.
        val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
        if (amount == null || amount <= 0) {
            showToast("请输入提现金额")
            return
        }
        val address = etAddress.text?.toString()?.trim().orEmpty()
        setLoading(true)
        lifecycleScope.launch {
            // finally clears loading even if the call throws, before the reply is looked at.
            val response = try {
                withContext(Dispatchers.IO) {
                    ApiService.subWithdraw(mapOf("amount" to amount, "address" to address))
                }
            } finally {
                setLoading(false)
            }
            if (response.code == 200) {
                showToast(response.msg ?: "提现申请已提交")
                etAmount.setText("")
                // Reloads the config to show the new balance. That reload turns loading on again.
                fetchWithdrawConfig()
            } else {
                showToast(response.msg ?: "提现失败")
            }
        }
    }

    /**
     * A missing key, a JSON null or a value that is not numeric all read as 0.0.
     */
    private fun JsonObject.readDouble(key: String): Double {
        val element = get(key)?.takeIf { !it.isJsonNull } ?: return 0.0
        return runCatching { element.asDouble }.getOrDefault(0.0)
    }

    /**
     * Rounds to two places half-up, then drops trailing zeros. For example, 3.456 gives "3.46",
     * 12.50 gives "12.5" and 10.00 gives "10", not "1E+1".
     */
    private fun plain(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun showToast(message: String) {
        // The previous toast is cancelled first, so quick messages replace each other instead of
        // queuing.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
