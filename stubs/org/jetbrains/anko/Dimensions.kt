// Stand-in for Anko's dimension helpers (org.jetbrains.anko, anko-commons). Anko is not served on
// Maven Central (its last releases were only on JCenter, now gone), so the one helper the app
// calls is here.
package org.jetbrains.anko

import android.content.Context

/** [value] density-independent pixels in pixels on this device. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
