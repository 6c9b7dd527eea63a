/*
 * Shows a coupon reward popup whose texts come from a Content value plus a button label, and
 * reports clicks and closing through optional callbacks. The constructor inflates the layout,
 * fills it and wires listeners, so the views are ready before show runs. show then styles the
 * window, since window settings are applied after super.show. Every way of closing (button, back
 * key, touch outside) ends in dismiss, which runs onClosed. A button click therefore runs
 * onButtonClick first and then onClosed.
 */
package shop.mtf520wf.i00tlwlrlh.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.belvetec.ang.R
import kotlin.math.min

class CouponRewardDialog(
    context: Context,
    private val content: Content = Content(),
    private val buttonText: String = "立即领取",
    private val onButtonClick: (() -> Unit)? = null,
    private val onClosed: (() -> Unit)? = null
) : Dialog(context, R.style.CouponRewardDialog) {

    /**
     * Texts placed in the dialog's text views; an expireText that is blank hides its line instead
     * of showing empty space.
     */
    data class Content(
        val badgeText: String = "限定优惠福利",
        val title: String = "恭喜获得1张优惠券",
        val amount: String = "30",
        val unit: String = "元",
        val typeLabel: String = "优惠券",
        val name: String = "SVIP年卡优惠券",
        val ruleContent: String = "使用规则：购买SVIP时候使用",
        val expireText: String = ""
    )

    init {
        setContentView(R.layout.dialog_coupon_reward)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        bindContent()
        /**
         * Set as a dismiss listener rather than a cancel listener, so onClosed also runs after the
         * button closes the dialog.
         */
        setOnDismissListener { onClosed?.invoke() }
        findViewById<TextView>(R.id.btnCouponRewardUse)?.setOnClickListener {
            onButtonClick?.invoke()
            dismiss()
        }
    }

    override fun show() {
        super.show()
        // Transparent, centered, dimmed window capped at 346dp wide with a 16dp margin on each side
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.70f }
            // Example at density 3 on a 1080px screen: dp(346) is 1038 and 1080 - dp(32) is 984,
            // so the window is 984px wide.
            val screenWidth = context.resources.displayMetrics.widthPixels
            setLayout(min(dp(346), screenWidth - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Each lookup uses ?. so a view id missing from the layout is skipped instead of throwing.
     */
    private fun bindContent() {
        findViewById<TextView>(R.id.tvCouponRewardBadge)?.text = content.badgeText
        findViewById<TextView>(R.id.tvCouponRewardTitle)?.text = content.title
        findViewById<TextView>(R.id.tvCouponRewardAmount)?.text = content.amount
        findViewById<TextView>(R.id.tvCouponRewardUnit)?.text = content.unit
        findViewById<TextView>(R.id.tvCouponRewardType)?.text = content.typeLabel
        findViewById<TextView>(R.id.tvCouponRewardName)?.text = content.name
        findViewById<TextView>(R.id.tvCouponRewardRule)?.text = content.ruleContent
        findViewById<TextView>(R.id.tvCouponRewardExpire)?.apply {
            text = content.expireText
            visibility = if (content.expireText.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.btnCouponRewardUse)?.text = buttonText
    }

    private fun dp(value: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel, so 346 at density 2.625 gives
        // 908.75, which becomes 908, rather than always rounding down.
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
