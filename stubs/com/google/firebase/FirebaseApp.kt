// Stand-in for com.google.firebase.FirebaseApp. The served Firebase clients need Google Play
// services and Google's servers, neither of which is reachable here (nor under Robolectric). The
// real one starts itself through a manifest-merged ContentProvider; manifests are not merged in
// this build, so the Application calls FirebaseApp.initializeApp(this) in onCreate.
package com.google.firebase

import android.content.Context

/**
 * Holds the application context the Firebase stand-ins keep their data with.
 */
class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        /** Binds the stand-ins to [context]'s application (again, for each new Application object). */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp {
            return FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp = defaultApp
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.")
    }
}
