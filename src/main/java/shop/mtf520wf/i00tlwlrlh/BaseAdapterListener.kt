/*
 * Callbacks an adapter uses to request item edit, removal, sharing and refresh.
 */
package shop.mtf520wf.i00tlwlrlh

interface BaseAdapterListener {
    fun onEdit(guid: String, position: Int)
    fun onRemove(guid: String, position: Int)
    fun onShare(url: String)
    fun onRefreshData()
}
