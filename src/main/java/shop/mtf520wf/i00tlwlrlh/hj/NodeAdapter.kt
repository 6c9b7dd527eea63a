/*
 * Shows a RecyclerView list of nodes, each row with a name, a delay, a flag image, a selection
 * mark and an optional free tag. The adapter holds the list, the selected index and the tab value:
 * submit replaces them all, while setCurrent redraws only the old and new selected rows. Flag
 * images are looked up first in a shared in-memory LRU cache, then in a PNG file under
 * cacheDir/node_flags named by the URL's MD5, then fetched over HTTP. A main-scope coroutine
 * fetches on the IO dispatcher, and a shared set of URLs allows only one fetch per URL at a time.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ItemNodeBinding
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onClick receives the adapter position of the tapped row, read at the moment of the tap.
 */
class NodeAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<NodeAdapter.VH>() {

    private var items: List<NodeItem> = emptyList()
    /**
     * submit does not reset this, so an index outside the new list leaves no row marked as
     * selected.
     */
    private var currentIndex: Int = 0
    private var vipTab: Int = 0

    private val imageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * URLs with a fetch in progress; it is only touched on the main thread, because launches and
     * their finally blocks run on Dispatchers.Main.
     */
    private val loadingFlagUrls = mutableSetOf<String>()

    fun submit(list: List<NodeItem>, tab: Int) {
        items = list
        vipTab = tab
        notifyDataSetChanged()
    }

