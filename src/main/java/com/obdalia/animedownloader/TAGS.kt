/*
 * GATHERS FIXED STRINGS USED AS FIRESTORE COLLECTION, DOCUMENT AND FIELD NAMES, USER TYPE VALUES,
 * AND SHARED PREFERENCES KEYS, SO THE SCREENS SPELL THEM THE SAME WAY.
 */
package com.obdalia.animedownloader

class TAGS {
    companion object {
        const val SATURDAY = "saturday"
        const val SUNDAY = "sunday"
        const val MOD = "mod"
        const val MONDAY = "monday"
        const val TUESDAY = "tuesday"
        const val WEDNESDAY = "wednesday"
        const val THURSDAY = "thursday"
        const val FRIDAY = "friday"
        const val SERVER_ONLINE = "serverOnline"
        const val LATEST_APP_VERSION = "latestAppVersion"
        const val CREATION_DATE = "creationDate"
        const val NORMAL = "normal"
        const val EMAIL = "email"
        const val USER_TYPE = "userType"
        /**
         * USED AS BOTH THE COLLECTION NAME AND THE DOCUMENT ID OF THE CONFIG DOCUMENT.
         */
        const val SYSTEM_CONFIG = "systemConfig"
        const val SCHEDULE = "schedule"
        const val USER = "user"
        const val NOTIFICATIONS = "notifications"
        const val LINK = "link"
        const val ADMIN = "admin"
        const val SHARED_PREFS = "sharedPrefs"
        /**
         * CHANGING THIS KEY LEAVES THE FLAG SAVED UNDER THE OLD KEY UNREAD, SO EXISTING INSTALLS
         * ARE TREATED AS SIGNED OUT AND GO THROUGH SIGN-IN AGAIN.
         */
        const val SIGNED_IN = "signedIn16"
        const val TOPIC = "topic"
        const val ANIME = "anime"
        const val EPISODE = "episode"
    }
}
