/*
 * Exposes HomeFragment's decryptConnectData here, returning its nullable result unchanged.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

internal fun HomeFragment.decryptConnectDataFor(encrypted: String): HomeFragment.ConnectNodeData? {
    return decryptConnectData(encrypted)
}
