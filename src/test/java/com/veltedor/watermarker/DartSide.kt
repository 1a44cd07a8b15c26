package com.veltedor.watermarker

import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import mediastore.MediaStoreProvider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

const val ANALYTICS = "watermarker.veltedor.com/analytics"
const val PROCESS = "watermarker.veltedor.com/process"
const val NOT_IMPLEMENTED = "notImplemented"

/**
 * Plays the app's Dart side under Robolectric: registers the MediaStore stand-in, starts MainActivity
 * and calls its channels through the FlutterView.
 */
class DartSide {

  val media: MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * Sends a call and waits, bounded, for its reply: the value given to success, the error code, or
   * null when none came.
   */
  fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
    var reply: Any? = null
    activity.flutterView.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
      override fun notImplemented() { reply = NOT_IMPLEMENTED }
    })
    val deadline = System.currentTimeMillis() + 30_000
    while (reply == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return reply
  }

  /** The analytics events as the Firebase stand-in logged them. */
  fun events(): List<String> =
      ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
}
