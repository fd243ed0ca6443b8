package com.caldefen.android.plyo.models.realm

import io.realm.Realm

// Realm-backed implementation of StudentInterface
class StudentModel: StudentInterface {

    /**
     * Adds the student, or replaces the stored row with the same primary key; any failure is
     * printed and returned as false, never rethrown.
     */
    override fun addStudent(realm: Realm, student: Student) : Boolean {

        // Add student to the realm which will return true
        try {
            realm.beginTransaction()

            realm.copyToRealmOrUpdate(student)

            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    override fun delStudent(realm: Realm, id: Int) : Boolean {

        // Remove student from the realm which will return true
        try {
            realm.beginTransaction()
            val studentToDel = realm.where(Student::class.java)
                    .equalTo("id", id)
                    .findFirst()
            // When no student has this id the result is null, nothing is deleted and the call
            // still returns true.
            studentToDel?.deleteFromRealm()
            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    override fun delAllStudents(realm: Realm) : Boolean {

        // Removes all students from the realm which will return true
        try {
            realm.beginTransaction()
            // An empty table still commits and returns true.
            realm.where(Student::class.java).findAll().deleteAllFromRealm()
            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    override fun getStudent(realm: Realm, studentId: Int) : Student? {

        // Get student from the realm with the given id
        return realm.where(Student::class.java)
                .equalTo("id", studentId)
                .findFirst()
    }

    /**
     * No sort is given, so with several stored students which one comes back is not defined here;
     * null when none is stored.
     */
    override fun getStudent(realm: Realm) : Student? {

        // Get student from the realm
        return realm.where(Student::class.java)
                .findFirst()
    }


}
