/*
 * Spreads the height left free below the node list over the title, tab and list top margins and
 * the list's bottom padding, each on top of the minimum margin given here. It reads view positions
 * from the activity's binding, so it only gives useful numbers after layout. It does nothing when
 * the list already reaches the root's bottom.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import kotlin.math.roundToInt

internal class ApplyResponsiveSpacingRunnable(
    private val activity: NodeListActivity,
    private val minTitleTop: Int,
    private val minTabTop: Int,
    private val minListTop: Int,
) : Runnable {
    override fun run() {
        val rootHeight = activity.binding.nodeListRoot.height
        val contentBottom = activity.binding.rvNodes.bottom
        val freeSpace = (rootHeight - contentBottom).coerceAtLeast(0)
        if (freeSpace <= 0) return

        // Leftover height: 25% above the title, 25% above the tabs, 30% above the list, the rest as list bottom padding
        val titleGap = (freeSpace * 0.25f).roundToInt()
        val tabGap = (freeSpace * 0.25f).roundToInt()
        val listGap = (freeSpace * 0.30f).roundToInt()
        // With 101 px free, the gaps are 25, 25 and 30, leaving 21, so rounding leftovers always
        // end up in the bottom padding.
        val blankBottom = freeSpace - titleGap - tabGap - listGap

        activity.setTopMargin(activity.binding.topTitleBar, minTitleTop + titleGap)
        activity.setTopMargin(activity.binding.vipTabBox, minTabTop + tabGap)
        activity.setTopMargin(activity.binding.rvNodes, minListTop + listGap)
        activity.binding.rvNodes.setPadding(
            activity.binding.rvNodes.paddingLeft,
            activity.binding.rvNodes.paddingTop,
            activity.binding.rvNodes.paddingRight,
            activity.binding.rvNodes.paddingBottom + blankBottom,
        )
    }
}
