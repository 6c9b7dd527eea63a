/*
 * Shows a paged list of team members from ApiService.teamList, ten per page, and asks for the next
 * page as the user scrolls near the end. onResume starts the first request while the list is
 * empty, and the scroll listener asks for later pages. fetchTeamList appends parsed rows to the
 * items list, which TeamAdapter reads directly. Together with pageNo, the flags isLoading,
 * loadingCompleted and lastFetchCount decide whether another request may start.
 */
package shop.mtf520wf.i00tlwlrlh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamActivity : AppCompatActivity() {

    private lateinit var contentRoot: View
    private lateinit var btnBack: View
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    /**
     * The adapter reads this same list, so every change to it must be followed by a notify call on
     * the adapter.
     */
    private val items = mutableListOf<TeamItem>()
    private val adapter = TeamAdapter(items)

    /**
     * Read once in bindViews, so each insets pass sets the padding from this base instead of
     * adding to the last pass.
     */
    private var basePaddingTop = 0

    private var pageNo = 1
    /**
     * It starts at 0, so scrolling cannot request a page until a fetch has returned a full page of
     * 10.
     */
    private var lastFetchCount = 0
    private var isLoading = false
    /**
     * Becomes true once a page holds fewer than 10 rows and is never reset, so no further request
     * is made while this activity lives.
     */
    private var loadingCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_team)

        bindViews()
        applyWindowInsets()
        setupList()

        btnBack.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // A failed first request is retried on each resume. An empty first page sets
        // loadingCompleted, so that request is not repeated.
        if (items.isEmpty()) {
            fetchTeamList()
        }
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.teamContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        listView = findViewById(R.id.teamList)
        emptyText = findViewById(R.id.emptyText)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can load more; dy is 0 on layout passes and negative when
                // scrolling up.
                if (dy <= 0) return

                val lm = recyclerView.layoutManager
                if (lm is LinearLayoutManager) {
                    // With 10 rows loaded, totalItemCount - 3 is 7, so the check passes once index
                    // 7 is visible, leaving indices 8 and 9 below it.
                    val totalItemCount = lm.itemCount
                    val lastVisibleItemPosition = lm.findLastVisibleItemPosition()

                    // 剩余2条时触发加载
                    if (!isLoading && !loadingCompleted && lastVisibleItemPosition >= totalItemCount - 3) {
                        // 仅当上次返回数据=10时才继续加载
                        if (lastFetchCount == 10) {
                            // The page number advances before the request. A request that doesn't
                            // return code 200 steps it back and leaves lastFetchCount as it was.
                            pageNo++
                            fetchTeamList()
                        }
                    }
                }
            }
        })
    }

    private fun fetchTeamList() {
        // Repeats the scroll listener's guard because onResume calls in without checking the
        // flags.
        if (isLoading || loadingCompleted) return
        isLoading = true

        lifecycleScope.launch {
            // Only the request runs on the IO dispatcher; the rest resumes on the main thread,
            // where items, the adapter and the flags are changed.
            val resp = withContext(Dispatchers.IO) {
                ApiService.teamList(mapOf("pageNo" to pageNo))
            }

            // On any other code the list and paging flags stay as they were and a next page's
            // number is stepped back, so it is asked for again. The empty state is still refreshed
            // and isLoading is cleared.
            if (resp.code == 200) {
                // A missing or non-array list parses as no rows, and on a 200 response that ends
                // paging.
                val listArr = resp.data?.asJsonObject?.get("list")
                val parsedList = if (listArr?.isJsonArray == true) {
                    listArr.asJsonArray.mapNotNull { el ->
                        val obj = el.asJsonObject ?: return@mapNotNull null
                        // Absent or JSON-null fields fall back to an empty email, a register time
                        // of 0 (shown as "-") and VIP level 0.
                        TeamItem(
                            email = obj.get("email")?.takeIf { !it.isJsonNull }?.asString ?: "",
                            registerTime = obj.get("register_time")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
                            vipLevel = obj.get("vip_level")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                        )
                    }
                } else emptyList()

                if (parsedList.isNotEmpty()) {
                    // For example, 10 rows already shown and 10 parsed gives
                    // notifyItemRangeInserted(10, 10) and notifyItemChanged(9).
                    val start = items.size
                    items.addAll(parsedList)
                    adapter.notifyItemRangeInserted(start, parsedList.size)
                    // 原最后一项不再是末项，需刷新其分割线
                    if (start > 0) {
                        adapter.notifyItemChanged(start - 1)
                    }
                }

                lastFetchCount = parsedList.size
                // 若返回少于10条，认为已无更多数据
                if (parsedList.size < 10) {
                    loadingCompleted = true
                }
            } else if (pageNo > 1) {
                pageNo--
            }

            // Runs after success and failure alike, so an empty list shows the empty text.
            // isLoading is cleared only after the UI is updated.
            updateEmptyState()
            isLoading = false
        }
    }

    private fun updateEmptyState() {
        if (items.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }
    }

    private data class TeamItem(
        val email: String,
        val registerTime: Long,
        val vipLevel: Int
    )

    private class TeamAdapter(
        private val items: List<TeamItem>
    ) : RecyclerView.Adapter<TeamAdapter.Vh>() {

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvEmail: TextView = itemView.findViewById(R.id.tvEmail)
            private val tvRegisterTime: TextView = itemView.findViewById(R.id.tvRegisterTime)
            private val ivVip: ImageView = itemView.findViewById(R.id.ivVip)
            private val divider: View = itemView.findViewById(R.id.itemDivider)

            /**
             * Treats ts as seconds since the epoch and prints zero or negative values as "-". The
             * output uses the device locale and time zone.
             */
            private fun formatTimestamp(ts: Long): String {
                if (ts <= 0L) return "-"
                val millis = ts * 1000
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                return sdf.format(Date(millis))
            }

            fun bind(item: TeamItem, isLast: Boolean) {
                tvEmail.text = item.email
                tvRegisterTime.text = "注册时间：" + formatTimestamp(item.registerTime)
                // 统一用订单记录图标
                ivVip.setImageResource(R.drawable.order_record_icon)

                divider.visibility = if (isLast) View.GONE else View.VISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_team_member, parent, false)
            return Vh(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Vh, position: Int) {
            // isLast comes from the current list, so a row bound before more rows were added keeps
            // its hidden divider until it is rebound.
            holder.bind(items[position], isLast = position == items.lastIndex)
        }
    }
}
