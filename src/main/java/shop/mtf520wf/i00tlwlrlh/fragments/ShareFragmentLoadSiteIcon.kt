/*
 * Fetches a site icon on the IO dispatcher, then updates the view back on the caller's context.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.widget.ImageView
import com.belvetec.ang.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在后台加载站点图标：成功后写入内存缓存并刷新 ImageView，失败则显示默认图标；
 * 仅当 ImageView 的 tag 仍对应该 url 时才更新。
 */
internal suspend fun ShareFragment.loadSiteIcon(imageView: ImageView, url: String) {
    val bitmap = withContext(Dispatchers.IO) { loadBitmapFromCacheOrNetwork(url) }
    // A tag mismatch means the view was rebound to another url meanwhile, so the result is neither
    // shown nor cached.
    if (bitmap != null && imageView.tag == url) {
        siteIconCache[url] = bitmap
        imageView.setImageBitmap(bitmap)
    } else if (bitmap == null && imageView.tag == url) {
        imageView.setImageResource(R.drawable.reward_google)
    }
}
