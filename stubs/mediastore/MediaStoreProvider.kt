// Stand-in for Android's media provider (MediaStore), which Robolectric lacks; it is registered for
// the authority "media". Each inserted row keeps a file: its DATA path when given, else
// RELATIVE_PATH/DISPLAY_NAME under external storage.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

  val rows = LinkedHashMap<Uri, File>()
  private var nextId = 1L

  override fun onCreate(): Boolean = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val file = values!!.getAsString(MediaStore.MediaColumns.DATA)?.let(::File)
        ?: File(File(Environment.getExternalStorageDirectory(),
            values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    file.parentFile!!.mkdirs()
    val row = ContentUris.withAppendedId(uri, nextId++)
    rows[row] = file
    return row
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(rows[uri] ?: throw FileNotFoundException(uri.toString()),
          ParcelFileDescriptor.parseMode(mode))

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
      if (rows.remove(uri)?.delete() != null) 1 else 0

  /**
   * Answers null here, where Android's media provider returns a cursor of the matching rows.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
      selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

  override fun getType(uri: Uri): String? = null

  /**
   * Ignores the values and returns 0, where Android's media provider updates the row.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?,
      selectionArgs: Array<out String>?): Int = 0
}
