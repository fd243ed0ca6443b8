/*
 * Contract for saving a DailyExercise and finding one by date, using a Realm the caller supplies.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import java.util.Date

interface DailyExerciseInterface {
    fun addDailyExercise(realm: Realm, daily_exercise: DailyExercise) : Boolean

    fun getDailyExercise(realm: Realm, date: Date) : DailyExercise?
}
