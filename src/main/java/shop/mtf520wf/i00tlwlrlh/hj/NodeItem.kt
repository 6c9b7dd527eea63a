/*
 * Data for one node row, including its delay and an optional flag URL.
 */
package shop.mtf520wf.i00tlwlrlh.hj

data class NodeItem(
    val id: Int,
    val name: String,
    val delayMs: Int,
    val free: Boolean,
    val flagUrl: String?
)
