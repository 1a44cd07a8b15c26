// Stand-in for the Flutter embedding's FlutterView: it keeps the handler that each MethodChannel sets,
// by channel name, and hands the Dart side's method calls to it.
package io.flutter.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView {

  private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    handlers[channel] = handler
  }

  /**
   * The way in for the Dart side: a channel with no handler answers notImplemented.
   */
  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }
}