    fun setCurrent(pos: Int) {
        val old = currentIndex
        currentIndex = pos
        // Both rows are redrawn so the mark moves, and indices outside the list are skipped: in a
        // 2-item list, moving from 0 to 3 redraws only row 0.
        if (old in items.indices) notifyItemChanged(old)
        if (pos in items.indices) notifyItemChanged(pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemNodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // onFlagLoaded redraws every row, because any visible row may be showing the placeholder
        // while waiting on the URL that just finished.
        holder.bind(
            item = items[position],
            selected = position == currentIndex,
            vipTab = vipTab,
            onClick = onClick,
            scope = imageScope,
            loadingUrls = loadingFlagUrls,
            onFlagLoaded = { notifyDataSetChanged() }
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels in-flight flag loads, keeping the scope for loads after a later attach. Their
        // finally blocks still clear loadingFlagUrls.
        imageScope.coroutineContext.cancelChildren()
    }

    class VH(private val b: ItemNodeBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(
            item: NodeItem,
            selected: Boolean,
            vipTab: Int,
            onClick: (Int) -> Unit,
            scope: CoroutineScope,
            loadingUrls: MutableSet<String>,
            onFlagLoaded: () -> Unit
        ) {
            val tealGreen = Color.parseColor("#24B694")
            val darkNavy = Color.parseColor("#1A1C32")
            val grayBorder = Color.parseColor("#444444")

            b.tvName.text = item.name
            b.tvDelay.text = "${item.delayMs}m/s"

            // 延迟文字颜色逻辑：选中绿色，未选深色
            b.tvDelay.setTextColor(if (selected) tealGreen else darkNavy)

            loadFlag(item.flagUrl, scope, loadingUrls, onFlagLoaded)

            // 绿点：仅选中时显示
            b.vDot.background = circleDrawable(tealGreen)
            b.vDot.isVisible = selected

            // 1. 框架颜色：无论是否选中，全部保持白色
            b.card.strokeColor = Color.WHITE
            b.card.setCardBackgroundColor(Color.WHITE)

            // 2. 勾选框：选中显示 node_list_click 图标，未选为空心圆
            b.selOuter.background = if (selected) null else ringDrawable(grayBorder)
            b.selOuter.setImageResource(if (selected) R.drawable.node_list_click else 0)

            // 隐藏内部小圆点
            b.selInner.isVisible = false

            // 3. 免费标签，颜色随 vipTab 变化
            if (item.free) {
                b.tvFree.isVisible = true
                // Only vipTab 0 gets the first tint; every other value gets the second.
                val tagColor = if (vipTab == 0) Color.parseColor("#50DEC6") else Color.parseColor("#D8B25A")

                b.tvFree.background = freeTagDrawable(tagColor)
            } else {
                b.tvFree.isVisible = false
            }

            b.root.setOnClickListener {
                // Reading bindingAdapterPosition at tap time keeps the position correct after
                // inserts or moves; it is RecyclerView.NO_POSITION while the row is being removed.
                onClick(bindingAdapterPosition)
            }
        }

        private fun loadFlag(
            url: String?,
            imageScope: CoroutineScope,
            loadingFlagUrls: MutableSet<String>,
            onFlagLoaded: () -> Unit
        ) {
            // The tag records which URL this recycled view now wants, so a late result is not put
            // onto a row that has since been rebound to another node.
            b.ivFlag.tag = url
            if (url.isNullOrBlank()) {
                b.ivFlag.setImageResource(R.drawable.flag_default)
                return
            }

            flagCache.get(url)?.let {
                b.ivFlag.setImageBitmap(it)
                return
            }

            // The placeholder stays until a fetch finishes, including when another row already
            // started fetching this URL.
            b.ivFlag.setImageResource(R.drawable.flag_default)

            // add returns false when this URL is already being fetched, so rows share one request
            // and get the image through the redraw from onFlagLoaded.
            if (!loadingFlagUrls.add(url)) return

            imageScope.launch {
                var loaded = false
                try {
                    val bmp = withContext(Dispatchers.IO) { fetchBitmap(url) }
                    if (bmp != null) {
                        flagCache.put(url, bmp)
                        loaded = true
                        if (b.ivFlag.tag == url) {
                            b.ivFlag.setImageBitmap(bmp)
                        }
                    }
                } finally {
                    // Removing the URL on failure lets a later bind retry it, but because a failed
                    // load triggers no redraw, that retry waits for the next natural bind.
                    loadingFlagUrls.remove(url)
                    // 仅在加载成功时刷新，避免失败的地址被反复重新请求
                    if (loaded) onFlagLoaded()
                }
            }
        }

        /**
         * 免费标签背景：右上、左下为圆角
         */
        private fun freeTagDrawable(bg: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(bg)
                // 顺序：左上、右上、右下、左下，每个角 x、y 两个半径
                cornerRadii = floatArrayOf(
                    dpF(0f), dpF(0f),    // 左上 直角
                    dpF(16f), dpF(16f),  // 右上 16dp 圆角
                    dpF(0f), dpF(0f),    // 右下 直角
                    dpF(16f), dpF(16f)   // 左下 16dp 圆角
                )
            }
        }

        /**
         * Converts dp to pixels using the screen density; for example, 16dp at density 2.0 is
         * 32px.
         */
        private fun dpF(dp: Float): Float {
            return dp * itemView.resources.displayMetrics.density
        }

        private fun circleDrawable(color: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
        }

        /**
         * This is the same conversion rounded to whole pixels for setStroke's int width; for
         * example, 1dp at density 2.75 gives 3px.
         */
        private fun dpI(dp: Float): Int {
            return (dp * itemView.resources.displayMetrics.density).roundToInt()
        }

        private fun ringDrawable(strokeColor: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(dpI(1f), strokeColor)
            }
        }

        /**
         * Runs on the IO dispatcher; a disk hit skips the network, and a network result is written
         * to disk for later use.
         */
        private fun fetchBitmap(url: String): Bitmap? {
            loadBitmapFromDisk(url)?.let { return it }
            val bitmap = fetchBitmapFromNetwork(url) ?: return null
            saveBitmapToDisk(url, bitmap)
            return bitmap
        }

        /**
         * Any failure, such as a malformed URL, a timeout after 5000 ms, an HTTP error response or
         * undecodable data, becomes null.
         */
        private fun fetchBitmapFromNetwork(url: String): Bitmap? {
            return runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    doInput = true
                }
                try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
            }.getOrNull()
        }

        private fun loadBitmapFromDisk(url: String): Bitmap? {
            val cacheFile = getNodeFlagCacheFile(url)
            if (!cacheFile.exists()) return null
            val bitmap = runCatching { BitmapFactory.decodeFile(cacheFile.absolutePath) }.getOrNull()
            // An unreadable file is deleted so that the caller falls back to the network, which
            // rewrites the file.
            if (bitmap == null) cacheFile.delete()
            return bitmap
        }

        private fun saveBitmapToDisk(url: String, bitmap: Bitmap) {
            val cacheFile = getNodeFlagCacheFile(url)
            // Write failures are ignored; the bitmap is still returned and cached in memory.
            runCatching {
                cacheFile.parentFile?.mkdirs()
                FileOutputStream(cacheFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }

        /**
         * Hashing the URL gives a fixed-length file name, whatever characters the URL contains.
         */
        private fun getNodeFlagCacheFile(url: String): File {
            val nodeFlagDir = File(itemView.context.cacheDir, "node_flags")
            return File(nodeFlagDir, "${md5(url)}.png")
        }

        private fun md5(value: String): String {
            val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray())
            // Each byte becomes two lowercase hex digits, giving a 32-character name.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    companion object {
        // 简单的图片缓存，避免重复加载
        private val flagCache: LruCache<String, Bitmap> = LruCache(50)
    }
}
