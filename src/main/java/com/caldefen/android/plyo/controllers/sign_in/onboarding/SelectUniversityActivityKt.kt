package com.caldefen.android.plyo.controllers.sign_in.onboarding

import com.caldefen.android.plyo.models.realm.University

//Extension Functions
fun SelectUniversityActivity.getUniversities(matching_text: String) : ArrayList<University> {

    // The name match is a case-insensitive substring match. A new list is returned, so the cached
    // list is never changed by a search.
    val filtered_list = University.universities.filter { it.name.contains(matching_text, true) }

    return ArrayList(filtered_list)

}
