// Stand-in for Firebase Analytics: each event is written with its parameters to the log, under the
// tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

  fun logEvent(name: String, params: Bundle?) {
    Log.i(TAG, if (params == null) name else "$name $params")
  }

  companion object {

    private const val TAG = "FirebaseAnalytics"
    private val instance = FirebaseAnalytics()

    fun getInstance(context: Context): FirebaseAnalytics = instance
  }
}
