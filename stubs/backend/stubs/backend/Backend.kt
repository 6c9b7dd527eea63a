// Stand-in for the app's backend (the real one cannot be had), for runs and tests: an HTTP server
// on 127.0.0.1 answering every ApiService path as {code, msg, data}, plus /configs, generated PNGs
// under /static/, pay pages under /pay/, and a TCP listener the nodes' configs point at.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class Backend(port: Int = 0) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = HttpServer.create(InetSocketAddress(loopback, port), 0)
    /**
     * The accept loop in start closes each connection at once, so connects succeed but no data is
     * carried.
     */
    private val nodeListener = ServerSocket(0, 50, loopback)
    /**
     * One daemon thread: exchanges are served one at a time, and the thread does not keep the JVM
     * alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "backend-stand-in").apply { isDaemon = true } }
    /**
     * Account routes go in before shop routes; a name registered twice keeps the later handler.
     */
    private val routes = Routes().apply { accountRoutes(); shopRoutes() }.map
    private val images = mutableMapOf<String, ByteArray>()

    val url = "http://127.0.0.1:${server.address.port}"
    /**
     * The third value is a loopback port found free and then closed straight away, so nothing
     * listens on it.
     */
    val state = State(url, nodeListener.localPort, ServerSocket(0, 1, loopback).use { it.localPort })

    fun start(): Backend {
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                // Wrapped because sending headers a second time throws once a reply has begun; in
                // that case the client just sees the exchange close.
                runCatching { send(ex, 500, "text/plain", ByteArray(0)) }
            } finally {
                ex.close()
            }
        }
        server.start()
        thread(isDaemon = true, name = "backend-node-listener") {
            while (!nodeListener.isClosed) runCatching { nodeListener.accept().close() }
        }
        return this
    }

    fun stop() {
        runCatching { server.stop(0) }
        nodeListener.close()
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/configs" -> sendJson(ex, JsonObject().apply { add("base_url", JsonArray().apply { add(url) }) })
            path.startsWith("/static/") && path.endsWith(".png") -> send(ex, 200, "image/png", image(path))
            path.startsWith("/pay/") -> payPage(ex, path.removePrefix("/pay/"))
            path.startsWith(API) -> sendJson(ex, api(ex, path.removePrefix(API)))
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /**
     * Unknown names and wrong methods still go out as HTTP 200, with 404 or 405 only in the JSON
     * code.
     */
    private fun api(ex: HttpExchange, name: String): JsonObject {
        val route = routes[name] ?: return Reply(404, "接口不存在").toJson()
        if (route.method != ex.requestMethod) return Reply(405, "请求方式错误").toJson()
        val params = JsonObject()
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            // Padding with "" lets a bare key such as flag decode as flag="", and limit 2 keeps
            // any later '=' in the value, so a=1=2 gives a → 1=2.
            val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            params.addProperty(k, v)
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) {
            val parsed = runCatching { JsonParser.parseString(body) }.getOrNull()
            if (parsed == null || !parsed.isJsonObject) return Reply(400, "请求数据格式错误").toJson()
            // Body members are added after the query and replace query params of the same name.
            parsed.asJsonObject.entrySet().forEach { (k, v) -> params.add(k, v) }
        }
        // "Bearer abc" gives abc; a header without that prefix is used whole, and a blank one
        // counts as no token.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        return synchronized(state) {
            val session = state.sessions[token]
            if (!route.open && session == null) Reply(401, "请先登录")
            else runCatching { route.handler(Call(state, params, token, session)) }
                .getOrElse { Reply(500, "服务器错误：${it.message}") }
        }.toJson()
    }

    private fun payPage(ex: HttpExchange, orderId: String) {
        val order = synchronized(state) { state.orders.firstOrNull { it.orderId == orderId } }
        // Status 1 reads as unpaid, 2 as paid and anything else as closed; an unknown id is the
        // only 404.
        val text = when (order?.status) {
            null -> "订单不存在"
            1 -> "订单 $orderId 未支付（金额 ¥${money(order.amount)}）"
            2 -> "订单 $orderId 已支付"
            else -> "订单 $orderId 已关闭"
        }
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body><p>$text</p></body></html>"
        send(ex, if (order == null) 404 else 200, "text/html; charset=utf-8", html.toByteArray())
    }

    /** A small solid PNG whose colour and size follow the path (flag, banner or site icon). */
    private fun image(path: String): ByteArray = synchronized(images) {
        images.getOrPut(path) {
            val (w, h) = when {
                "/flag/" in path -> 48 to 32
                "/banner/" in path -> 690 to 260
                else -> 96 to 96
            }
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color.getHSBColor((path.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)
            g.fillRect(0, 0, w, h)
            g.color = Color.WHITE
            g.fillRect(0, h * 2 / 5, w, h / 5)
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    private fun sendJson(ex: HttpExchange, json: JsonObject) =
        send(ex, 200, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private companion object {
        const val API = "/api/v1/user/"

        /**
         * Runs with Backend's static initialisation, before any image is drawn, so AWT needs no
         * display.
         */
        init {
            System.setProperty("java.awt.headless", "true")
        }
    }
}

/** Starts the stand-in on args[0] (default 18080) and blocks. */
fun main(args: Array<String>) {
    // A missing or non-numeric argument falls back to 18080.
    val backend = Backend(args.getOrNull(0)?.toIntOrNull() ?: 18080).start()
    println("Backend stand-in listening on ${backend.url}")
    // Joining its own thread blocks main forever; the server threads are daemons, so main is what
    // keeps the process up.
    Thread.currentThread().join()
}

// ── routing ──

internal class Route(val method: String, val open: Boolean, val handler: Call.() -> Reply)

internal class Routes {
    val map = HashMap<String, Route>()
    /** open = answered without a token. */
    fun get(name: String, open: Boolean = false, handler: Call.() -> Reply) { map[name] = Route("GET", open, handler) }
    fun post(name: String, open: Boolean = false, handler: Call.() -> Reply) { map[name] = Route("POST", open, handler) }
}

/** One request: its params (query and JSON body merged), token and session. */
internal class Call(val state: State, private val params: JsonObject, val token: String?, val session: Session?) {
    /**
     * Throws when session is null, which happens only on open routes; api turns that into code
     * 500.
     */
    val user: User get() = state.users.getValue(session!!.userId)
    val url get() = state.url

    private fun el(key: String) = params.get(key)?.takeUnless { it.isJsonNull }
    fun str(key: String): String = el(key)?.let { runCatching { it.asString }.getOrNull() }?.trim().orEmpty()
    /**
     * Falls back to parsing the string as a double and truncating it: "12.7" gives 12, and an
     * unreadable value gives null.
     */
    fun int(key: String): Int? = el(key)?.let { runCatching { it.asInt }.getOrNull() ?: str(key).toDoubleOrNull()?.toInt() }
    fun num(key: String): Double? = el(key)?.let { runCatching { it.asDouble }.getOrNull() }
    fun body(): JsonObject = params.deepCopy()

    /** One page of items as {list, total, pageNo}; pageNo (or page) from 1, limit or the caller's page size. */
    fun <T> page(items: List<T>, size: Int, render: (T) -> Any?): Reply {
        val limit = int("limit")?.takeIf { it > 0 } ?: size
        val page = (int("pageNo") ?: int("page") ?: 1).coerceAtLeast(1)
        val slice = items.drop((page - 1) * limit).take(limit)
        return ok(mapOf("list" to slice.map(render), "total" to items.size, "pageNo" to page))
    }
}

internal class Reply(val code: Int, val msg: String, val data: JsonElement? = null) {
    fun toJson() = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", data ?: JsonNull.INSTANCE)
    }
}

/**
 * data goes through json, so maps and lists become Gson objects and arrays, and null data stays
 * JSON null.
 */
internal fun ok(data: Any? = null, msg: String = "操作成功") = Reply(200, msg, data?.let(::json))
internal fun fail(code: Int, msg: String) = Reply(code, msg)

/** Kotlin values (maps, lists, strings, numbers, booleans) as Gson elements. */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), json(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun round2(v: Double) = Math.round(v * 100) / 100.0
internal fun money(v: Double) = String.format(java.util.Locale.US, "%.2f", v)
