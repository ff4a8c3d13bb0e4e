// Stand-in for Firebase's KTX entry point com.google.firebase.ktx.Firebase (not served by Maven
// Central): the receiver of extensions such as Firebase.crashlytics.
package com.google.firebase.ktx

object Firebase
