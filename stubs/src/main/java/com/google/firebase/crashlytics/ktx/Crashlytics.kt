// Stand-in for Firebase Crashlytics' KTX extension Firebase.crashlytics (not served by Maven
// Central): the FirebaseCrashlytics stand-in's instance.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
