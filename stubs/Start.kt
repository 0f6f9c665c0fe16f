// The start: Robolectric stands in for the phone. This launches PlayerActivity against the backend
// stand-in, lets the clock run through the config, the channel list and the first playback, and
// prints what the screen shows. The README's start command runs it; it is not a test.
package stubs

import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.example.kheladekho.PlayerActivity
import com.example.kheladekho.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val backend = Host.backend()
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.player_view)
        Host.runUntil { player.player?.isPlaying == true }
        Host.run(3_000)

        fun banner(id: Int) = activity.findViewById<TextView>(id).let {
            if (it.visibility == View.VISIBLE) "visible: \"${it.text}\"" else "hidden"
        }
        val list = activity.findViewById<RecyclerView>(R.id.channel_list)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.channel_name).text }
        val state = listOf("IDLE", "BUFFERING", "READY", "ENDED")[player.player!!.playbackState - 1]
        val channel = backend.served.last { "/api/play/" in it }.substringAfter("/api/play/").substringBefore(' ')
        println("""
            |=== PlayerActivity
            |notification banner: ${banner(R.id.notification_banner)}
            |update banner: ${banner(R.id.update_banner)}
            |channels: ${names.joinToString()}
            |channel playing: $channel
            |player: $state, isPlaying=${player.player?.isPlaying}, media URI ${player.player?.currentMediaItem?.localConfiguration?.uri}
            |=== the backend stand-in served
            |${backend.served.joinToString("\n|")}
            |heartbeats: ${backend.heartbeats}
            """.trimMargin())
        backend.stop()
    }
}
