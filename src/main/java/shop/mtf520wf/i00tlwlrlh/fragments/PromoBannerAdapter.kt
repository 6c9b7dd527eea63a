/*
 * Feeds the home banner pager. With two or more URLs it reports Int.MAX_VALUE items and maps each
 * position back with position % size, so the carousel can keep scrolling forward. A holder shows
 * the placeholder for a blank URL or a cached failure, and shows a cached bitmap at once.
 * Otherwise it loads through imageLoader on IO in the given scope and stores every result in the
 * shared cache, null included.
 */
package shop.mtf520wf.i00tlwlrlh.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PromoBannerAdapter(
    private val urls: List<String>,
    private val scope: CoroutineScope,
    private val bitmapCache: MutableMap<String, Bitmap?>,
    private val imageLoader: (String) -> Bitmap?
) : RecyclerView.Adapter<PromoBannerAdapter.BannerViewHolder>() {
    /**
     * With zero or one URL the real count is kept, so a single banner cannot be swiped.
     */
    override fun getItemCount(): Int = if (urls.size <= 1) urls.size else Int.MAX_VALUE
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val iv = ImageView(parent.context)
        iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        iv.scaleType = ImageView.ScaleType.FIT_XY
        iv.setBackgroundColor(Color.TRANSPARENT)
        iv.setImageDrawable(null)
        return BannerViewHolder(iv)
    }
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val url = urls[position % urls.size]
        holder.bind(url, scope, bitmapCache, imageLoader)
    }
    override fun onViewRecycled(holder: BannerViewHolder) {
        holder.cancel()
        super.onViewRecycled(holder)
    }
    fun realItemCount(): Int = urls.size
    /**
     * Picks the largest multiple of size at or below the middle of the range, so the first page
     * shows urls[0]. With 4 URLs, 1073741823 % 4 is 3, which gives 1073741820.
     */
    fun initialPosition(): Int = if (urls.size <= 1) 0 else (Int.MAX_VALUE / 2) - ((Int.MAX_VALUE / 2) % urls.size)
    class BannerViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
        private var job: Job? = null
        var boundUrl: String? = null
        fun bind(url: String, scope: CoroutineScope, bitmapCache: MutableMap<String, Bitmap?>, imageLoader: (String) -> Bitmap?) {
            // Cancels a previous load so that a reused holder does not receive a stale image.
            job?.cancel()
            boundUrl = url
            if (url.isBlank()) {
                imageView.setImageResource(R.drawable.home_tehui)
                return
            }
            if (bitmapCache.containsKey(url)) {
                val cached = bitmapCache[url]
                if (cached != null) imageView.setImageBitmap(cached) else imageView.setImageResource(R.drawable.home_tehui)
                return
            }
            imageView.setImageDrawable(null)
            job = scope.launch {
                val bmp = withContext(Dispatchers.IO) { imageLoader(url) }
                bitmapCache[url] = bmp
                // The boundUrl check skips the update if the holder was rebound, or recycled to
                // null, while the image was loading.
                if (boundUrl == url) {
                    if (bmp != null) imageView.setImageBitmap(bmp) else imageView.setImageResource(R.drawable.home_tehui)
                }
            }
        }
        fun cancel() {
            job?.cancel()
            job = null
            boundUrl = null
        }
    }
}
