/*
 * Sign-state prefetch that only delegates to fetchSignState and returns its nullable result.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

internal suspend fun ShareFragment.prefetchSignState(): ShareFragment.SignState? {
    return fetchSignState()
}
