// Stand-in for the Firebase SDK entry point, a Google service that can't be reached here. Only
// the members that AnalyticsManager calls are present.
package com.google.firebase.ktx

object Firebase
