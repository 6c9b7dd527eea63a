/*
 * Delegates to HomeFragment.fetchBitmap with an already normalized URL, returning its Bitmap.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.graphics.Bitmap

internal fun HomeFragment.fetchFlagBitmap(normalizedUrl: String): Bitmap {
    return fetchBitmap(normalizedUrl)
}
