package com.veltedor.watermarker

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

/**
 * README's start: plays the Dart side with -Dimage, -Dwatermark, -Dposition, -Dcolor (#AARRGGBB) and
 * -Devent, prints what the app did and copies the saved JPEG to -Dout. `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class WatermarkExample {

  @Test
  fun run() {
    val dart = DartSide()
    // A -Dposition that is not a whole number throws NumberFormatException here, before any call
    // is made.
    val position = System.getProperty("position")?.toInt()
    // Null values are dropped, so an unset property is left out of the arguments rather than sent
    // as null, and an exception from the app is printed instead of ending the run.
    fun send(channel: String, method: String, arguments: Map<String, Any?>) = try {
      println("$method replied: ${dart.call(channel, method, arguments.filterValues { it != null })}")
    } catch (e: Exception) {
      println("$method error: $e")
    }

    send(ANALYTICS, "logPosition", mapOf("position" to position))
    System.getProperty("event")?.let { send(ANALYTICS, "sendAnalytics", mapOf("event" to it)) }
    // Color.parseColor throws IllegalArgumentException for a malformed -Dcolor while this map is
    // being built, which is outside send's catch.
    send(PROCESS, "processWatermark", mapOf(
        "image" to System.getProperty("image"),
        "watermark" to System.getProperty("watermark"),
        "position" to position,
        "color" to System.getProperty("color")?.let(Color::parseColor),
        "sharingLink" to "https://example.com/watermarker",
        "sharingTitle" to "Share the photo",
        "sharingHint" to "Pick an app to share the photo",
        "folderName" to "Watermarker"))

    dart.events().forEach { println("analytics: $it") }
    println("toast: ${ShadowToast.getTextOfLatestToast()}")
    shadowOf(dart.activity).nextStartedActivity?.let { chooser ->
      val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
      println("share chooser: ${chooser.getStringExtra(Intent.EXTRA_TITLE)}; ${share.action}, " +
          "type ${share.type}, stream ${share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}, " +
          "text ${share.getStringExtra(Intent.EXTRA_TEXT)}, flags 0x${Integer.toHexString(share.flags)}")
    }
    // rows keeps insertion order, so the last entry is the newest insert.
    val saved = dart.media.rows.entries.lastOrNull()
    if (saved == null) {
      println("saved: nothing")
    } else {
      val file = saved.value
      println("saved: ${saved.key} ${file.name} in ${file.parentFile!!
          .relativeTo(Environment.getExternalStorageDirectory())}, ${file.length()} bytes")
      System.getProperty("out")?.let { file.copyTo(File(it), overwrite = true) }
    }
  }
}
