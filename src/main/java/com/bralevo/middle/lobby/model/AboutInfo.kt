package com.bralevo.middle.lobby.model

/**
 * What the about screen shows: the app's version and build, the game engine's version and the
 * native core's module versions.
 */
class AboutInfo(
    val versionName: String,
    val buildNumber: String,
    val coreVersion: String,
    val date: String,
    val versions: Map<String, String>
)
