// Stand-in for the Firebase Analytics Kotlin extensions: the analytics property and the
// logEvent { param(...) } builder that AnalyticsManager calls, over the stand-in FirebaseAnalytics.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance

class ParametersBuilder {
    internal val params = LinkedHashMap<String, String>()

    /**
     * Accepts only String values; the real builder also takes Long, Double and Bundle.
     */
    fun param(key: String, value: String) {
        params[key] = value
    }
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).params)
}
