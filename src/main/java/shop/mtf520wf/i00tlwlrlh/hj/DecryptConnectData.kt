/*
 * Forwards decryption of connect data to the activity unchanged.
 */
package shop.mtf520wf.i00tlwlrlh.hj

internal suspend fun decryptConnectData(activity: NodeListActivity, encrypted: String): NodeListActivity.ConnectNodeData =
    activity.decryptConnectData(encrypted)
