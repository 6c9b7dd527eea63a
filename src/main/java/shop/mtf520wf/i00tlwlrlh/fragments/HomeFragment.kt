package shop.mtf520wf.i00tlwlrlh.fragments

import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.handler.SpeedtestManager
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Smooth-scrolls so the whole move takes about `duration` ms whatever the page distance.
 */
private fun ViewPager2.setCurrentItemWithDuration(index: Int, duration: Long) {
    val rv = getChildAt(0) as? androidx.recyclerview.widget.RecyclerView
    val layoutManager = rv?.layoutManager as? LinearLayoutManager
    // Falls back to the default-speed animation when the inner RecyclerView or its
    // LinearLayoutManager is absent.
    if (layoutManager == null) {
        setCurrentItem(index, true)
        return
    }
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            val pager = this@setCurrentItemWithDuration
            val current = pager.currentItem
            val distance = abs(index - current).coerceAtLeast(1)
            // Both values are kept at 1 or more so the division never hits zero. With duration
            // 600, width 1000 and distance 2, speed is 0.3 ms per pixel.
            val pixelsPerDistance = pager.width.coerceAtLeast(1) * distance
            return duration.toFloat() / pixelsPerDistance.toFloat()
        }
        override fun calculateTimeForDeceleration(dx: Int): Int = duration.toInt()
        override fun calculateTimeForScrolling(dx: Int): Int = duration.toInt()
    }
    smoothScroller.targetPosition = index
    layoutManager.startSmoothScroll(smoothScroller)
}

/**
 * A negative result means failure. The views are touched only on Main.
 */
private suspend fun HomeFragment.runTcpPing(domain: String, port: Int) {
    val result = SpeedtestManager.tcping(domain, port)
    withContext(Dispatchers.Main) {
        pbTcp?.visibility = View.GONE
        tvTcpResult?.text = if (result >= 0) "${result}ms" else "失败"
        if (result < 0) {
            reportUserEventLog("连接检测失败", "TCP Ping失败")
        }
    }
}
