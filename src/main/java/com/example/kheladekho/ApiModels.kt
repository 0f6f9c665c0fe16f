/*
 * Data classes that ApiService's calls decode with Gson: the remote config, the channel list, and
 * one channel's play answer.
 */
package com.example.kheladekho

data class AppConfig(
    val apiBaseUrl: String?,
    val downloadUrl: String?,
    val notification: String?,
    val latestVersion: String?
)

data class StreamResponse(val streams: List<Channel>?)

data class Channel(val id: String, val name: String, val serverUrl: String?)

data class PlayResponse(val playlistUrl: String?, val hlsToken: String?, val heartbeatUrl: String?)
