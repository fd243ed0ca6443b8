/*
 * Realm-backed DailyExerciseInterface, where each write runs in its own transaction.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import java.util.Date

class DailyExerciseModel : DailyExerciseInterface {
    override fun addDailyExercise(realm: Realm, daily_exercise: DailyExercise): Boolean {
        try {
            realm.beginTransaction()
            // Inserts the record, or replaces the stored one with the same primary key.
            realm.copyToRealmOrUpdate(daily_exercise)
            realm.commitTransaction()
        } catch (error: Exception) {
            println(error)
            // Cancelling leaves the Realm out of a transaction, so later writes on it can begin;
            // the caller only sees false.
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
        return true
    }

    override fun getDailyExercise(realm: Realm, date: Date): DailyExercise? {
        // Returns null when no record has exactly this date.
        return realm.where(DailyExercise::class.java).equalTo("date", date).findFirst()
    }
}
