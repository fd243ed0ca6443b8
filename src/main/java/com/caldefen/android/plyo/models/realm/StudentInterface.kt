/*
 * Declares the Realm-backed lookup, insert and delete operations on Student records that Student's
 * companion uses through getStudent.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm

interface StudentInterface {
    fun getStudent(realm: Realm): Student?

    fun getStudent(realm: Realm, studentId: Int): Student?

    fun addStudent(realm: Realm, student: Student): Boolean

    fun delStudent(realm: Realm, id: Int): Boolean

    fun delAllStudents(realm: Realm): Boolean
}
