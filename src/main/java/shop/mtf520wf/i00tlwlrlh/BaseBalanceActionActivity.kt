/*
 * Builds a balance action screen whose subclasses supply the title and button text and may
 * override the open flags and hint strings. onCreate inflates activity_balance_action, binds the
 * views and pads the content below the status bar. It then fills the header from the subclass
 * values and hides or reshapes sections according to the flags. bindViews must run first because
 * every later step reads the lateinit fields it sets. Back and save only finish the activity,
 * while the primary button calls onPrimaryActionClick, which subclasses override and can pair with
 * setLoading, updateBalanceValue and updateFeeHint.
 */
package shop.mtf520wf.i00tlwlrlh

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import java.util.Locale

abstract class BaseBalanceActionActivity : AppCompatActivity() {
    protected abstract val pageTitle: String
    protected abstract val actionText: String
    /**
     * When true, applyPageMode hides the spacer and save button and turns the action button into
     * one centred, fixed-width button.
     */
    protected open val useSinglePrimaryButton: Boolean = false
    protected open val feeHintText: String = "提现手续费：10%，汇率1:6.78"
    protected open val addressHintText: String = "请输入trc20地址"
    protected open val addressTipText: String = "设置后不能更改，请仔细核对"
    protected open val showAddressSection: Boolean = true
    protected open val showAmountSuffix: Boolean = true

    private lateinit var btnBack: View
    private lateinit var tvPageTitle: TextView
    private lateinit var tvBalanceValue: TextView
    protected lateinit var tvFeeHint: TextView
    private lateinit var loadingMask: View
    protected lateinit var tvAddressHint: TextView
    protected lateinit var tvWithdrawTypeTitle: TextView

    protected lateinit var tvAmountSuffix: TextView
    protected lateinit var etAmount: EditText
    protected lateinit var etAddress: EditText
    protected lateinit var etAlipayName: EditText
    protected lateinit var withdrawTypeGroup: RadioGroup
    protected lateinit var btnAction: TextView
    protected lateinit var btnSave: TextView
    protected lateinit var footerSpacer: View
    protected lateinit var footerButtons: LinearLayout

    /**
     * Holds the top padding the layout gave contentRoot before any insets, so each inset pass adds
     * the status bar height to this base instead of to padding an earlier pass already added; with
     * a base of 16px and a 24px status bar, every pass gives 40px, never 64px.
     */
    private var basePaddingTop: Int = 0
    private lateinit var contentRoot: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_balance_action)

        // bindViews comes first because applyWindowInsets, setupHeader and applyPageMode all use
        // the views it assigns.
        bindViews()
        applyWindowInsets()
        setupHeader()
        applyPageMode()

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { finish() }
        btnAction.setOnClickListener { onPrimaryActionClick() }
    }

    protected open fun onPrimaryActionClick() {
        // Override in pages that need real behavior.
    }

    private fun applyPageMode() {
        tvAmountSuffix.visibility = if (showAmountSuffix) View.VISIBLE else View.GONE
        etAddress.visibility = if (showAddressSection) View.VISIBLE else View.GONE
        etAlipayName.visibility = View.GONE
        withdrawTypeGroup.visibility = View.GONE
        tvWithdrawTypeTitle.visibility = View.GONE
        tvAddressHint.visibility = if (showAddressSection) View.VISIBLE else View.GONE

        // Without single-button mode the two-button footer stays as the layout defines it.
        if (!useSinglePrimaryButton) return

        footerSpacer.visibility = View.GONE
        btnSave.visibility = View.GONE
        btnAction.background = getDrawable(R.drawable.balance_action_primary_bg)

        (footerButtons.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = resources.getDimensionPixelSize(R.dimen.balance_action_button_height)
            topMargin = resources.getDimensionPixelSize(R.dimen.balance_action_single_button_margin_top)
            footerButtons.layoutParams = this
        }
        footerButtons.gravity = Gravity.CENTER_HORIZONTAL

        (btnAction.layoutParams as LinearLayout.LayoutParams).apply {
            width = resources.getDimensionPixelSize(R.dimen.balance_action_single_button_width)
            height = LinearLayout.LayoutParams.MATCH_PARENT
            weight = 0f
            marginStart = 0
            btnAction.layoutParams = this
        }
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusInset, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Requests a new inset pass so the listener also runs when insets were already dispatched
        // before it was set.
        contentRoot.requestApplyInsets()
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.balanceActionContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        tvPageTitle = findViewById(R.id.tvPageTitle)
        tvBalanceValue = findViewById(R.id.tvBalanceValue)
        loadingMask = findViewById(R.id.loadingMask)
        etAmount = findViewById(R.id.etAmount)
        tvAmountSuffix = findViewById(R.id.tvAmountSuffix)
        tvFeeHint = findViewById(R.id.tvFeeHint)
        etAddress = findViewById(R.id.etAddress)
        etAlipayName = findViewById(R.id.etAlipayName)
        withdrawTypeGroup = findViewById(R.id.withdrawTypeGroup)
        tvWithdrawTypeTitle = findViewById(R.id.tvWithdrawTypeTitle)
        tvAddressHint = findViewById(R.id.tvAddressHint)
        btnAction = findViewById(R.id.btnAction)
        btnSave = findViewById(R.id.btnSave)
        footerSpacer = findViewById(R.id.footerSpacer)
        footerButtons = findViewById(R.id.footerButtons)
    }

    /**
     * Both buttons are disabled while the mask is shown, so neither can be tapped until
     * setLoading(false) is called.
     */
    protected fun setLoading(show: Boolean) {
        loadingMask.visibility = if (show) View.VISIBLE else View.GONE
        btnAction.isEnabled = !show
        btnSave.isEnabled = !show
    }

    protected fun updateBalanceValue(value: Double) {
        // Uses two decimals with the device locale's separator, so 12.5 shows as "12.50", or as
        // "12,50" in a comma locale.
        tvBalanceValue.text = String.format(Locale.getDefault(), "%.2f", value)
    }

    protected fun updateFeeHint(value: String?) {
        // A null value clears the hint rather than showing the text "null".
        tvFeeHint.text = value ?: ""
    }

    private fun setupHeader() {
        tvPageTitle.text = pageTitle
        btnAction.text = actionText
        // Shows the stored ApiStorage.userBalance in the same format that updateBalanceValue uses
        // later.
        tvBalanceValue.text = String.format(Locale.getDefault(), "%.2f", ApiStorage.userBalance)
        tvFeeHint.text = feeHintText
        etAddress.hint = addressHintText
        tvAddressHint.text = addressTipText
    }
}
