package com.example.kheladekho

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Rational
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import stubs.Host
import java.io.IOException
import java.util.concurrent.CountDownLatch

/** One test for each job in ../shared/jobs.md, as a user runs it. */
@Config(shadows = [JobsTest.PipShadow::class])
class JobsTest : AppTest() {
    private val base = "http://localhost:${Host.port}"

    @Test
    fun startKeepsTheSplashUntilDataThenShowsTheScreen() {
        // The latch holds the config answer on the server's thread for as long as the test wants.
        // The body carries no apiBaseUrl, so no channel call follows.
        val configAnswered = CountDownLatch(1)
        serve { configAnswered.await(); 200 to """{"notification": "Live now", "latestVersion": "2.0"}""" }
        launch()
        // A full second with no config answer must leave the splash still cancelling the first
        // draw.
        Host.run(1_000)
        assertTrue(splashShown())
        configAnswered.countDown()
        assertTrue(Host.runUntil { !splashShown() })
        // A little more clock lets layout settle before heights and edges are read.
        Host.run(100)
        // The launcher entry must open PlayerActivity itself.
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(PlayerActivity::class.java.name, launcher.component!!.className)
        val screen = listOf(R.id.notification_banner, R.id.player_view, R.id.channel_list, R.id.update_banner).map { view<View>(it) }
        // For each neighbouring pair in this order, the upper view has a nonzero height and ends
        // at or above the next one's top.
        screen.zipWithNext().forEach { (above, below) -> assertTrue(above.height > 0 && above.bottom <= below.top) }
    }

    @Test
    fun configIsAskedWithKeyAgentAndCookiesAndShowsTheNotification() {
        val requests = mutableListOf<Headers>()
        // Every request gets the same answer: a session cookie and a body naming this server's
        // /api/ as the API base. That body also parses as an empty channel list, so the second
        // request is the channel call to this same server.
        serve { exchange ->
            requests += exchange.requestHeaders
            exchange.responseHeaders.add("Set-Cookie", "session=s1; Path=/")
            200 to """{"apiBaseUrl": "$base/api/", "notification": "  Final tonight  ", "streams": []}"""
        }
        launch()
        // Two requests are the config and then the channels call.
        assertTrue(Host.runUntil { requests.size == 2 && !splashShown() })
        assertEquals(activity.getString(R.string.app_key), requests[0].getFirst("X-App-Key"))
        assertTrue(requests[0].getFirst("User-Agent").startsWith("KhelaDekho/1.0 (Android "))
        // The cookie set by the config answer must come back on the channel request, so the client
        // keeps cookies between calls.
        assertEquals("session=s1", requests[1].getFirst("Cookie"))
        // OkHttp logging must have written lines, yet never the cookie value.
        assertTrue(okHttpLog.isNotEmpty() && okHttpLog.none { "session=s1" in it })
        assertTrue(isShown(R.id.notification_banner))
        // The banner shows the notification trimmed of its surrounding spaces.
        assertEquals("Final tonight", view<TextView>(R.id.notification_banner).text)
    }

    @Test
    fun aNewerVersionShowsTheUpdateBannerThatOpensTheDownload() {
        backend = Host.backend()
        launch()
        assertTrue(Host.runUntil { isShown(R.id.update_banner) })
        view<View>(R.id.update_banner).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("$base/download/kheladekho-1.1.apk", intent.dataString)
    }

