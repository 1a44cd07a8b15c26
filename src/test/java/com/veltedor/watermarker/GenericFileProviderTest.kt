/*
 * Writes a three-byte file under external storage and turns it into a content URI with the app's
 * FileProvider authority. It then reads the file back through the ContentResolver: the same bytes,
 * FileProvider's name and size columns, and a MIME type taken from the .jpg extension.
 */
package com.veltedor.watermarker

import android.os.Environment
import android.provider.OpenableColumns

import androidx.core.content.FileProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

@RunWith(RobolectricTestRunner::class)
class GenericFileProviderTest {

  @Test
  fun servesFilesUnderExternalStorage() {
    val context = RuntimeEnvironment.getApplication()
    val bytes = byteArrayOf(1, 2, 3)
    val file = File(Environment.getExternalStorageDirectory(), "Pictures/Stamped/photo.jpg")
    file.parentFile!!.mkdirs()
    file.writeBytes(bytes)

    // getUriForFile throws IllegalArgumentException when no configured root covers the file, so
    // getting past this line shows that this path is covered.
    val uri = FileProvider.getUriForFile(context, "com.veltedor.watermarker.provider", file)
    context.contentResolver.openInputStream(uri)!!.use { assertArrayEquals(bytes, it.readBytes()) }
    context.contentResolver.query(uri, null, null, null, null)!!.use {
      it.moveToFirst()
      assertEquals("photo.jpg", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
      assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
    }
    assertEquals("image/jpeg", context.contentResolver.getType(uri))
  }
}
