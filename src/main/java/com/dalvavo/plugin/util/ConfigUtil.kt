package com.dalvavo.plugin.util

import java.util.prefs.Preferences

/**
 * The folder of the last successful export, kept in the user's preferences across restarts.
 */
object ConfigUtil {
    private const val DEFAULT_EXPORT_DIRECTORY = "defaultExportDirectory"
    private val preferences = Preferences.userNodeForPackage(ConfigUtil::class.java)

    fun getDefaultExportDirectory(): String? = preferences.get(DEFAULT_EXPORT_DIRECTORY, null)

    fun saveDefaultExportDirectory(path: String) {
        preferences.put(DEFAULT_EXPORT_DIRECTORY, path)
        preferences.flush()
    }
}
