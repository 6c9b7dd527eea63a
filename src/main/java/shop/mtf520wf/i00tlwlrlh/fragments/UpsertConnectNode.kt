/*
 * Upserts the node under the stored node name, or "Home节点" when that name is null or blank.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import com.belvetec.ang.network.ApiStorage

internal suspend fun HomeFragment.upsertConnectNode(raw: HomeFragment.ConnectNodeData?): String {
    val safeRemarks = ApiStorage.nodeName.orEmpty().ifBlank { "Home节点" }
    // A null raw throws NullPointerException here.
    return upsertSingleNode(safeRemarks, raw!!)
}
