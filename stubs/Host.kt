// Stand-in for the phone that hosts PlayerActivity, on Robolectric: starts the backend stand-in on the
// port of the app's config_url and lets the clock run. Used by the start and the tests.
package stubs

import android.os.Looper
import android.os.SystemClock
import com.example.kheladekho.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

object Host {
    val port: Int get() = URI(RuntimeEnvironment.getApplication().getString(R.string.config_url)).port

    fun backend(settings: java.util.Properties = Backend.loadSettings()) = Backend(port, settings).start()

    /** Moves the clock on by at least [ms] in small steps, giving the network and the player's threads real time too. */
    fun run(ms: Long) {
        runUntil(ms) { false }
    }

    /** Runs the clock until [done], for at most about [ms] of it; tells whether [done] came. */
    fun runUntil(ms: Long = 20_000, done: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + ms
        while (!done()) if (SystemClock.uptimeMillis() < end) step() else return false
        return true
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        Thread.sleep(2)
    }

    private const val STEP_MS = 20L
}
