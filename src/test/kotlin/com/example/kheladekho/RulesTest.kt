/*
 * Checks PlayerActivity's edge cases and error paths. Most tests inject answers from a one-off
 * server, or feed player events straight to the activity's listener through playerEvent. Delays
 * are measured on the Robolectric clock with timeUntil, so bounds such as delay to delay plus one
 * second are the reload timings the activity must keep.
 */
package com.example.kheladekho

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.Backend
import stubs.Host
import java.io.IOException

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTest() {

    @Test
    fun theSplashEndsWhenTheConfigFailsOrNamesNoApiBase() {
        // Three starts: no server at all, a 500, and an empty config object. Each must end the
        // splash with an empty list.
        val answers = listOf(null, 500 to "", 200 to "{}")
        for (answer in answers) {
            if (answer != null) serve { answer }
            launch()
            assertTrue(Host.runUntil { !splashShown() })
            assertEquals(0, channelList.childCount)
            // finish runs inside the loop, so each launch drops its activity and server before the
            // next one binds the same port.
            finish()
        }
    }

    @Test
    fun aBlankNotificationAndTheSameVersionShowNoBanner() {
        backend = Host.backend(Backend.loadSettings().apply { setProperty("notification", " \t "); setProperty("latestVersion", "1.0") })
        launch()
        // Three rows mean the config and the channels have both arrived, so the banners are
        // settled.
        assertTrue(Host.runUntil { channelList.childCount == 3 })
        assertFalse(isShown(R.id.notification_banner) || isShown(R.id.update_banner))
    }

    @Test
    fun anUpdateFoundInLandscapeShowsOnlyBackInPortrait() {
        RuntimeEnvironment.setQualifiers("+land")
        backend = Host.backend()
        launch()
        // The adapter's count is read because the list is hidden in landscape and lays out no
        // rows.
        assertTrue(Host.runUntil { channelList.adapter!!.itemCount == 3 })
        assertFalse(isShown(R.id.update_banner))
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertTrue(isShown(R.id.update_banner))
    }

    @Test
    fun aFailedPlayAnswerRetriesAfterTenSecondsUntilAnotherChannelIsTapped() {
        launchPlaying()
        adapter.updateChannels(listOf(Channel("gone", "Gone", null), Channel("cricket-hd", "Cricket HD", null), Channel("slow", "Slow", "http://localhost:${Host.port + 1}/")))
        Host.run(100)
        channelView("Gone").performClick()
        assertTrue(Host.runUntil { isShown(R.id.reconnecting_overlay) })
        // The retry must come no sooner than ten seconds, with the overlay still up.
        assertTrue(timeUntil { served("GET /api/play/gone") == 2 && isShown(R.id.reconnecting_overlay) }!! >= 10_000)

        // Tapping another channel hides the overlay and cancels the pending retry, so Gone is
        // still asked only twice ten seconds later.
        channelView("Cricket HD").performClick()
        assertFalse(isShown(R.id.reconnecting_overlay))
        Host.run(10_000)
        assertEquals(2, served("GET /api/play/gone"))
        assertTrue(player.isPlaying)

        var asked = 0
        serve(Host.port + 1) { asked++; 500 to "" }
        channelView("Slow").performClick()
        // Cricket HD is tapped right after Slow, so Slow's 500 arrives once Slow is no longer the
        // chosen channel.
        channelView("Cricket HD").performClick()
        Host.run(11_000)
        assertEquals(1, asked) // Slow failed after Cricket HD was tapped: no retry
    }

    @Test
    fun playerErrorsReloadAfterTheirDelayOrNotAtAll() {
        launchPlaying()
        val error = { cause: IOException, code: Int -> ExoPlaybackException.createForSource(cause, code) }
        val stuck = error(HlsPlaylistTracker.PlaylistStuckException(Uri.EMPTY), PlaybackException.ERROR_CODE_UNSPECIFIED)
        val behind = error(IOException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        val other = error(IOException(), PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
        // Each error is handed to the listener in turn; a reload shows as a new player instance. A
        // stuck playlist reloads after 2 s and falling behind the live window after 10 s. Any
        // other error shows no overlay and brings no reload within 12 s.
        for ((exception, delayMs) in listOf(stuck to 2_000L, behind to 10_000L, other to null)) {
            val before = player
            playerEvent { it.onPlayerError(exception) }
            assertEquals(delayMs != null, isShown(R.id.reconnecting_overlay))
            val reloadedAfter = timeUntil(12_000) { player !== before }
            // The window allows one second of stepping past the delay; for behind, that is
            // 10_000..11_000.
            if (delayMs == null) assertNull(reloadedAfter) else assertTrue(reloadedAfter!! in delayMs..delayMs + 1_000)
        }
    }

    @Test
    fun aLiveStreamThatRestartsAtZeroIsReloaded() {
        launchPlaying()
        val item = player.currentMediaItem!!
        // Builds a PositionInfo for the current item at ms, with window and period index 0.
        val at = { ms: Long -> Player.PositionInfo(null, 0, item, null, 0, ms, ms, -1, -1) }
        // A jump to 1 s on an automatic transition and a jump to 0 from a seek are both left
        // alone, so a second later the player is the same.
        playerEvent { it.onPositionDiscontinuity(at(5_000), at(1_000), Player.DISCONTINUITY_REASON_AUTO_TRANSITION) }
        playerEvent { it.onPositionDiscontinuity(at(5_000), at(0), Player.DISCONTINUITY_REASON_SEEK) }
        val before = player
        Host.run(1_000)
        assertTrue(player === before)
        // Only an automatic transition back to 0 counts as the live stream restarting.
        playerEvent { it.onPositionDiscontinuity(at(5_000), at(0), Player.DISCONTINUITY_REASON_AUTO_TRANSITION) }
        assertTrue(timeUntil { player !== before }!! < 1_000) // reloaded at once
    }

    @Test
    fun theHeartbeatFallsBackToTheApiBaseWithoutAHeartbeatUrl() {
        launchPlaying()
        val paths = mutableListOf<String>()
        serve(Host.port + 1) { paths += it.requestURI.path; 200 to """{"hlsToken": "t"}""" }
        adapter.updateChannels(listOf(Channel("solo", "Solo", "http://localhost:${Host.port + 1}/")))
        Host.run(100)
        channelView("Solo").performClick()
        assertTrue(Host.runUntil(10_500) { backend!!.heartbeats["solo"] == 1 })
        assertEquals(listOf("/play/solo"), paths)
    }

    @Test
    fun thePipActionsPauseAndPlayAndOnlyPlayingEntersPipOnLeave() {
        launchPlaying()
        // Sending request code 2 pauses; code 1 plays again below.
        action(2)!!.send()
        assertTrue(Host.runUntil(1_000) { !player.isPlaying })
        // A paused player must not enter picture-in-picture on leaving.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        action(1)!!.send()
        assertTrue(Host.runUntil(1_000) { player.isPlaying })
    }

    /**
     * FLAG_NO_CREATE returns only a PendingIntent the activity already made with this request code
     * and action, and null otherwise, so the callers' !! also checks the action was registered.
     */
    private fun action(code: Int): PendingIntent? = PendingIntent.getBroadcast(
        activity, code, Intent("com.example.kheladekho.PIP_PLAY_PAUSE"),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )
}
