/*
 * Hosts a Flutter screen and answers two method channels: one stamps a text watermark onto a photo
 * and shares the result, and the other forwards analytics events to Firebase Analytics. A
 * watermark request is logged first and then processed on an IO coroutine. bitmapFromPath decodes
 * and EXIF-rotates the image, and calculateFontSize picks a text size and fills a bounds rect.
 * processWatermark uses that rect to place the text in one of eight corner and direction slots,
 * and writeBitmapToFile saves a JPEG through MediaStore. Back on the main thread the saved URI is
 * shared, a hint toast is shown and the Dart caller gets a reply, while any exception becomes an
 * error reply instead.
 */
package com.veltedor.watermarker

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import com.google.firebase.analytics.FirebaseAnalytics

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {

  /**
   * Created on first use, so the activity is already a usable Context when the instance is
   * fetched.
   */
  private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    GeneratedPluginRegistrant.registerWith(this)

    MethodChannel(flutterView, PROCESS_CHANNEL).setMethodCallHandler { call, result ->
      when (call.method) {
        METHOD_PROCESS_WATERMARK -> {
          val imagePath = call.argument<String>("image")!!
          val watermark = call.argument<String>("watermark")!!
          val position = call.argument<Int>("position")!!
          val color = call.argument<Int>("color")!!
          val sharingLink = call.argument<String>("sharingLink")!!
          val sharingTitle = call.argument<String>("sharingTitle")!!
          val sharingHint = call.argument<String>("sharingHint")!!
          val imageDirectory = call.argument<String>("folderName")!!

          // Logged before any work starts, so the event counts every request, including ones that
          // later fail.
          firebaseAnalytics.logEvent(EVENT_WATERMARK_PROCESSED, Bundle().apply {
              putString(EVENT_ARG_POSITION, positionToString(position))
          })

          // Runs on the main thread so the reply, sharing and toast happen there, while only the
          // decode, draw and save steps move to the IO dispatcher.
          GlobalScope.launch(Dispatchers.Main) {
            val outImageUri = try {
              withContext(Dispatchers.IO) {
                processWatermark(imagePath, imageDirectory, watermark, position, color)
              }
            } catch (e: Exception) {
              // Returning here ends the coroutine, so a failure gets no share, toast or success
              // reply.
              result.error("error", e.message, null)
              return@launch
            }
            outImageUri?.let { SharingUtils.shareUri(it, this@MainActivity, sharingTitle, sharingLink) }
            Toast.makeText(this@MainActivity, sharingHint, Toast.LENGTH_LONG).show()
            result.success("success")
          }
        }
        else -> result.notImplemented()
      }
    }

    MethodChannel(flutterView, ANALYTICS_CHANNEL).setMethodCallHandler { call, result ->
      when (call.method) {
        METHOD_SEND_ANALYTICS -> {
          val event = call.argument<String>("event")!!

          // The event name comes straight from the caller, and no parameters are attached.
          firebaseAnalytics.logEvent(event, null)
          result.success("success")
        }
        METHOD_LOG_POSITION -> {
          val position = call.argument<Int>("position")!!

          firebaseAnalytics.logEvent(EVENT_POSITION_SELECTED, Bundle().apply {
              putString(EVENT_ARG_POSITION, positionToString(position))
          })
          result.success("success")
        }
        else -> result.notImplemented()
      }
    }
  }

  private fun processWatermark(
      imagePath: String, imageDirectory: String, watermark: String, position: Int, color: Int): Uri? {
    val bitmap = bitmapFromPath(imagePath)
    val imageWidth: Int = bitmap.width
    val imageHeight: Int = bitmap.height
    // Even positions draw horizontal text and odd ones rotate it, so the box's long side follows
    // the edge the text runs along. For example, a 4000x3000 image at position 0 gives a 1600x300
    // box and padding 96, while position 1 gives 1200x400 and padding 72.
    val isHorizontal = position % 2 == 0
    val watermarkWidth = ((if (isHorizontal) imageWidth else imageHeight) * 0.4).toInt()
    val watermarkHeight = ((if (isHorizontal) imageHeight else imageWidth) * 0.1).toInt()
    // 6% paddings
    val padding = (watermarkWidth * 0.06f).toInt()
    val clip = Rect(0, 0, watermarkWidth, watermarkHeight)
    val textBounds = Rect()
    // Also leaves textBounds holding the text's measured size at the chosen font size, which the
    // cases below use to push the text to the right or bottom edge.
    val textSize = calculateFontSize(textBounds, clip, watermark)

    // Draws onto a fresh mutable bitmap with the source's config, since BitmapFactory.decodeFile
    // returns an immutable bitmap by default.
    val outBitmap = Bitmap.createBitmap(imageWidth, imageHeight, bitmap.config!!)
    val canvas = Canvas(outBitmap)
    canvas.drawBitmap(bitmap, 0f, 0f, null)

    val p = Paint()
    p.color = color
    p.textAlign = Paint.Align.LEFT
    p.textSize = textSize
    p.isAntiAlias = true

    // The y values are text baselines, so top placements add the text height while bottom ones
    // subtract only the padding. A position outside 0 to 7 draws nothing, and the unmarked copy is
    // still saved.
    when (position) {
      0 -> canvas.drawText(watermark,
          padding.toFloat(), textBounds.height() + padding.toFloat(), p)
      1 -> {
        // Rotating 90 degrees about the origin puts local (x, y) at device (-y, x), so x runs down
        // the left edge and a negative y baseline lands inside the image.
        canvas.rotate(90f)
        canvas.drawText(watermark,
            padding.toFloat(), -padding.toFloat(), p)
      }
      2 -> canvas.drawText(watermark,
          imageWidth - textBounds.width() - padding.toFloat(), textBounds.height() + padding.toFloat(), p)
      3 -> {
        // After a 270 degree turn, local (x, y) lands at device (y, -x), so negative x runs along
        // the top edge and y measures across the image, bounded by imageWidth.
        canvas.rotate(270f)
        canvas.drawText(watermark,
            -textBounds.width() - padding.toFloat(), imageWidth - padding.toFloat(), p)
      }
      4 -> canvas.drawText(watermark,
          padding.toFloat(), imageHeight - padding.toFloat(), p)
      5 -> {
        canvas.rotate(90f)
        canvas.drawText(watermark,
            imageHeight - textBounds.width() - padding.toFloat(), -padding.toFloat(), p)
      }
      6 -> canvas.drawText(watermark,
          imageWidth - textBounds.width() - padding.toFloat(), imageHeight - padding.toFloat(), p)
      7 -> {
        canvas.rotate(270f)
        canvas.drawText(watermark,
            -imageHeight + padding.toFloat(), imageWidth - padding.toFloat(), p)
      }
    }

    return writeBitmapToFile(outBitmap, imageDirectory, makeOutFilename(File(imagePath)))
  }

  /**
   * For example, "IMG_1.png" becomes "IMG_1_watermark.jpg"; the extension is always jpg because
   * the output is compressed as JPEG.
   */
  private fun makeOutFilename(inputImage: File): String {
    return "${inputImage.nameWithoutExtension}_watermark.jpg"
  }

  private fun bitmapFromPath(imagePath: String): Bitmap {
    val exifInterface = ExifInterface(imagePath)
    // Only the three pure rotations are handled; normal, mirrored and any other values give -1 and
    // leave the bitmap as decoded.
    val rotate = when (exifInterface.getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> -1f
    }

    var bitmap = BitmapFactory.decodeFile(imagePath)
    if (rotate > 0) {
      val matrix = Matrix()
      matrix.postRotate(rotate)
      // Returns a rotated copy whose width and height are swapped for 90 or 270, which is why
      // processWatermark reads the size from this result.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    return bitmap
  }

  // Grows the size in steps of 10 until the text no longer fits the container,
  // then shrinks it in steps of 1 until it fits again. Blank text keeps size 0.
  private fun calculateFontSize(textBounds: Rect, textContainer: Rect, text: String): Float {
    val textPaint = Paint()
    // Phase 1 grows, 2 shrinks, 3 ends the loop. Text fitting at 40 but not
    // 50 climbs to 50, then drops to the first size that fits, e.g. 47.
    val growPhase = 1
    val shrinkPhase = 2
    var phase = growPhase
    var lastSuitableSize = 0f
    while (text.isNotBlank() && phase < shrinkPhase + 1) {
      if (phase == growPhase) {
        lastSuitableSize += 10f
      } else if (phase == shrinkPhase) {
        lastSuitableSize -= 1f
      }
      textPaint.textSize = lastSuitableSize

      // getTextBounds measures relative to the baseline origin, with a negative top, so the rect
      // is moved to the container's corner before the containment test.
      textPaint.getTextBounds(text, 0, text.length, textBounds)
      textBounds.offsetTo(textContainer.left, textContainer.top)
      val contains = textContainer.contains(textBounds)

      // When the loop ends, textBounds still holds the bounds measured at the returned size, which
      // is what processWatermark relies on.
      if (phase == growPhase && !contains || phase == shrinkPhase && contains) {
        phase++
      }
    }
    return lastSuitableSize
  }

  @Throws(IOException::class)
  private fun writeBitmapToFile(bitmap: Bitmap, imageDirectory: String, displayName: String): Uri? {
    val contentValues = ContentValues()
    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    // From Q onward MediaStore places the file under Pictures/<folder> through RELATIVE_PATH.
    // Earlier versions need an explicit DATA path, so here the folder is created and a free file
    // name is chosen.
    if (Compatibility.hasQ()) {
      val relativePath = Environment.DIRECTORY_PICTURES + File.separator + imageDirectory
      contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
    } else {
      val outputDir = File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageDirectory)
      if (!outputDir.exists()) {
        outputDir.mkdirs()
      }
      val outputFilename = findOutputFilename(outputDir, displayName)
      contentValues.put(MediaStore.MediaColumns.DATA, outputFilename.absolutePath)
    }

    var uri: Uri? = null
    var stream: OutputStream? = null
    try {
      uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
          ?: throw IOException("Failed to create new MediaStore record.")

      stream = contentResolver.openOutputStream(uri)
          ?: throw IOException("Failed to get output stream.")
      // Quality 100 is the highest JPEG setting.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
      return uri
    } catch (e: IOException) {
      if (uri != null) {
        contentResolver.delete(uri, null, null)
      }

      throw IOException(e)
    } finally {
      // Runs on success as well, after the URI has been chosen as the return value.
      stream?.close()
    }
  }

  /**
   * Each attempt rebuilds the name from targetFilename, so suffixes never pile up:
   * "a_watermark.jpg" is tried first, then "a_watermark_1.jpg", "a_watermark_2.jpg" and so on
   * until a name is free.
   */
  private fun findOutputFilename(outDir: File, targetFilename: String, attempt: Int = 0): File {
    val file = if (attempt == 0) {
      File(outDir, targetFilename)
    } else {
      val tmpFile = File(outDir, targetFilename)
      File(outDir, "${tmpFile.nameWithoutExtension}_$attempt.${tmpFile.extension}")
    }
    return if (file.exists()) {
      findOutputFilename(outDir, targetFilename, attempt + 1)
    } else {
      file
    }
  }

  /**
   * The labels mirror the drawing cases in processWatermark, two per corner, with even values
   * horizontal and odd values vertical. They are used only as analytics parameters.
   */
  fun positionToString(position: Int): String {
    return when (position) {
      0 -> "top_left_h"
      1 -> "top_left_v"
      2 -> "top_right_h"
      3 -> "top_right_v"
      4 -> "bottom_left_h"
      5 -> "bottom_left_v"
      6 -> "bottom_right_h"
      7 -> "bottom_right_v"
      else -> "unknown"
    }
  }

  companion object {

    private const val EVENT_WATERMARK_PROCESSED = "watermark_processed"
    private const val EVENT_POSITION_SELECTED = "position_selected"
    private const val EVENT_ARG_POSITION = "arg_position"

    /**
     * These strings must match the channel and method names the Dart side passes; an unknown
     * method name gets notImplemented.
     */
    private const val ANALYTICS_CHANNEL = "watermarker.veltedor.com/analytics"
    private const val METHOD_SEND_ANALYTICS = "sendAnalytics"
    private const val METHOD_LOG_POSITION = "logPosition"

    private const val PROCESS_CHANNEL = "watermarker.veltedor.com/process"
    private const val METHOD_PROCESS_WATERMARK = "processWatermark"
  }
}
