package com.veltedor.watermarker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun startsAsLauncherAndServesAnalytics() {
    val dart = DartSide()
    val launch = dart.activity.packageManager.getLaunchIntentForPackage(dart.activity.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)

    assertEquals("success", dart.call(ANALYTICS, "sendAnalytics", mapOf("event" to "app_opened")))
    assertEquals("success", dart.call(ANALYTICS, "logPosition", mapOf("position" to 7)))
    // Position 7 becomes bottom_right_v, and an event sent without parameters is logged by its
    // bare name.
    assertEquals(listOf("app_opened", "position_selected Bundle[{arg_position=bottom_right_v}]"),
        dart.events())
    // Each channel answers notImplemented for the other channel's methods.
    assertEquals(NOT_IMPLEMENTED, dart.call(ANALYTICS, "processWatermark"))
    assertEquals(NOT_IMPLEMENTED, dart.call(PROCESS, "sendAnalytics"))
  }
}
