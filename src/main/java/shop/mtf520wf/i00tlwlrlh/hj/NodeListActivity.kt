/*
 * Shows the nodes from the nodeList endpoint, split by level into two tabs. It renders the list
 * cached in ApiStorage first and replaces it when a fresh response arrives. vipTab holds the open
 * tab, and currentNodes uses it to turn an adapter position back into a NodeItem. Tapping a node
 * while the service is stopped, or tapping the current node, only stores that node and closes the
 * screen. Otherwise a coroutine, guarded by switching, disconnects, stores the new node, connects
 * through NodeConnection and closes on success. decryptConnectData and upsertSingleNode run the
 * decrypt and save work on background dispatchers.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityNodeListBinding
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.service.VpnConnectService
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.mtf520wf.i00tlwlrlh.UiSystemBars

/**
 * Lists the nodes in a VIP and an SVIP tab. Choosing one makes it the home tab's node; while
 * connected, the connection moves to it before the list closes.
 */
class NodeListActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityNodeListBinding
    internal val logTag = "NodeListActivity"

    /**
     * Holds the decrypted config JSON between decryption and saving.
     */
    data class ConnectNodeData(val config: String)

    private val adapter = NodeAdapter { onNodeClick(it) }
    private var vipNodes: List<NodeItem> = emptyList()
    private var svipNodes: List<NodeItem> = emptyList()
    /**
     * Stays -1 until the first render, which then picks the tab. Later renders keep whichever tab
     * is open.
     */
    private var vipTab = -1
    /**
     * The layout's own top padding; each inset pass adds the status bar height to it.
     */
    private var basePaddingTop = 0
    /**
     * True while a switch is running; taps are ignored until the finally block clears it.
     */
    private var switching = false
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        binding = ActivityNodeListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        bindViews()
        applyWindowInsets()
        // Posted to the root's message queue, so it runs after onCreate returns, with the three
        // spacing dimensions read here.
        binding.nodeListRoot.post(
            ApplyResponsiveSpacingRunnable(
                this,
                resources.getDimensionPixelSize(R.dimen.home_node_title_top),
                resources.getDimensionPixelSize(R.dimen.home_node_tab_top),
                resources.getDimensionPixelSize(R.dimen.home_node_list_top),
            )
        )
        // A cache that does not parse as an array is ignored silently. fetchNodeList runs either
        // way and replaces the list.
        ApiStorage.nodeListCache?.let { cache ->
            runCatching { JsonParser.parseString(cache).asJsonArray }.getOrNull()?.let { renderNodes(it) }
        }
        fetchNodeList()
    }

    private fun bindViews() {
        basePaddingTop = binding.nodeListRoot.paddingTop
        binding.rvNodes.layoutManager = LinearLayoutManager(this)
        binding.rvNodes.adapter = adapter
        binding.btnBack.setOnClickListener { finish() }
        binding.tabVip.setOnClickListener { showTab(0) }
        binding.tabSvip.setOnClickListener { showTab(1) }
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.nodeListRoot) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, basePaddingTop + top, v.paddingRight, v.paddingBottom)
            insets
        }
        binding.nodeListRoot.requestApplyInsets()
    }

    /**
     * Requires MarginLayoutParams, otherwise the cast throws. Setting layoutParams again makes the
     * view apply the new margin.
     */
    internal fun setTopMargin(view: View, px: Int) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = px
        view.layoutParams = params
    }

    /**
     * Runs on the Default dispatcher. NodeConnection.decrypt throws when the text is not a JSON
     * object, and fetchConfig catches that throw.
     */
    internal suspend fun decryptConnectData(encrypted: String): ConnectNodeData =
        withContext(Dispatchers.Default) { ConnectNodeData(NodeConnection.decrypt(encrypted)) }

    /**
     * Saved on the IO dispatcher. The returned string is the id that connect passes to
     * VpnConnectService.start.
     */
    internal suspend fun upsertSingleNode(name: String, raw: ConnectNodeData): String =
        withContext(Dispatchers.IO) { VpnConnectService.saveConfig(name, raw.config) }

    private fun fetchNodeList() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.nodeList() }
            // A non-200 code and non-array data both end in the toast. A list already rendered
            // from the cache stays on screen.
            val array = response.data?.takeIf { response.code == 200 && it.isJsonArray }?.asJsonArray
            if (array == null) {
                showToast(response.msg ?: "获取节点失败")
                return@launch
            }
            // Stored as a JSON string so the next onCreate can render it before the request
            // finishes.
            ApiStorage.nodeListCache = array.toString()
            renderNodes(array)
        }
    }

    private fun renderNodes(array: JsonArray) {
        val nodes = array.filter { it.isJsonObject }
        // Level 2 goes to SVIP; everything else, including a missing level, goes to VIP. For
        // example, levels 1, 2 and missing give VIP [1, missing] and SVIP [2].
        vipNodes = nodes.filter { NodeConnection.readInt(it, "level") != 2 }.map { NodeConnection.nodeItem(it) }
        svipNodes = nodes.filter { NodeConnection.readInt(it, "level") == 2 }.map { NodeConnection.nodeItem(it) }
        // The first render opens the tab holding the current node.
        showTab(if (vipTab >= 0) vipTab else if (svipNodes.any { it.id == ApiStorage.nodeId }) 1 else 0)
    }

    private fun showTab(tab: Int) {
        vipTab = tab
        val green = Color.parseColor("#009D72")
        val gray = Color.parseColor("#969DAB")
        binding.tabVip.setTextColor(if (tab == 0) green else gray)
        binding.tabSvip.setTextColor(if (tab == 1) green else gray)
        binding.tabVip.typeface = if (tab == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        binding.tabSvip.typeface = if (tab == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val nodes = currentNodes()
        adapter.submit(nodes, tab)
        // indexOfFirst gives -1 when the current node is not on this tab, and that value is passed
        // to setCurrent unchanged.
        adapter.setCurrent(nodes.indexOfFirst { it.id == ApiStorage.nodeId })
    }

    private fun currentNodes(): List<NodeItem> = if (vipTab == 1) svipNodes else vipNodes

    private fun onNodeClick(position: Int) {
        // Taps at positions beyond the current tab's list are ignored.
        val item = currentNodes().getOrNull(position) ?: return
        if (switching) return
        adapter.setCurrent(position)
        // With no running service, or a tap on the current node, only the stored node changes and
        // nothing reconnects.
        if (!VpnConnectService.isRunning || item.id == ApiStorage.nodeId) {
            NodeConnection.select(item)
            finish()
            return
        }
        switching = true
        lifecycleScope.launch {
            try {
                // Uses the old ApiStorage.nodeId, so it must run before select overwrites it.
                NodeConnection.disconnect(this@NodeListActivity, ApiStorage.nodeId, ::StopBroadcastReceiver)
                // Stored before connecting, so the new node stays selected even if the connection
                // fails.
                NodeConnection.select(item)
                val error = NodeConnection.connect(this@NodeListActivity, item.id) { encrypted ->
                    upsertConnectedNode(this@NodeListActivity, item, decryptConnectData(encrypted))
                }
                if (error == null) {
                    finish()
                    return@launch
                }
                // On failure the screen stays open, and the node name and reason are logged before
                // the toast.
                reportUserEventLog(this@NodeListActivity, "连接失败", "${item.name}：$error")
                showToast(error)
            } finally {
                // Cleared on every exit so the list accepts taps again.
                switching = false
            }
        }
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
    }
}
