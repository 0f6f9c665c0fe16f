/*
 * Plays live HLS channels in one screen, with a channel list, top and bottom banners, and a player
 * whose layout follows orientation and picture-in-picture. onCreate builds one OkHttp client that
 * adds headers and keeps cookies, then starts a chain: the config request chooses the API base and
 * fetches the channel list, the first channel is loaded, its play response supplies a token and
 * playlist, and playStream rebuilds the ExoPlayer around that token. Failed play requests and
 * retryable player errors go through scheduleRetry, which calls loadChannel again after a delay.
 * While the activity is started, a repeating handler task posts heartbeats for the current
 * channel. onStart and onStop start and stop that task and reload or stop the stream.
 */
package com.example.kheladekho

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity that owns the player, the channel list, the PiP controls and the network client; all of
 * its state is read and written on the main thread through handler and view callbacks.
 */
@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var channelList: RecyclerView
    private lateinit var updateBanner: TextView
    private lateinit var notificationBanner: TextView
    private lateinit var reconnectingOverlay: View

    /**
     * The single pending retry, if any; scheduleRetry replaces it and loadChannel cancels it, so
     * at most one delayed reload is queued.
     */
    private var retryRunnable: Runnable? = null

    /**
     * Set once checkVersion finds a newer release; exitFullscreen reads it to decide whether the
     * update banner comes back in portrait.
     */
    private var isUpdateAvailable = false

    private lateinit var pipButton: ImageButton
    private var isPipSupported = false

    /**
     * Rebuilt by initializePlayer for each stream, so listeners and views must read this field
     * rather than keep an older instance.
     */
    private var player: ExoPlayer? = null
    private var apiBaseUrl: String? = null
    private var downloadUrl: String? = null
    /**
     * Read by the splash screen's keep-on-screen condition; every end of the config and channel
     * requests sets it, so the splash always closes, even after a failure.
     */
    private var isDataLoaded = false
    private lateinit var apiService: ApiService
    private lateinit var client: OkHttpClient
    private lateinit var adapter: ChannelAdapter

    /**
     * Main-thread handler shared by the heartbeat loop and the retry runnable, so removeCallbacks
     * on it cancels both kinds of work.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentChannel: Channel? = null
    /**
     * Heartbeat URL from the last successful play response; when null, sendHeartbeat builds one
     * from the base URL and a string resource.
     */
    private var currentHeartbeatUrl: String? = null
    /**
     * Token from the last play response; it is baked into the data source only when
     * initializePlayer next runs.
     */
    private var currentHlsToken: String? = null

    /**
     * Keys for the broadcast sent by the PiP play and pause buttons; a missing extra reads as 0,
     * which matches neither action code.
     */
    companion object {
        private const val ACTION_PIP_PLAY_PAUSE = "com.example.kheladekho.PIP_PLAY_PAUSE"
        private const val EXTRA_PIP_ACTION = "pip_action"
        private const val PIP_ACTION_PLAY = 1
        private const val PIP_ACTION_PAUSE = 2
    }

    /**
     * Receives the PiP button broadcasts and drives the player; any other code, or a null player,
     * does nothing.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra(EXTRA_PIP_ACTION, 0)) {
                PIP_ACTION_PLAY  -> player?.play()
                PIP_ACTION_PAUSE -> player?.pause()
            }
        }
    }

    /**
     * The splash screen is installed before super.onCreate so it can attach to the starting
     * window, and the network client is built before any request is made.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // On exit, the splash view grows to 1.2 times its size and fades to transparent over 500
        // ms, and it is removed only after the animation ends.
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f)
            val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f)
            val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)

            val animator = ObjectAnimator.ofPropertyValuesHolder(splashScreenView.view, scaleX, scaleY, alpha)
            animator.duration = 500L
            animator.interpolator = AccelerateInterpolator()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    splashScreenView.remove()
                }
            })
            animator.start()
        }

        // Initialize Network components before API initialization
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        // Keep credentials out of the request logs
        logging.redactHeader("X-App-Key")
        logging.redactHeader("Authorization")
        logging.redactHeader("Cookie")
        logging.redactHeader("Set-Cookie")

        val appKey = getString(R.string.app_key)
        // One client serves the API, the heartbeat and, through OkHttpDataSource, the stream
        // segments, so its interceptors and cookie jar apply to all of them.
        client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .addHeader("X-App-Key", appKey)
                    .header("User-Agent", getUserAgent())
                    .build()
                // addHeader appends the app key, while header replaces any User-Agent already on
                // the request, so the value from getUserAgent is the one sent.
                chain.proceed(request)
            }
            .addInterceptor(logging)
            .cookieJar(object : CookieJar {
                // In-memory cookie store keyed by host
                private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    // A cookie with the same name and path replaces the stored one; others are
                    // kept. For example, stored [a, b] and new [a'] merge to [b, a'].
                    cookieStore.merge(url.host, cookies) { stored, new -> stored.filter { old -> new.none { it.name == old.name && it.path == old.path } } + new }
                }

                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    // Lookup is by exact host only, so cookies are never shared with subdomains
                    // and path or expiry are not checked here.
                    return cookieStore[url.host] ?: emptyList()
                }
            })
            .build()

        apiService = ApiService.create("http://api.example/", client)

        // Holds the splash on screen until the config request, and the channel request if one
        // follows, has finished.
        splashScreen.setKeepOnScreenCondition { !isDataLoaded }

        setContentView(R.layout.activity_main)
        // Content draws behind the system bars, which is why the two banners below pad themselves
        // by the bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        playerView = findViewById(R.id.player_view)
        channelList = findViewById(R.id.channel_list)
        updateBanner = findViewById(R.id.update_banner)
        notificationBanner = findViewById(R.id.notification_banner)
        reconnectingOverlay = findViewById(R.id.reconnecting_overlay)

        // Handle status bar insets for the top banner
        ViewCompat.setOnApplyWindowInsetsListener(notificationBanner) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top banner grows by the status bar height so its text starts below the bar.
            v.updatePadding(top = systemBars.top)
            insets
        }

        // Handle navigation bar insets for the bottom banner
        ViewCompat.setOnApplyWindowInsetsListener(updateBanner) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The bottom banner keeps its other padding and takes the navigation bar height as
            // bottom padding.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            insets
        }

        // Opens the download link from the config in any app that handles ACTION_VIEW; before the
        // config arrives, or without a link, the tap does nothing.
        updateBanner.setOnClickListener {
            downloadUrl?.let { url ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        // The adapter must exist before fetchChannels can fill it, and a player is created now so
        // the view has one before any stream is chosen.
        setupChannelList()
        initializePlayer()
        
        // Initial layout setup based on orientation
        updateLayoutForOrientation(resources.configuration.orientation)

        // Starts the config, channel and play request chain; the layout above is already set up
        // for the first orientation.
        fetchConfig()

        // Registers the PiP receiver here, and onDestroy unregisters it.
        setupPip()
    }

    /**
     * Called for configuration changes the activity handles itself; in PiP the layout is left to
     * the PiP mode callback instead.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // When PiP mode changes, don't manually update layout here as applyPipLayout/restoreNormalLayout handles it
        if (!isInPictureInPictureMode) {
            updateLayoutForOrientation(newConfig.orientation)
        }
    }

    /**
     * Landscape goes fullscreen; portrait and any other value restore the normal layout.
     */
    private fun updateLayoutForOrientation(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen()
        } else {
            exitFullscreen()
        }
    }

    /**
     * Hides the list and the update banner, hides the system bars, and pins the player to all four
     * parent edges.
     */
    private fun enterFullscreen() {
        // Hide the channel list completely so it doesn't squeeze the player
        channelList.visibility = View.GONE
        updateBanner.visibility = View.GONE

        // API 30 and above use the insets controller, where a swipe shows the bars for a moment;
        // older versions use the deprecated immersive sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        // Anchor the player to the parent in landscape
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        // With MATCH_CONSTRAINT and parent edges on all sides, the player takes the whole screen
        // and FIT letterboxes the video inside it.
        params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        playerView.layoutParams = params
        
        // The fullscreen button in the player controls shows the exit icon while in landscape.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_fullscreen)?.setImageResource(R.drawable.ic_fullscreen_exit)
    }

    /**
     * Undoes enterFullscreen: shows the list, shows the update banner only when an update is
     * known, and brings the system bars back.
     */
    private fun exitFullscreen() {
        // Restore sidebar visibility
        channelList.visibility = View.VISIBLE
        
        // Only show update banner if an update is available
        if (isUpdateAvailable) {
            updateBanner.visibility = View.VISIBLE
        }

        // Setting the flags to VISIBLE on older versions clears every immersive and fullscreen
        // flag that enterFullscreen set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        // Restore layout constraints for portrait mode
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        // Start and end stay on the parent from the layout or from enterFullscreen; only top and
        // bottom change here.
        params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        params.topToTop = ConstraintLayout.LayoutParams.UNSET
        // Top follows the notification banner and bottom sits above the channel list, so the
        // player fills the space between them.
        params.topToBottom = R.id.notification_banner
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        params.bottomToTop = R.id.channel_list
        playerView.layoutParams = params

        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_fullscreen)?.setImageResource(R.drawable.ic_fullscreen)
    }

    // =========================================================
    //  PiP
    // =========================================================

    private fun setupPip() {
        // PiP needs API 26 or above; this flag also gates the automatic PiP in onUserLeaveHint and
        // the param updates on play state changes.
        isPipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        // Posted because the PiP button lives in the player's controller layout, which may not be
        // inflated yet; pipButton must not be read before this runs.
        playerView.post {
            pipButton = playerView.findViewById(R.id.btn_pip)
            if (isPipSupported) {
                pipButton.visibility = View.VISIBLE
                pipButton.setOnClickListener { enterPipMode() }
            } else {
                pipButton.visibility = View.GONE
            }
        }

        // On API 33 and above the receiver must be registered as not exported, so only this app's
        // own PendingIntents reach it.
        val filter = IntentFilter(ACTION_PIP_PLAY_PAUSE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pipActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipActionReceiver, filter)
        }
    }

    /**
     * Strips the layout down to the bare video for the small PiP window: no controls, no list, no
     * banners and no reconnecting overlay.
     */
    private fun applyPipLayout() {
        // Controls are turned off because the PiP window has its own remote actions and is too
        // small for the player's UI.
        playerView.useController = false
        
        // Use View.GONE to ensure they are truly gone from layout in PiP
        channelList.visibility = View.GONE
        updateBanner.visibility = View.GONE
        reconnectingOverlay.visibility = View.GONE
        
        // Only top and bottom are changed; width and height are already MATCH_CONSTRAINT from the
        // orientation layouts, so the player fills the window.
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        // Keep width/height 0dp but absolute constraints
        playerView.layoutParams = params
        
        // ZOOM crops the video to fill the PiP window with no black bars.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    /**
     * Puts back the portrait constraints, FIT scaling and controls, then lets the orientation
     * logic override them if the device is in landscape.
     */
    private fun restoreNormalLayout() {
        // Restore ConstraintLayout params first
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintLayout.LayoutParams.UNSET
        params.topToBottom = R.id.notification_banner
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        params.bottomToTop = R.id.channel_list
        playerView.layoutParams = params

        // Controls come back here because applyPipLayout turned them off.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.useController = true

        // CRITICAL: Re-apply orientation logic after exiting PiP
        // This ensures landscape mode constraints are restored
        updateLayoutForOrientation(resources.configuration.orientation)
    }

    /**
     * Builds the 16:9 PiP parameters with one button matching the playback state; the Builder
     * needs API 26, so every caller checks the version first.
     */
    private fun buildPipParams(sourceHint: Rect? = null): PictureInPictureParams {
        // While playing, the button offers Pause, otherwise Play; the onIsPlayingChanged listener
        // rebuilds these params so the icon stays current.
        val isPlaying = player?.isPlaying == true
        val playAction = if (isPlaying) {
            makePipAction(android.R.drawable.ic_media_pause, "Pause", PIP_ACTION_PAUSE)
        } else {
            makePipAction(android.R.drawable.ic_media_play, "Play", PIP_ACTION_PLAY)
        }

        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(android.util.Rational(16, 9))
            .setActions(listOf(playAction))

        // The hint gives the screen area the PiP animation starts from; it is passed only when
        // entering from the button or the home gesture.
        sourceHint?.let { builder.setSourceRectHint(it) }

        // Seamless resize and auto enter exist from API 31; auto enter stays off because
        // onUserLeaveHint starts PiP itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(true)
            builder.setAutoEnterEnabled(false)
        }
        return builder.build()
    }

    /**
     * Wraps a broadcast carrying the action code in a RemoteAction whose icon and title come from
     * the caller.
     */
    private fun makePipAction(iconRes: Int, title: String, actionCode: Int): RemoteAction {
        val intent = Intent(ACTION_PIP_PLAY_PAUSE).putExtra(EXTRA_PIP_ACTION, actionCode)
        // The action code is also the request code, so play and pause get separate PendingIntents;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val pending = PendingIntent.getBroadcast(this, actionCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(this, iconRes), title, title, pending)
    }

    /**
     * Below API 26 this does nothing, since the button is hidden and onUserLeaveHint is gated on
     * isPipSupported.
     */
    private fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The bounds are read first, while the player still has its normal layout, so the
            // source hint matches what the user saw on screen.
            val bounds = Rect()
            playerView.getGlobalVisibleRect(bounds)
            
            // CRITICAL: Apply the layout BEFORE entering PiP
            applyPipLayout()
            
            // The current play state picks the button that shows in the PiP window.
            enterPictureInPictureMode(buildPipParams(bounds))
        }
    }

    /**
     * When the user leaves the app while a stream is playing, it moves into PiP instead of only
     * going to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isPipSupported && player?.isPlaying == true) enterPipMode()
    }

    /**
     * Reached both for PiP started here and for PiP started or closed by the system, so the layout
     * is set again on every change.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            applyPipLayout()
        } else {
            restoreNormalLayout()
            // Restore controls and full params only when returning to normal layout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Sends fresh params with no source hint so the button matches the play state the
                // next time PiP starts.
                setPictureInPictureParams(buildPipParams())
            }
        }
    }

    // =========================================================
    //  Startup
    // =========================================================

    private fun fetchConfig() {
        // The config URL comes from a string resource; the answer sets the API base, the download
        // link, the top notice and the newest version.
        apiService.getConfig(getString(R.string.config_url)).enqueue(object : Callback<AppConfig> {
            override fun onResponse(call: Call<AppConfig>, response: Response<AppConfig>) {
                if (response.isSuccessful) {
                    val config = response.body()
                    // Null fields in the body leave the matching values null; a null body sets
                    // them all to null.
                    apiBaseUrl = config?.apiBaseUrl
                    downloadUrl = config?.downloadUrl
                    
                    // A notice that is blank after trimming leaves the banner as it is.
                    config?.notification?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        notificationBanner.text = it
                        notificationBanner.visibility = View.VISIBLE
                    }
                    
                    // Check for app updates
                    config?.latestVersion?.let { checkVersion(it) }
                    
                    // Switch the API service to the configured base URL
                    if (apiBaseUrl != null) {
                        // A new service is built on the same client, so headers and cookies carry
                        // over, and only then are the channels fetched.
                        apiService = ApiService.create(apiBaseUrl!!, client)
                        fetchChannels()
                    } else {
                        // With no API base there is nothing more to load, so the splash is
                        // released here.
                        isDataLoaded = true
                    }
                } else {
                    isDataLoaded = true
                }
            }
            override fun onFailure(call: Call<AppConfig>, t: Throwable) {
                Log.e("Config", "Failed to fetch config", t)
                isDataLoaded = true
            }
        })
    }

    /**
     * Compares the installed version name with the newest one from the config; any exception from
     * the package lookup is logged and no banner is shown.
     */
    private fun checkVersion(latestVersion: String) {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val currentVersion = packageInfo.versionName
            // A null version name is treated as up to date.
            if (currentVersion != null && isVersionNewer(currentVersion, latestVersion)) {
                isUpdateAvailable = true
                // Only show immediately if in portrait
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // In landscape the banner waits; exitFullscreen shows it on the next return to
                    // portrait.
                    updateBanner.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            Log.e("VersionCheck", "Failed to get package info", e)
        }
    }

    /**
     * Compares dotted versions part by part as numbers, padding the shorter one with zeros, and
     * returns true only when latest is strictly greater.
     */
    private fun isVersionNewer(current: String, latest: String): Boolean {
        // Each part keeps only its leading digits, and a part with none counts as 0: "2-beta"
        // becomes 2 and "rc" becomes 0.
        fun parts(version: String) = version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val currentParts = parts(current)
        val latestParts = parts(latest)
        // Example: current "1.2.10", latest "1.10" gives [1,2,10] and [1,10]; part 0 differs by 0
        // and part 1 by 8, so the result is true. "1.0" against "1" is equal and gives false.
        for (i in 0 until maxOf(currentParts.size, latestParts.size)) {
            val difference = latestParts.getOrElse(i) { 0 } - currentParts.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }

    /**
     * The list starts empty and fetchChannels fills it; a tap on a row loads that channel.
     */
    private fun setupChannelList() {
        adapter = ChannelAdapter(emptyList()) { channel -> loadChannel(channel) }
        channelList.adapter = adapter
    }

    /**
     * The channel endpoint is resolved against whichever base apiService was last built with.
     */
    private fun fetchChannels() {
        apiService.getChannels(getString(R.string.channels_endpoint)).enqueue(object : Callback<StreamResponse> {
            override fun onResponse(call: Call<StreamResponse>, response: Response<StreamResponse>) {
                if (response.isSuccessful) {
                    // A null body or a missing stream list shows an empty list.
                    val channels = response.body()?.streams ?: emptyList()
                    adapter.updateChannels(channels)
                    // The first channel plays automatically; an empty list leaves the player idle.
                    if (channels.isNotEmpty()) loadChannel(channels[0])
                }
                // Set after both success and HTTP errors, so a failed channel list still closes
                // the splash.
                isDataLoaded = true
            }
            override fun onFailure(call: Call<StreamResponse>, t: Throwable) {
                Log.e("API", "Failed to fetch channels", t)
                isDataLoaded = true
            }
        })
    }

    /**
     * Asks the play API for a fresh playlist and token for the channel; failures retry every ten
     * seconds until a success or another channel is chosen.
     */
    private fun loadChannel(channel: Channel) {
        // Cancel any pending retry
        retryRunnable?.let { 
            handler.removeCallbacks(it)
            reconnectingOverlay.visibility = View.GONE
        }

        // Set before the request so older in-flight answers become stale and heartbeats switch to
        // this channel at once.
        currentChannel = channel
        
        // Example: with an endpoint resource of "/play/:id" and channel id 7, the base "B/" gives
        // "B/play/7"; an endpoint that starts with "http" is used as it is.
        var endpoint = getString(R.string.play_url_endpoint).replace(":id", channel.id)
        val baseUrl = channel.serverUrl ?: apiBaseUrl ?: getString(R.string.api_base_url)
        
        // The channel's own server wins over the configured API base, which wins over the built-in
        // resource.
        if (!endpoint.startsWith("http")) {
            endpoint = baseUrl.removeSuffix("/") + "/" + endpoint.removePrefix("/")
        }

        // Retrofit delivers these callbacks on the main thread, so the views and fields are
        // updated directly.
        apiService.getPlayUrl(endpoint).enqueue(object : Callback<PlayResponse> {
            // An answer for a screen that has stopped, or for a channel no longer chosen, is dropped
            private fun isStale() = channel != currentChannel || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

            // The token and heartbeat URL are stored before playStream, because playStream
            // rebuilds the player with the token.
            override fun onResponse(call: Call<PlayResponse>, response: Response<PlayResponse>) {
                // Ignored if the user switched channels or the activity fell below STARTED while
                // the request was in flight.
                if (isStale()) return
                if (response.isSuccessful) {
                    reconnectingOverlay.visibility = View.GONE
                    val data = response.body()
                    currentHlsToken = data?.hlsToken
                    currentHeartbeatUrl = data?.heartbeatUrl
                    data?.playlistUrl?.let { playStream(it) }
                } else {
                    Log.e("API", "Play API returned error: ${response.code()}")
                    scheduleRetry(channel)
                }
            }
            override fun onFailure(call: Call<PlayResponse>, t: Throwable) {
                if (isStale()) return
                Log.e("API", "Failed to fetch play URL", t)
                scheduleRetry(channel)
            }
        })
    }

    /**
     * Shows the reconnecting overlay and queues a reload of the channel after delayMs, which is
     * ten seconds unless the caller passes less.
     */
    private fun scheduleRetry(channel: Channel, delayMs: Long = 10000L) {
        reconnectingOverlay.visibility = View.VISIBLE
        // Any earlier retry is dropped first, so repeated failures never queue more than one
        // reload.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable {
            Log.d("Player", "Retrying play API for ${channel.name}")
            loadChannel(channel)
        }
        // The retry runs loadChannel, which removes this runnable and hides the overlay before it
        // asks again.
        handler.postDelayed(retryRunnable!!, delayMs)
    }

    /**
     * Plays the playlist URL as HLS, starting as soon as it has buffered.
     */
    private fun playStream(url: String) {
        // A new player is built for each stream so its data source carries the token from the
        // latest play response.
        initializePlayer()
        
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()

        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
    }

    /**
     * Releases any previous player and builds one whose requests go through the shared client with
     * the current token as a bearer header.
     */
    private fun initializePlayer() {
        // The old player is released before the new one is made, so two players never decode at
        // once.
        player?.release()

        // The token is fixed into the request properties when the factory is made; a later token
        // takes effect only after the next call here.
        val dataSourceFactory = OkHttpDataSource.Factory(client)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $currentHlsToken"))

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        playerView.player = exoPlayer

        // Flips between forced portrait and sensor landscape; the resulting configuration change
        // runs updateLayoutForOrientation. After a tap the orientation stays locked to the chosen
        // side.
        playerView.setFullscreenButtonClickListener { _ ->
            requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        // Listeners are attached to this local instance, so they go away with the player when it
        // is released.
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The screen stays on only while video is actually playing.
                if (isPlaying) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Keeps the PiP button in step with the play state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPipSupported) {
                    setPictureInPictureParams(buildPipParams())
                }
            }

            // Network, HTTP, missing file and live window errors are retried through
            // scheduleRetry; any other error is logged and playback stays stopped.
            override fun onPlayerError(error: PlaybackException) {
                Log.e("Player", "Player error: ${error.message}", error)
                
                // The message check catches connection failures whose error code falls outside
                // this list.
                val isRetryable = error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                        error.cause is HttpDataSource.InvalidResponseCodeException ||
                        error.cause is HlsPlaylistTracker.PlaylistStuckException ||
                        error.message?.contains("Failed to connect", ignoreCase = true) == true
                
                if (isRetryable) {
                    Log.d("Player", "Attempting recovery for error: ${error.errorCodeName}")
                    // A stuck playlist is retried after 2 seconds and other errors after 10; with
                    // no current channel nothing is retried.
                    currentChannel?.let { scheduleRetry(it, if (error.cause is HlsPlaylistTracker.PlaylistStuckException) 2000L else 10000L) }
                }
                
                // Log the HTTP status of bad responses
                val cause = error.cause
                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    Log.e("Player", "Response code: ${cause.responseCode}")
                }
            }

            // A live stream whose position jumps back to 0 on an automatic transition is taken as
            // a reset on the server, and a fresh play URL is fetched.
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Detect stream restart/reset (e.g., when going to 0 in live stream)
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && newPosition.contentPositionMs == 0L && exoPlayer.isCurrentMediaItemLive) {
                    Log.w("Player", "Detected reset to 0 in live stream, refreshing...")
                    currentChannel?.let { loadChannel(it) }
                }
            }
        })
        player = exoPlayer
    }

    /**
     * Posts an empty body to the heartbeat URL for the channel; the result is only logged, and
     * nothing is retried here.
     */
    private fun sendHeartbeat(channel: Channel) {
        // Falls back to the configured API base, or the resource base, joined with the heartbeat
        // path where ":id" is replaced by the channel id.
        val resolvedUrl = currentHeartbeatUrl ?: run {
            val baseUrl = apiBaseUrl ?: getString(R.string.api_base_url)
            val url = getString(R.string.heartbeat_url).replace(":id", channel.id)
            baseUrl.removeSuffix("/") + "/" + url.removePrefix("/")
        }
        // The request goes through the shared client, so it carries the app key, the User-Agent
        // and any stored cookies.
        val request = Request.Builder().url(resolvedUrl).post(ByteArray(0).toRequestBody()).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.e("Heartbeat", "Heartbeat failed for ${channel.name}", e)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // The response is closed so its connection goes back to the pool; the status is
                // not checked.
                response.close()
            }
        })
    }

    /**
     * Sends a heartbeat, then schedules itself again in ten seconds; with no channel chosen it
     * only reschedules.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            currentChannel?.let { sendHeartbeat(it) }
            // Because the task posts itself again, only removeCallbacks in onStop ends the loop.
            handler.postDelayed(this, 10_000)
        }
    }

    /**
     * Each start begins a new heartbeat loop and reloads the current channel, since onStop stopped
     * the player.
     */
    override fun onStart() {
        super.onStart()
        // The first heartbeat goes out right away, and then every ten seconds.
        handler.post(heartbeatRunnable)
        // Before the first channel has been chosen this does nothing, and fetchChannels loads one
        // later.
        currentChannel?.let { loadChannel(it) }
    }

    /**
     * Stops the heartbeat and any pending retry every time; playback is stopped only outside PiP.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(heartbeatRunnable)
        retryRunnable?.let { handler.removeCallbacks(it) }
        // In PiP the player and overlay are left alone, so the video in the small window keeps its
        // state.
        if (!isInPictureInPictureMode) {
            reconnectingOverlay.visibility = View.GONE
            player?.stop()
        }
    }

    /**
     * Unregisters the receiver registered in setupPip and frees the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in setupPip, which runs once in onCreate.
        unregisterReceiver(pipActionReceiver)
        releasePlayer()
    }

    /**
     * Releases the player and clears the field, so later player?. calls do nothing.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * Builds a value such as "AppName/1.2 (Android 14; Model; Brand)" from the app name, version,
     * OS release and device build fields.
     */
    private fun getUserAgent(): String {
        // If the package lookup throws, the version part becomes "0.1".
        val versionName = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "0.1" }
        return "${getString(R.string.app_name)}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; ${Build.BRAND})"
    }
}
