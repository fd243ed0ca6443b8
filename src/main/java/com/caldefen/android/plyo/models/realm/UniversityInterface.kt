/*
 * Declares Realm operations on University records, which UniversityModel implements and
 * University's companion reaches through university_model.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm

interface UniversityInterface {
    fun addUniversity(realm: Realm, university: University) : Boolean
    fun delAllUniversities(realm: Realm) : Boolean
    fun getUniversity(realm: Realm) : University?
}
