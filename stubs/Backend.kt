// Stand-in for KhelaDekho's backend, which can't be had here: serves the remote config, the channel
// list, play answers, heartbeats and a live HLS stream on this machine's loopback. Its settings are
// stubs/backend.properties, its channels stubs/channels.json; the stream loops stubs/segment.ts,
// one second of AAC audio in MPEG-TS. It prints each request it serves.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Backend(port: Int, private val settings: Properties = loadSettings()) {
    private val base = "http://localhost:$port"
    private val channels: List<Map<String, Any?>> = Gson().fromJson(
        File("stubs/channels.json").readText().replace("{base}", base),
        object : TypeToken<List<Map<String, Any?>>>() {}.type
    )
    private val segment = File("stubs/segment.ts").readBytes()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val liveSequence = ConcurrentHashMap<String, Int>()

    /** Heartbeats received, per channel id. */
    val heartbeats = ConcurrentHashMap<String, Int>()

    /** Each request served: method, path, key and bearer token. */
    val served = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val hasKey = exchange.requestHeaders.getFirst("X-App-Key") != null
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val bearer = when (token) { null -> "none"; in tokens -> "issued"; else -> "unknown" }
        val line = "${exchange.requestMethod} $path key=${if (hasKey) "yes" else "no"} bearer=$bearer"
        served += line
        println("[backend] $line")

        val parts = path.trim('/').split('/')
        when {
            !hasKey -> send(exchange, 403, "X-App-Key required")
            path == "/config" -> sendJson(exchange, mapOf(
                "apiBaseUrl" to "$base/api/",
                "notification" to settings.getProperty("notification"),
                "latestVersion" to settings.getProperty("latestVersion"),
                "downloadUrl" to settings.getProperty("downloadUrl")?.replace("{base}", base)
            ))
            path == "/api/channels" -> sendJson(exchange, mapOf("streams" to channels))
            parts.size == 3 && parts[0] == "api" && parts[1] == "play" -> play(exchange, parts[2])
            parts.size == 3 && parts[0] == "api" && parts[1] == "heartbeat" && exchange.requestMethod == "POST" -> {
                heartbeats.merge(parts[2], 1, Int::plus)
                sendJson(exchange, mapOf("ok" to true))
            }
            parts.size == 3 && parts[0] == "hls" && channels.any { it["id"] == parts[1] } ->
                if (bearer != "issued") send(exchange, 401, "Bearer token required")
                else if (parts[2] == "live.m3u8") send(exchange, 200, playlist(parts[1]), "application/vnd.apple.mpegurl")
                else send(exchange, 200, segment, "video/mp2t")
            else -> send(exchange, 404, "Not found")
        }
    }

    private fun play(exchange: HttpExchange, id: String) {
        if (channels.none { it["id"] == id }) return send(exchange, 404, "Unknown channel")
        val token = UUID.randomUUID().toString()
        tokens += token
        sendJson(exchange, mapOf(
            "playlistUrl" to "$base/hls/$id/live.m3u8",
            "hlsToken" to token,
            "heartbeatUrl" to "$base/api/heartbeat/$id"
        ))
    }

    /** A live event stream that gains one one-second segment at each reload and drops none. */
    private fun playlist(id: String): String {
        val last = liveSequence.merge(id, 1, Int::plus)!! + 2
        val segments = (0..last).joinToString("") { "#EXT-X-DISCONTINUITY\n#EXTINF:1.0,\nseg$it.ts\n" }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:EVENT\n$segments"
    }

    private fun sendJson(exchange: HttpExchange, body: Any) = send(exchange, 200, Gson().toJson(body), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") =
        send(exchange, status, body.toByteArray(), type)

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        fun loadSettings() = Properties().apply { File("stubs/backend.properties").reader().use { load(it) } }
    }
}
