// Stand-in for Firebase Analytics, a Google service that can't be reached here: each event goes
// to the Android log with its parameters instead of to Google.
package com.google.firebase.analytics

import android.util.Log

class FirebaseAnalytics {
    /**
     * Takes a Map where the real method takes a Bundle.
     */
    fun logEvent(name: String, params: Map<String, String>) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}
