/*
 * Runs the proxy core as a started VpnService. saveConfig stores a node's config in MMKV and
 * returns an id. start passes that id in the intent, and onStartCommand looks the config up and
 * starts ProxyCore on an IO thread. stop leads to onDestroy, which stops a running core.
 * isRunning, and ApiStorage's starting flag, are the state shared with the rest of the app.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.belvetec.ang.core.ProxyCore
import com.belvetec.ang.network.ApiStorage
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts the core with the config whose id it is started with and reports through ACTION_STATE
 * broadcasts whose int extra "key" is 11 started, 12 failed or 41 stopped.
 */
class VpnConnectService : VpnService() {

    /**
     * The scope runs on the main thread, so isRunning is written and broadcasts are sent from
     * there. SupervisorJob keeps one failed launch from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra, or an id with no stored config, gives null. That start then reports 12
        // without calling ProxyCore.
        val config = intent?.getStringExtra(EXTRA_CONFIG_ID)?.let { config(it) }
        // Set before the launch and cleared when it ends, or in onDestroy if the service is
        // destroyed first.
        ApiStorage.markVpnStarting()
        scope.launch {
            // Because of the short-circuit, ProxyCore.start runs only when a config was found.
            val started = config != null && withContext(Dispatchers.IO) { ProxyCore.start(config) }
            ApiStorage.clearVpnStarting()
            isRunning = started
            sendState(if (started) 11 else 12)
            if (!started) stopSelf()
        }
        // The system does not restart the service after killing it, because the config id arrives
        // only in a start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling during a start drops its result when the IO call returns, so neither 11 nor
        // 12 is sent. That is why the starting flag is also cleared on the next line.
        scope.cancel()
        ApiStorage.clearVpnStarting()
        // Only a running core reports 41; a start that failed has already reported 12.
        if (isRunning) {
            ProxyCore.stop()
            isRunning = false
            sendState(41)
        }
        super.onDestroy()
    }

    private fun sendState(key: Int) {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("key", key))
    }

    companion object {
        /** The one action of the state broadcasts; receivers register for it. */
        const val ACTION_STATE = "com.belvetec.ang.action.VPN_STATE"
        private const val EXTRA_CONFIG_ID = "config_id"
        private const val KEY_CONFIG = "node_config_"
        private const val KEY_CONFIG_ID = "node_config_id_"
        /**
         * Read on every access. If it is null, saveConfig still returns a fresh id but stores
         * nothing, and config returns null.
         */
        private val storage: MMKV? get() = MMKV.defaultMMKV()

        /**
         * Written on the main thread and readable from any thread.
         */
        @Volatile
        var isRunning = false
            private set

        /** Keeps the config under the node's name, one entry per name, and returns its id. */
        fun saveConfig(name: String, config: String): String {
            // The id is created once per node name. Saving "HK" twice reuses the first id and
            // overwrites only the config stored under it.
            val id = storage?.decodeString(KEY_CONFIG_ID + name)
                ?: UUID.randomUUID().toString().also { storage?.encode(KEY_CONFIG_ID + name, it) }
            storage?.encode(KEY_CONFIG + id, config)
            return id
        }

        fun config(id: String): String? = storage?.decodeString(KEY_CONFIG + id)

        fun start(context: Context, configId: String) {
            context.startService(Intent(context, VpnConnectService::class.java).putExtra(EXTRA_CONFIG_ID, configId))
        }

        fun stop(context: Context) {
            // Leads to onDestroy, which sends 41 only if the core is running.
            context.stopService(Intent(context, VpnConnectService::class.java))
        }
    }
}
