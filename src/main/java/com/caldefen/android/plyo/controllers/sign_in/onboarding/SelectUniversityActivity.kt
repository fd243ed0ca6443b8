/*
 * Lets the student pick a university from a searchable list during onboarding. onCreate starts the
 * university fetch, fills the list through reloadMatchUniversities, and runs a pulsing placeholder
 * while no universities are loaded. Each change to the search text rebuilds the matches and
 * installs a new adapter. The pulser is stopped and hidden once there are matches or no fetch is
 * pending, and UniversitiesRecyclerAdapter reads the same pending flag to decide whether to show
 * its request row.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.SearchBarActivity
import com.caldefen.android.plyo.models.realm.University

class SelectUniversityActivity : SearchBarActivity() {

    private lateinit var adapter: UniversitiesRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Kept so endLoadingPulser can cancel the endlessly repeating animation; it stays null until
     * startLoadingPulser runs.
     */
    var pulsate: ObjectAnimator? = null
    var matching_universities = ArrayList<University>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_university)

        University.requestGetUniversities()

        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.universities_recyclerview)
        recyclerView.layoutManager = linearLayoutManager;

        reloadMatchUniversities()

        // This check comes after reloadMatchUniversities, which may already have hidden the pulser
        // if the fetch is not pending.
        if (University.universities.count() == 0) {
            startLoadingPulser()
        } else {
            endLoadingPulser()
        }
    }

    /**
     * A hook from SearchBarActivity, run when the search text changes, so filtering reuses the
     * same reload path as onCreate.
     */
    override fun reloadDataBasedOnSearch() {
        reloadMatchUniversities()
    }

    fun startLoadingPulser() {
        // Starting from zero scale, each two-second cycle grows the view to full size while fading
        // it to transparent, then repeats with no end.
        findViewById<View>(R.id.loading_pulser_view).scaleX = 0f
        findViewById<View>(R.id.loading_pulser_view).scaleY = 0f


        pulsate = ObjectAnimator.ofPropertyValuesHolder(
            findViewById<View>(R.id.loading_pulser_view),
            PropertyValuesHolder.ofFloat("scaleX", 1.0f),
            PropertyValuesHolder.ofFloat("scaleY", 1.0f),
            PropertyValuesHolder.ofFloat("alpha", 0.0f)
        )
        pulsate?.duration = 2000
        pulsate?.repeatCount = ObjectAnimator.INFINITE
        pulsate?.interpolator = DecelerateInterpolator()
        pulsate?.start()
    }

    fun endLoadingPulser() {
        // When startLoadingPulser never ran, the cancel is skipped and the view is still hidden.
        if (pulsate != null) {
            pulsate?.cancel();
        }

        findViewById<View>(R.id.loading_pulser_view).visibility = View.INVISIBLE
    }

    fun reloadMatchUniversities() {

        var search_text = findViewById<EditText>(R.id.search_editText).text.toString()
        // An empty search shows the full loaded list. One special search text yields a single
        // sample university, and any other text filters by name.
        if (search_text.length > 0) {
            // Special search text that shows a sample university
            if (search_text == "Alex Sample") {
                matching_universities = arrayListOf<University>(
                    University(
                    81,
                        "Plyo University"
                )
                )
                matching_universities.get(0).banner_image_key = "plyo-university.jpg"
            } else {
                matching_universities = getUniversities(search_text)
            }
        } else {
            matching_universities = University.universities
        }

        // The pulser keeps running only while there are no matches and the fetch is still pending.
        if (matching_universities.count() > 0 || !University.isSendingGetUniversitiesRequest) {
            endLoadingPulser()
        }

        // A new adapter is made on each reload, so its row count and request row reflect the
        // current matches and the pending flag.
        adapter = UniversitiesRecyclerAdapter(matching_universities)
        val recyclerView = findViewById<RecyclerView>(R.id.universities_recyclerview)
        recyclerView.adapter = adapter
    }
}

//Extension Functions
fun SelectUniversityActivity.getUniversities(matching_text: String) : ArrayList<University> {

    // Matches a case-insensitive substring, so "state" matches "North State College". No match
    // gives an empty list.
    val filtered_list = University.universities.filter { it.name.contains(matching_text, true) }

    return ArrayList(filtered_list)

}
