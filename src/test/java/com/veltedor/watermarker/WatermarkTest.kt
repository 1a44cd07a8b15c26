package com.veltedor.watermarker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.exifinterface.media.ExifInterface

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.io.File

@RunWith(RobolectricTestRunner::class)
class WatermarkTest {

  /**
   * JUnit makes a new instance for each test, so every test starts with its own activity and an
   * empty rows map.
   */
  private val dart = DartSide()

  /** A white 400x300 JPEG with the given EXIF orientation. */
  private fun photo(orientation: Int = ExifInterface.ORIENTATION_NORMAL): String {
    val file = File(dart.activity.cacheDir, "photo.jpg")
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    // The orientation tag is added after compressing by rewriting the file, so the pixels stay
    // 400x300 whatever the tag says.
    ExifInterface(file.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation")
      saveAttributes()
    }
    return file.path
  }

  private fun process(image: String, position: Int, vararg leftOut: String, watermark: String = "Watermark") =
      dart.call(PROCESS, "processWatermark", mapOf(
          "image" to image, "watermark" to watermark, "position" to position, "color" to Color.RED,
          "sharingLink" to LINK, "sharingTitle" to "Share photo", "sharingHint" to "Pick an app",
          "folderName" to "Stamped") - leftOut)

  @Test
  fun watermarksSavesAndShares() {
    assertEquals("success", process(photo(ExifInterface.ORIENTATION_ROTATE_90), 6))

    val (uri, file) = dart.media.rows.entries.single()
    assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/Stamped/photo_watermark.jpg"), file)
    val saved = BitmapFactory.decodeFile(file.path)
    // ROTATE_90 makes the app turn the picture upright, so the 400x300 input comes back as
    // 300x400.
    assertEquals(300 to 400, saved.width to saved.height)
    val chooser = shadowOf(dart.activity).nextStartedActivity
    assertEquals("Share photo", chooser.getStringExtra(Intent.EXTRA_TITLE))
    val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, share.action)
    assertEquals("image/jpeg", share.type)
    assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT))
    assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals("Pick an app", ShadowToast.getTextOfLatestToast())
    assertEquals(listOf("watermark_processed Bundle[{arg_position=bottom_right_h}]"), dart.events())
  }

  @Test
  fun missingArgumentThrowsBeforeLoggingOrSaving() {
    val image = photo()
    // The NullPointerException comes out of call itself, and nothing was logged or saved, so the
    // arguments are read before either step.
    assertThrows(NullPointerException::class.java) { process(image, 0, "watermark") }
    assertEquals(emptyList<String>(), dart.events())
    assertTrue(dart.media.rows.isEmpty())
  }

  @Test
  fun unreadableImageErrsAndBlankTextSaves() {
    // A path that does not exist replies with the error code "error", while a blank watermark
    // still saves.
    assertEquals("error", process("none.jpg", 0))
    assertEquals("success", process(photo(), 0, watermark = " "))
  }

  @Test
  fun eachPositionDrawsInItsCorner() {
    val image = photo()
    // Even positions draw horizontal text and odd ones vertical, position % 4 >= 2 puts the text
    // on the right, and position >= 4 puts it at the bottom: so 6 is bottom right horizontal and 7
    // is bottom right vertical.
    for (position in 0..7) {
      process(image, position)
      val saved = BitmapFactory.decodeFile(dart.media.rows.values.last().path)
      // Pixels are row-major with a stride of 400, so index i sits at x = i % 400, y = i / 400.
      val pixels = IntArray(400 * 300).also { saved.getPixels(it, 0, 400, 0, 0, 400, 300) }
      // The thresholds keep the red strokes and drop white and the paler edge pixels that JPEG
      // blurs; with no red pixel at all, minOf throws and the test fails.
      val red = pixels.indices.filter { Color.red(pixels[it]) > 150 && Color.green(pixels[it]) < 100 }
      val (left, right) = red.minOf { it % 400 } to red.maxOf { it % 400 }
      val (top, bottom) = red.minOf { it / 400 } to red.maxOf { it / 400 }
      val (width, height) = right - left to bottom - top
      val box = "position $position: ($left, $top)-($right, $bottom)"
      // Horizontal text fits 40% of the width by 10% of the height; vertical text the other way.
      assertTrue(box, if (position % 2 == 0) width in height..160 && height <= 30
          else height in width..120 && width <= 40)
      assertTrue(box, if (position % 4 >= 2) right > 380 && left > 200 else left < 20 && right < 200)
      assertTrue(box, if (position >= 4) bottom > 280 && top > 150 else top < 20 && bottom < 150)
    }
  }

  @Test
  fun belowAndroid10SavesToFreePaths() {
    val image = photo()
    val sdk = Build.VERSION.SDK_INT
    // Forcing SDK_INT to 28 takes the pre-Android-10 branch, and finally restores it even when an
    // assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    try {
      repeat(2) { assertEquals("success", process(image, 0)) }
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Stamped")
    // The second save under the same name gets _1 appended instead of overwriting the first.
    assertEquals(listOf(File(folder, "photo_watermark.jpg"), File(folder, "photo_watermark_1.jpg")),
        dart.media.rows.values.toList())
    assertTrue(dart.media.rows.values.all { it.length() > 0 })
  }

  private companion object {
    const val LINK = "https://example.com/app"
  }
}
