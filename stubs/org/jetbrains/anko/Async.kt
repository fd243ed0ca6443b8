// Stand-in for Anko's threading helpers (org.jetbrains.anko, anko-commons). Anko is not served on
// Maven Central (its last releases were only on JCenter, now gone), so the helpers the app calls
// are here.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

/**
 * Runs [task] on a background thread. An exception it throws is logged and ends only the task.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> {
    val receiver = this
    return backgroundExecutor.submit<Unit> {
        try {
            receiver.task()
        } catch (error: Throwable) {
            Log.e("doAsync", "Background task failed", error)
        }
    }
}

/** Runs [f] on the main thread: at once if already on it, else posted to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        val context = this
        Handler(Looper.getMainLooper()).post { context.f() }
    }
}
