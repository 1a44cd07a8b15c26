/*
 * Reports whether the device runs Android 10 (Q, API 29) or newer.
 */
package com.veltedor.watermarker

import android.os.Build

object Compatibility {

  fun hasQ(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }
}
