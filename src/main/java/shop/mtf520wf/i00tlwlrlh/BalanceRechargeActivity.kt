/*
 * Recharge screen built on BaseBalanceActionActivity, whose layout is shaped by the overridden
 * properties. On create it sets the amount hint and loads the recharge config on the IO
 * dispatcher. The response fills balanceMin, the stored user balance, the shown balance and the
 * fee hint. The JsonObject readers turn missing or malformed values into zero or empty. The
 * primary button checks the typed amount against balanceMin, then opens PayConfirmActivity with
 * the amount.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BalanceRechargeActivity : BaseBalanceActionActivity() {
    private var activeToast: Toast? = null
    /**
     * Minimum recharge from the server; 0 means no minimum, so the hint and the minimum check are
     * skipped until a positive value arrives.
     */
    private var balanceMin = 0

    override val pageTitle: String
        get() = "充值"

    override val actionText: String
        get() = "立即充值"

    override val showAddressSection: Boolean
        get() = false

    override val useSinglePrimaryButton: Boolean
        get() = true

    override val showAmountSuffix: Boolean
        get() = false

    override val feeHintText: String
        get() = "这里是充值提示的内容"

    private fun fetchRechargeConfig() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.balanceRecharge()
                }
                // On a non-200 code the early return leaves balance and hint unchanged, while the
                // finally block still clears loading.
                if (response.code != 200) {
                    showBottomToast(response.msg ?: "充值信息获取失败")
                    return@launch
                }

                // Null or non-object data falls back to an empty object, so every read below
                // returns its default.
                val root = (response.data as? JsonObject) ?: JsonObject()
                balanceMin = root.readInt("balance_min")
                updateRechargeAmountHint()
                // Both spellings of the balance key are accepted
                val balance = root.readDouble("balance", "ballance")
                val tip = root.readStringList("balance_tip")
                ApiStorage.setUserBalance(balance)
                updateBalanceValue(balance)
                updateFeeHint(tip)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Uses the first key that is present and not null; a numeric string such as "12.5" is parsed
     * through asString, and an unparseable value gives 0.0 without trying later keys.
     */
    private fun JsonObject.readDouble(
        vararg keys: String,
    ): Double {
        for (key in keys) {
            val element = get(key) ?: continue
            if (element.isJsonNull) continue
            return runCatching { element.asDouble }
                .recoverCatching { element.asString.toDouble() }
                .getOrDefault(0.0)
        }
        return 0.0
    }

    private fun JsonObject.readInt(
        key: String,
    ): Int {
        val element = get(key) ?: return 0
        if (element.isJsonNull) return 0
        return runCatching { element.asInt }
            .recoverCatching { element.asString.toInt() }
            .getOrDefault(0)
    }

    /**
     * An array's non-null, non-blank items are joined with newlines, so ["a", "", "b"] becomes
     * "a\nb"; a scalar is returned as its string.
     */
    private fun JsonObject.readStringList(
        key: String,
    ): String {
        val element = get(key) ?: return ""
        if (element.isJsonNull) return ""
        if (!element.isJsonArray) return runCatching { element.asString }.getOrDefault("")
        return element.asJsonArray
            .mapNotNull { item ->
                if (item.isJsonNull) null else runCatching { item.asString }.getOrNull()
            }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    private fun showBottomToast(message: String) {
        // Cancels the previous toast so a new message replaces it instead of queuing behind it.
        activeToast?.cancel()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 96)
        }.also {
            it.show()
            activeToast = it
        }
    }

    private fun updateRechargeAmountHint() {
        etAmount.hint = if (balanceMin > 0) {
            "最低充值${balanceMin}元"
        } else {
            ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the fetch, so the hint starts empty while balanceMin is still 0.
        updateRechargeAmountHint()
        fetchRechargeConfig()
    }

    override fun onPrimaryActionClick() {
        // Blank or non-numeric input becomes null and is rejected below.
        val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
        if (amount == null || amount <= 0) {
            showBottomToast("请输入充值金额")
            return
        }
        // With balanceMin 10, an input of 9.5 is rejected and 10 passes.
        if (balanceMin > 0 && amount < balanceMin) {
            showBottomToast("最低充值金额${balanceMin}元")
            return
        }

        startActivity(
            Intent(this, PayConfirmActivity::class.java).apply {
                putExtra("pay_mode", "balance_recharge")
                putExtra("balance_recharge_price", amount)
            },
        )
    }
}
