// Stands in for the kotlin-android-extensions compiler plugin, which generated these view
// properties from res/layout/activity_merchant_profile.xml. No served version of the plugin works
// with Kotlin 2.x (it was removed after 1.9), so the properties are written out over findViewById.
package kotlinx.android.synthetic.main.activity_merchant_profile

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.R

val Activity.merchant_profile_recyclerView: RecyclerView get() = findViewById(R.id.merchant_profile_recyclerView)
val Activity.menu_constraintLayout: ConstraintLayout get() = findViewById(R.id.menu_constraintLayout)
val Activity.loading_pulser_view: View get() = findViewById(R.id.loading_pulser_view)
val Activity.title_textview: TextView get() = findViewById(R.id.title_textview)
val Activity.banner_imageView: ImageView get() = findViewById(R.id.banner_imageView)
