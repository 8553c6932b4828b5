package com.dalvavo.plugin

import org.osgi.framework.BundleActivator
import org.osgi.framework.BundleContext
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

/**
 * Lifecycle hooks are required by OSGi; the plugin's log goes to the file of getLogFilePath()
 * while the plugin runs.
 */
class Activator : BundleActivator {
  private val log = Logger.getLogger("com.dalvavo.plugin")
  private var logFile: FileHandler? = null

  override fun start(context: BundleContext?) {
    val path = File(getLogFilePath()!!)
    path.parentFile.mkdirs()
    logFile = FileHandler(path.path, true).apply { formatter = SimpleFormatter() }
    log.addHandler(logFile)
  }

  override fun stop(context: BundleContext?) {
    log.removeHandler(logFile)
    logFile?.close()
  }
}
