// Stands in for the kotlin-android-extensions compiler plugin, which generated these view
// properties from res/layout/activity_contact_support.xml. No served version of the plugin works
// with Kotlin 2.x (it was removed after 1.9), so the properties are written out over findViewById.
package kotlinx.android.synthetic.main.activity_contact_support

import android.app.Activity
import android.widget.EditText
import com.caldefen.android.plyo.R

val Activity.contact_support_edittext: EditText get() = findViewById(R.id.contact_support_edittext)
