/*
 * Runs the shared sequence to connect to and disconnect from a node. Connecting goes through a
 * runCheck permission check, fetching the encrypted config with connectNode, passing it to the
 * caller's save callback, and starting VpnConnectService. It then waits for a state broadcast.
 * await registers a receiver for ACTION_STATE on the application context, runs the action, and
 * polls a flag the receiver sets, stopping after WAIT_MS. The object also builds NodeItem values
 * from node JSON and copies the chosen node into ApiStorage, which NodeListActivity reads back to
 * mark the current node.
 */
package shop.mtf520wf.i00tlwlrlh.hj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.ConnectCipher
import com.belvetec.ang.service.VpnConnectService
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The connection steps the home tab and the node list share. Each screen keeps the config through
 * its own decrypt and upsert members, passed in as save.
 */
internal object NodeConnection {

    /**
     * The longest await waits for a state broadcast, 15 seconds. On timeout await returns normally
     * with the flag still unset.
     */
    private const val WAIT_MS = 15_000L

    /** The config's plain JSON; throws when it does not decrypt to a JSON object. */
    fun decrypt(encrypted: String): String =
        ConnectCipher.decrypt(encrypted).also { JsonParser.parseString(it).asJsonObject }

    /** The node's address and port from its config, null when there is none. */
    fun endpoint(config: String?): Pair<String, Int>? = runCatching {
        // A null config, non-object JSON or a missing address or port throws here, and the error
        // is caught, so the result is null.
        val obj = JsonParser.parseString(config).asJsonObject
        obj.get("address").asString to obj.get("port").asInt
    }.getOrNull()

    /** connect_node's config handed to save, which keeps it and returns its id. */
    suspend fun fetchConfig(nodeId: Int, save: suspend (String) -> String): Result<String> {
        // Sent on the IO dispatcher.
        val response = withContext(Dispatchers.IO) { ApiService.connectNode(mapOf("node_id" to nodeId)) }
        if (response.code != 200) return Result.failure(Exception(response.msg ?: "获取节点配置失败"))
        return try {
            // A missing config key throws at the !! operator, and any exception from save, such as
            // a failed decrypt, is caught below. Both become the same 节点配置无效 failure, and the
            // original message is lost.
            Result.success(save(readString(response.data, "config")!!))
        } catch (e: Exception) {
            Result.failure(Exception("节点配置无效"))
        }
    }

    /**
     * Checks the node may be used, keeps its config and starts the service with it. Returns null
     * once the service reports 11, else why it did not connect.
     */
    suspend fun connect(context: Context, nodeId: Int, save: suspend (String) -> String): String? {
        // Stops at the first failing step and returns its message, in this order: the check's
        // code, can_run not exactly 1 (a missing field counts as not 1), then the config fetch.
        val check = withContext(Dispatchers.IO) { ApiService.runCheck(mapOf("node_id" to nodeId)) }
        if (check.code != 200) return check.msg ?: "连接失败"
        if (readInt(check.data, "can_run") != 1) return "当前会员无法使用该节点，请先开通会员"
        val configId = fetchConfig(nodeId, save).getOrElse { return it.message }
        // result.element stays null until it is set through RunningStateReceiver, and the wait
        // ends on any non-null value. Only true counts as connected, so false and a 15-second
        // timeout both give 节点连接失败.
        val result = Ref.ObjectRef<Boolean?>()
        await(context, RunningStateReceiver(result), { VpnConnectService.start(context, configId) }) { result.element != null }
        return if (result.element == true) null else "节点连接失败"
    }

    /** Stops the service, waiting for its 41 through the caller's receiver, and tells the backend. */
    suspend fun disconnect(context: Context, nodeId: Int, receiver: (Ref.BooleanRef) -> BroadcastReceiver) {
        // When the service is not running, the wait is skipped and only the backend is told.
        if (VpnConnectService.isRunning) {
            val done = Ref.BooleanRef()
            await(context, receiver(done), { VpnConnectService.stop(context) }) { done.element }
        }
        // Sent even when the service was not running or the wait timed out.
        withContext(Dispatchers.IO) { ApiService.disconnect(mapOf("node_id" to nodeId)) }
    }

    private suspend fun await(context: Context, receiver: BroadcastReceiver, action: () -> Unit, done: () -> Boolean) {
        // Registration and unregistration both use this one application context, as
        // unregisterReceiver requires.
        val app = context.applicationContext
        val filter = IntentFilter(VpnConnectService.ACTION_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (API 33), a receiver for non-system broadcasts must declare whether
            // it is exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        try {
            // The receiver is already registered when the action runs, so a broadcast sent
            // immediately is not missed.
            action()
            // The receiver runs on the main thread; the wait polls on IO in real time.
            withContext(Dispatchers.IO) { withTimeoutOrNull(WAIT_MS) { while (!done()) delay(50) } }
        } finally {
            // Always unregistered, including after a timeout or a cancellation.
            app.unregisterReceiver(receiver)
        }
    }

    /** A node object of node_list or default_node. */
    fun nodeItem(obj: JsonElement) = NodeItem(
        id = readInt(obj, "id") ?: 0,
        name = readString(obj, "name").orEmpty(),
        delayMs = readInt(obj, "delay") ?: 0,
        free = readInt(obj, "free") == 1,
        flagUrl = readString(obj, "flag"),
    )

    /** Makes the node the one the home tab shows and connects through. */
    fun select(item: NodeItem) {
        // Only writes storage and does not connect or disconnect. In NodeListActivity it must
        // follow disconnect, which still needs the old nodeId.
        ApiStorage.nodeId = item.id
        ApiStorage.nodeName = item.name
        ApiStorage.nodeFlagUrl = item.flagUrl
        ApiStorage.nodeFree = if (item.free) 1 else 0
        ApiStorage.nodeDelay = item.delayMs
    }

    /**
     * Returns null for null or non-object data, a missing key or a non-numeric value. For example,
     * a level of "x" gives null, so nodeItem turns it into 0 and renderNodes puts the node on the
     * VIP tab.
     */
    fun readInt(data: JsonElement?, key: String): Int? =
        runCatching { data?.asJsonObject?.get(key)?.asInt }.getOrNull()

    /**
     * Returns null for null or non-object data, a missing key or a value that cannot be read as a
     * string.
     */
    private fun readString(data: JsonElement?, key: String): String? =
        runCatching { data?.asJsonObject?.get(key)?.asString }.getOrNull()
}
