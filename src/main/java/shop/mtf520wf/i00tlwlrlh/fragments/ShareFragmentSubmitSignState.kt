/*
 * Delegates to fetchSignState, so it yields the same nullable state as prefetchSignState.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

internal suspend fun ShareFragment.submitSignState(): ShareFragment.SignState? {
    return fetchSignState()
}
