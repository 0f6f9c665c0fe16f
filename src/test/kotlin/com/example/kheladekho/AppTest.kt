package com.example.kheladekho

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.Backend
import stubs.Host
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Launches PlayerActivity as the phone does, against the backend stand-in or a server of the test's own. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var backend: Backend? = null
    private var server: HttpServer? = null
    lateinit var controller: ActivityController<PlayerActivity>

    val activity: PlayerActivity get() = controller.get()
    val player: ExoPlayer get() = view<PlayerView>(R.id.player_view).player as ExoPlayer
    val channelList: RecyclerView get() = view(R.id.channel_list)
    val adapter: ChannelAdapter get() = channelList.adapter as ChannelAdapter

    /** The lines OkHttp's logging writes while the test runs. */
    val okHttpLog = CopyOnWriteArrayList<String>()
    private val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name)
    private val logHandler = object : Handler() {
        override fun publish(record: LogRecord) { okHttpLog += record.message }
        override fun flush() {}
        override fun close() {}
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun launch() {
        okHttpLogger.addHandler(logHandler)
        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
    }

    /** Launches against the stand-in and runs until the first channel plays. */
    fun launchPlaying() {
        if (backend == null) backend = Host.backend()
        launch()
        check(Host.runUntil { player.isPlaying }) { "the first channel never played" }
    }

    /** A server of the test's own on [port] answering each request with the status and body of [answer]. */
    fun serve(port: Int = Host.port, answer: (HttpExchange) -> Pair<Int, String>) {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = answer(exchange)
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    /** The time on the clock until [done], or null where it doesn't come within [ms]. */
    fun timeUntil(ms: Long = 20_000, done: () -> Boolean): Long? {
        val start = SystemClock.uptimeMillis()
        return if (Host.runUntil(ms, done)) SystemClock.uptimeMillis() - start else null
    }

    fun served(part: String) = backend!!.served.count { part in it }

    fun channelNames() = (0 until channelList.childCount).map { channelList.getChildAt(it).findViewById<TextView>(R.id.channel_name).text }

    fun channelView(name: String): View = channelList.getChildAt(channelNames().indexOf(name))

    fun isShown(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** Hands [event] to the player's listeners, PlayerActivity's among them, as the player itself does. */
    @Suppress("UNCHECKED_CAST")
    fun playerEvent(event: (Player.Listener) -> Unit) {
        val field = player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }
        (field.get(player) as ListenerSet<Player.Listener>).sendEvent(-1, event)
    }

    /** Is the splash screen still holding the first frame? */
    fun splashShown() = view<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw()

    @After
    fun finish() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        okHttpLogger.removeHandler(logHandler)
        backend?.stop()
        server?.stop(0)
        backend = null
        server = null
    }
}