    @Test
    fun theChannelListFillsAndTheFirstChannelPlays() {
        launchPlaying()
        assertEquals(listOf("Sports One", "Cricket HD", "Football Live"), channelNames())
        assertEquals("$base/hls/sports-1/live.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun aTappedChannelPlaysWithItsToken() {
        launchPlaying()
        channelView("Cricket HD").performClick()
        assertTrue(Host.runUntil { player.isPlaying && "cricket-hd" in player.currentMediaItem!!.localConfiguration!!.uri.path!! })
        assertEquals(1, served("GET /api/play/cricket-hd"))
        assertTrue(served("/hls/cricket-hd/seg") > 0)
        assertEquals(0, backend!!.served.count { "/hls/" in it && "bearer=issued" !in it })
        assertTrue(okHttpLog.none { "hlsToken" in it })
    }

    @Test
    fun aRefusedStreamShowsTheOverlayAndReloadsAfterTenSeconds() {
        launchPlaying()
        var asked = 0
        serve(Host.port + 1) { asked++; 200 to """{"playlistUrl": "$base/hls/sports-1/live.m3u8", "hlsToken": "forged"}""" }
        // Replacing the list points Sports One's play call at that server through its serverUrl.
        adapter.updateChannels(listOf(Channel("sports-1", "Sports One", "http://localhost:${Host.port + 1}/")))
        Host.run(100)
        channelView("Sports One").performClick()
        assertTrue(Host.runUntil { isShown(R.id.reconnecting_overlay) })
        assertTrue(served("/hls/sports-1/live.m3u8 key=yes bearer=unknown") > 0)
        // Counting from the overlay, the second play call must come 10 to 11 seconds later.
        assertTrue(timeUntil { asked == 2 }!! in 10_000..11_000)
    }

    @Test
    fun aHeartbeatGoesEveryTenSecondsWhileStarted() {
        launchPlaying()
        val beats = { backend!!.heartbeats["sports-1"] ?: 0 }
        // The first heartbeat lands within ten seconds of playing; the next must follow 9 to 11
        // seconds after it.
        assertTrue(Host.runUntil(10_000) { beats() == 1 })
        assertTrue(timeUntil { beats() == 2 }!! in 9_000..11_000)
    }

    @Test
    fun theFullscreenButtonTurnsTheScreenAndLandscapeFillsIt() {
        launchPlaying()
        val button = view<ImageButton>(androidx.media3.ui.R.id.exo_fullscreen)
        // Both are lambdas, so each assertion reads the current layout params and icon rather than
        // ones taken before the turn.
        val params = { view<PlayerView>(R.id.player_view).layoutParams as ConstraintLayout.LayoutParams }
        val colour = { (button.drawable as BitmapDrawable).bitmap.getPixel(0, 0) }

        // The tap only requests sensor landscape; turn then applies the landscape configuration as
        // the device would.
        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        turn("land")
        // In landscape the list and update banner are hidden and the player is tied to the
        // parent's top and bottom, filling the screen.
        assertFalse(isShown(R.id.channel_list) || isShown(R.id.update_banner))
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params().topToTop)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params().bottomToBottom)
        // The icon's top-left pixel tells which drawable is set.
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), colour()) // ic_fullscreen_exit

        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        turn("port")
        // Back in portrait, the player sits between the notification banner and the channel list
        // again.
        assertTrue(isShown(R.id.channel_list) && isShown(R.id.update_banner))
        assertEquals(R.id.notification_banner, params().topToBottom)
        assertEquals(R.id.channel_list, params().bottomToTop)
        assertEquals(Color.rgb(0x43, 0xA0, 0x47), colour()) // ic_fullscreen
    }

    @Test
    fun pictureInPictureHidesAllButThePlayerAndLeavingItRestores() {
        launchPlaying()
        // userLeaving delivers onUserLeaveHint, on which the playing activity enters
        // picture-in-picture.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        val params = Shadow.extract<PipShadow>(activity).params!!
        // While playing, the params ask for 16:9 and a single action titled Pause.
        assertEquals(Rational(16, 9), params.aspectRatio)
        assertEquals(listOf("Pause"), params.actions.map { it.title })
        assertFalse(isShown(R.id.channel_list) || isShown(R.id.update_banner) || isShown(R.id.reconnecting_overlay))
        assertFalse(view<PlayerView>(R.id.player_view).useController)

        // Leaving picture-in-picture is simulated by calling the callback directly with false.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertTrue(isShown(R.id.channel_list) && isShown(R.id.update_banner))
        assertTrue(view<PlayerView>(R.id.player_view).useController)

        // The btn_pip button enters picture-in-picture too, hiding the list and the controls
        // again.
        view<View>(R.id.btn_pip).performClick()
        assertFalse(isShown(R.id.channel_list))
        assertFalse(view<PlayerView>(R.id.player_view).useController)
    }

    @Test
    fun stopStartAndDestroyFollowTheLifecycle() {
        launchPlaying()
        // A network error is handed to the listeners as the player would send it.
        playerEvent { it.onPlayerError(ExoPlaybackException.createForSource(IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)) }
        // Stopping must idle the player and drop the overlay. It must also cancel both the pending
        // reload and the heartbeat: 20 seconds later there is still one play call and no
        // heartbeat.
        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(isShown(R.id.reconnecting_overlay))
        Host.run(20_000)
        assertEquals(listOf(1, null), listOf(served("GET /api/play/sports-1"), backend!!.heartbeats["sports-1"]))

        // Starting again asks for the play answer anew and resumes playback and the heartbeat.
        controller.restart().resume()
        assertTrue(Host.runUntil { player.isPlaying && backend!!.heartbeats["sports-1"] == 1 })
        assertEquals(2, served("GET /api/play/sports-1"))

        val answer = CountDownLatch(1)
        // This play answer is held back until after the stop below.
        serve(Host.port + 1) { answer.await(); 200 to """{"playlistUrl": "$base/hls/sports-1/live.m3u8"}""" }
        adapter.updateChannels(listOf(Channel("late", "Late", "http://localhost:${Host.port + 1}/")))
        Host.run(100)
        channelView("Late").performClick()
        controller.pause().stop()
        val released = player
        answer.countDown()
        Host.run(1_000)
        assertTrue(player === released) // the answer after the stop starts no player
        // Destroy must release the player and unregister the picture-in-picture play/pause
        // receiver.
        controller.destroy()
        assertTrue(released.isReleased)
        assertFalse(shadowOf(activity.application).hasReceiverForIntent(Intent("com.example.kheladekho.PIP_PLAY_PAUSE")))
    }

    private fun turn(orientation: String) {
        // Sets the orientation qualifier, then delivers the configuration change to the activity.
        RuntimeEnvironment.setQualifiers("+$orientation")
        controller.configurationChange()
    }

    /** Keeps the parameters PlayerActivity enters picture-in-picture with. */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        /**
         * Holds the last params passed in. The call still goes on to ShadowActivity, so the mode
         * is really entered.
         */
        var params: PictureInPictureParams? = null

        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            this.params = params
            return super.enterPictureInPictureMode(params)
        }
    }
}
