// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (see FirebaseRemoteConfig.kt):
// the settings as given. The stand-in's server is in-process, so no fetch is throttled or times out.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(
    val minimumFetchIntervalInSeconds: Long,
    val fetchTimeoutInSeconds: Long
) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L
        private var fetchTimeoutInSeconds = 60L

        /**
         * Negative durations are kept here, where Firebase's builder throws
         * IllegalArgumentException.
         */
        fun setMinimumFetchIntervalInSeconds(duration: Long) = apply { minimumFetchIntervalInSeconds = duration }
        fun setFetchTimeoutInSeconds(duration: Long) = apply { fetchTimeoutInSeconds = duration }
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds)
    }
}
