package shop.vpn.client.hj

/**
 * Thin wrapper so callers outside the activity can reach its decryption.
 */
internal suspend fun decryptConnectData(activity: NodeListActivity, encrypted: String): NodeListActivity.ConnectNodeData =
    activity.decryptConnectData(encrypted)
