// Stand-in for the Flutter embedding's MethodChannel: a named channel on a FlutterView.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodChannel(private val view: FlutterView, private val name: String) {

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    view.setMethodCallHandler(name, handler)
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}
