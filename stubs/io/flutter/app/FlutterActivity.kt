// Stand-in for the Flutter embedding's FlutterActivity, part of the host that loads this app. It is an
// Activity and a PluginRegistry, and makes the FlutterView that the app's channels are set on.
package io.flutter.app

import android.app.Activity
import android.os.Bundle

import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterView

open class FlutterActivity : Activity(), PluginRegistry {

  lateinit var flutterView: FlutterView
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterView = FlutterView()
  }
}
