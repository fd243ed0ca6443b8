// Stands in for the kotlin-android-extensions compiler plugin, which generated these view
// properties from res/layout/activity_onboarding.xml. No served version of the plugin works with
// Kotlin 2.x (it was removed after 1.9), so the properties are written out over findViewById.
package kotlinx.android.synthetic.main.activity_onboarding

import android.app.Activity
import android.view.View
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingViewPager

val Activity.onboarding_viewpager: OnboardingViewPager get() = findViewById(R.id.onboarding_viewpager)
val Activity.pager_indicator_view1: View get() = findViewById(R.id.pager_indicator_view1)
val Activity.pager_indicator_view2: View get() = findViewById(R.id.pager_indicator_view2)
