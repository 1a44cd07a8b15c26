// Stand-in for the registrant that Flutter's tool generates from the Dart side's plugin list. That
// list is not in this repository, so it registers none.
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

object GeneratedPluginRegistrant {

  fun registerWith(registry: PluginRegistry) {}
}
