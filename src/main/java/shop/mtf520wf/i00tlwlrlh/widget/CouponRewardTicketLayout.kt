/*
 * Draws a ticket-shaped background behind a FrameLayout's children: a rounded green gradient card
 * with half-circle notches on both sides and a curved bottom edge. A pale underlay band is drawn
 * first on the canvas itself. The ticket is then drawn into a separate layer, where CLEAR-mode
 * shapes erase the notches and everything below a curve. Because the erasing only affects that
 * layer, the underlay stays visible through the cut bottom. All shapes are rebuilt on each draw
 * from the current width and height, reusing one Path and RectF.
 */
package shop.mtf520wf.i00tlwlrlh.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout

class CouponRewardTicketLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val ticketPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val underlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CFF4ED")
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val rect = RectF()
    private val path = Path()

    init {
        // FrameLayout skips onDraw by default; without this the ticket would never be painted.
        setWillNotDraw(false)
        // The CLEAR xfermode in the saved layer is drawn with software rendering.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) {
            super.onDraw(canvas)
            return
        }

        // Drawn before saveLayer so the later clears cannot erase it.
        drawBottomUnderlay(canvas, w, h)

        val saveCount = canvas.saveLayer(0f, 0f, w, h, null)
        rect.set(0f, 0f, w, h)
        // Rebuilt on each draw because the gradient runs corner to corner over the current size;
        // it is cleared after drawing so the paint holds no stale shader.
        ticketPaint.shader = LinearGradient(
            0f,
            0f,
            w,
            h,
            Color.parseColor("#19B98F"),
            Color.parseColor("#24C1A5"),
            Shader.TileMode.CLAMP
        )
        path.reset()
        path.addRoundRect(rect, dp(16f), dp(16f), Path.Direction.CW)
        canvas.drawPath(path, ticketPaint)
        canvas.drawPath(path, strokePaint)

        // Punch out the side notches and outline them
        val notchRadius = dp(13f)
        val notchY = h * 0.5f
        // Circles are centred on the left and right edges, so only their inner halves fall inside
        // the card. The stroke is drawn after the clear so the notch keeps a white outline.
        canvas.drawCircle(0f, notchY, notchRadius, clearPaint)
        canvas.drawCircle(w, notchY, notchRadius, clearPaint)
        canvas.drawCircle(0f, notchY, notchRadius, strokePaint)
        canvas.drawCircle(w, notchY, notchRadius, strokePaint)

        // Clear everything below a curved bottom edge
        path.reset()
        val cutTop = h - dp(17f)
        path.moveTo(0f, cutTop)
        // The curve reaches y = h - 3.5dp at the centre (the average of cutTop and the control
        // point) and h - 17dp at the edges. Extending the path to h + 24dp makes sure everything
        // below the curve is cleared.
        path.quadTo(w * 0.5f, h + dp(10f), w, cutTop)
        path.lineTo(w, h + dp(24f))
        path.lineTo(0f, h + dp(24f))
        path.close()
        canvas.drawPath(path, clearPaint)

        canvas.restoreToCount(saveCount)
        ticketPaint.shader = null
        super.onDraw(canvas)
    }

    private fun drawBottomUnderlay(canvas: Canvas, w: Float, h: Float) {
        path.reset()
        // The underlay's curve sits at h - 5dp in the centre and h - 22dp at the edges. Below the
        // ticket's cut, a 3.5dp strip shows at the centre and a 17dp strip at the sides.
        val cutTop = h - dp(22f)
        path.moveTo(0f, cutTop)
        path.quadTo(w * 0.5f, h + dp(12f), w, cutTop)
        path.lineTo(w, h)
        path.lineTo(0f, h)
        path.close()
        canvas.drawPath(path, underlayPaint)
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
