/*
 * Saves decrypted node data under the item's name through the activity.
 */
package shop.mtf520wf.i00tlwlrlh.hj

internal suspend fun upsertConnectedNode(
    activity: NodeListActivity,
    item: NodeItem,
    raw: NodeListActivity.ConnectNodeData,
): String = activity.upsertSingleNode(item.name, raw)
