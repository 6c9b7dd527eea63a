/*
 * Every backend call goes through request. It first waits for the start lock, then makes sure a
 * base URL exists, calling initBaseUrl when the stored one is blank. It then builds a GET query or
 * a JSON body and parses the reply into ApiResponse. initBaseUrl fetches the list at configUrl and
 * keeps the first URL that answers in ApiStorage. That base URL, and the token, are state that all
 * callers share. configUrl must be set before the first request that needs a base URL.
 */
package com.belvetec.ang.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The one HTTP client: requests go to the stored base URL, GET params as a query and POST params
 * as a JSON body, with the stored token. A network or parse failure comes back as a non-200
 * ApiResponse, so each caller's failure branch runs.
 */
object ApiClient {

    /** Where initBaseUrl reads the base URLs; the Application sets it from R.string.config_url. */
    var configUrl: String = ""

    /** Held by the app's start while it registers a tourist; other requests wait for its token. */
    val startLock = Mutex()
    /**
     * These two paths are requested while the start lock is held. Waiting on the lock here would
     * make start wait on itself.
     */
    private val startPaths = setOf("/api/v1/user/tourist_register", "/api/v1/user/base_config")

    private val gson: Gson = GsonBuilder().serializeNulls().create()

    suspend fun request(path: String, method: String, params: Map<String, Any?> = emptyMap()): ApiResponse {
        // Taking the lock and releasing it at once only waits until start releases it. Once start
        // is done, the check is false and requests pass straight through.
        if (path !in startPaths && startLock.isLocked) startLock.lock().also { startLock.unlock() }
        return withContext(Dispatchers.IO) {
            try {
                // An absolute URL skips the base URL. A blank stored base URL triggers initBaseUrl
                // first, and if that finds none, the base is empty.
                val base = if (path.startsWith("http")) "" else ApiStorage.baseUrl.takeUnless { it.isNullOrBlank() }
                    ?: run { initBaseUrl(); ApiStorage.baseUrl.orEmpty() }
                // Keys and values are URL-encoded, and null values become empty. For example,
                // {page=1, limit=10} becomes "?page=1&limit=10".
                val query = if (method == "GET" && params.isNotEmpty()) "?" + params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value?.toString().orEmpty(), "UTF-8")
                } else ""
                // trimEnd stops a base URL that ends in "/" from doubling the slash in front of
                // the path.
                val conn = open(base.trimEnd('/') + path + query, method)
                ApiStorage.token?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (method != "GET") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(gson.toJson(params).toByteArray(Charsets.UTF_8)) }
                }
                // Bodies of 4xx and 5xx replies are read too, so the server's code and msg reach
                // the caller. A missing error stream gives a null body, and Gson returns null for
                // it.
                val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                gson.fromJson(body, ApiResponse::class.java)
                    ?: ApiResponse(code = conn.responseCode, msg = "服务器无响应")
            } catch (e: Exception) {
                // Any failure here, including malformed JSON, becomes code -1, so callers only
                // ever test the code.
                ApiResponse(code = -1, msg = "网络异常，请稍后重试")
            }
        }
    }

    /**
     * Keeps the first base URL from the config list that answers. Without forceRefresh a stored
     * base URL is kept as it is.
     */
    suspend fun initBaseUrl(forceRefresh: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Passing forceRefresh skips this check and re-probes the list even when a base URL is
        // stored.
        if (!forceRefresh && !ApiStorage.baseUrl.isNullOrBlank()) return@withContext true
        val urls = runCatching {
            val text = open(configUrl, "GET").inputStream.bufferedReader().use { it.readText() }
            gson.fromJson(text, ConfigsResponse::class.java)?.base_url
        }.getOrNull().orEmpty()
        // Any HTTP status counts as answering, even 404 or 500, because it shows a connection was
        // made. A URL that times out or cannot be reached is skipped.
        val answering = urls.firstOrNull { url ->
            runCatching { open(url.trimEnd('/') + "/api/v1/user/base_config", "GET").responseCode > 0 }.getOrDefault(false)
        } ?: return@withContext false
        // Stored without a trailing slash. If no URL answered, the stored value is left as it was.
        ApiStorage.setBaseUrl(answering.trimEnd('/'))
        true
    }

    /**
     * Connect timeout is 8 s and read timeout 15 s. A request can therefore block its IO thread
     * for up to about 23 s.
     */
    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 15_000
        }
}
