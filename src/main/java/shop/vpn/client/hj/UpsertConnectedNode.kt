package shop.vpn.client.hj

/**
 * Keyed by the item's name only; other NodeItem fields are ignored.
 */
internal suspend fun upsertConnectedNode(
    activity: NodeListActivity,
    item: NodeItem,
    raw: NodeListActivity.ConnectNodeData,
): String = activity.upsertSingleNode(item.name, raw)
