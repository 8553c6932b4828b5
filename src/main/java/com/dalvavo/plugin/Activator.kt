package com.dalvavo.plugin

import org.osgi.framework.BundleActivator
import org.osgi.framework.BundleContext

/**
 * Lifecycle hooks are required by OSGi, but the plugin needs no setup or teardown.
 */
class Activator : BundleActivator {
  override fun start(context: BundleContext?) {}

  override fun stop(context: BundleContext?) {}
}
