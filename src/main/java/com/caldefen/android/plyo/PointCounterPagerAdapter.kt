package com.caldefen.android.plyo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.caldefen.android.plyo.models.realm.Student

/**
 * The point counters under the home screen's total: position 0 shows the points earned this week,
 * position 1 the points of the running session. Each layout must contain the ids looked up in
 * instantiateItem.
 */
class PointCounterPagerAdapter(val layouts: Array<Int>, val context: Context) : PagerAdapter() {

    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return layouts.size
    }

    /**
     * instantiateItem returns the page view itself as its key, so a view matches only its own key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching because ViewPager expects the adapter to add the page to the
        // container itself.
        val current_view = layoutInflater.inflate(layouts[position], container, false)
        container.addView(current_view)

        val pointCounterTextView = current_view.findViewById<TextView>(R.id.point_counter_textview)
        val pointCounterLabelTextView = current_view.findViewById<TextView>(R.id.point_counter_label_textview)

        // With no stored student both counters read 0.
        val student = Student.getStudentFromRealm()

        when (position) {
            0 -> {
                pointCounterTextView.text = (student?.getPointsThisWeek() ?: 0).toString()
                pointCounterLabelTextView.text = "points this week"
            }
            1 -> {
                pointCounterTextView.text = (student?.getPointsThisSession() ?: 0).toString()
                pointCounterLabelTextView.text = "points this session"
            }
        }
        return current_view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view returned by instantiateItem.
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes every notifyDataSetChanged rebuild both pages, so they show the
        // current points each time HomeActivity reloads its data.
        return PagerAdapter.POSITION_NONE
    }

}
