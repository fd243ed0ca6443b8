/*
 * Stores one day's activity totals and the points earned from them as a Realm record. The
 * companion reaches storage only through a DailyExerciseInterface and opens the default Realm on
 * each call, so writes go through DailyExerciseModel's transaction handling. Creation turns a step
 * count into steps_points using the current student's multiplier, and points() adds up the three
 * point categories.
 */
package com.caldefen.android.plyo.models.realm

import com.caldefen.android.plyo.getStartOfDay
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import kotlin.math.min

open class DailyExercise (
    @PrimaryKey open var id: Int = 0,
    open var date: Date = getStartOfDay(Date()),
    open var steps: Int = 0,
    open var elevated_heart_rate_minutes: Int = 0,
    open var gym_minutes: Int = 0,
    open var last_updated_steps_points: Int = 0,
    open var steps_points: Int = 0,
    open var last_updated_heart_rate_points: Int = 0,
    open var heart_rate_points: Int = 0,
    open var last_updated_gym_points: Int = 0,
    open var gym_points: Int = 0,
    open var completed_gym_goal: Boolean = false
) : RealmObject() {

    companion object{
        val daily_exercise_model : DailyExerciseInterface = DailyExerciseModel()
        var past_daily_exercises: ArrayList<DailyExercise> = arrayListOf()

        /**
         * Caps the steps that count toward points, so any count above 20000 earns the same as
         * 20000.
         */
        val steps_limit = 20000
        val heart_rate_limit = 60
        val gym_limit = 120

        fun today(): DailyExercise? {
            // The lookup matches the stored Date exactly, so this finds a record only if its date
            // equals the value getStartOfDay returns here.
            return getDailyExercise(getStartOfDay(Date()))
        }

        fun getDailyExercise(date: Date): DailyExercise? {
            val realm = Realm.getDefaultInstance()
            return daily_exercise_model.getDailyExercise(realm, date)
        }

        fun updateDailyExercise(steps: Int, date: Date) {
            val realm = Realm.getDefaultInstance()
            // Only looks up the day's record; nothing is updated or created
            daily_exercise_model.getDailyExercise(realm, date)
        }

        fun createDailyExercise(steps: Int, date: Date) {
            // A zero or negative count stores nothing; with no student returned below, nothing is
            // stored either.
            if (steps <= 0) { return }
            Student.getStudentFromRealm()?.let { student ->
                val daily_exercise = DailyExercise()
                daily_exercise.date = date
                daily_exercise.steps = steps
                // Integer division runs before scaling. For example, 850 steps gives 2, 30000
                // steps is capped to 20000 and gives 50, and the result is then multiplied by
                // pointsMultiplier and truncated by toInt.
                daily_exercise.steps_points = (min(steps_limit, steps) / 400 * student.pointsMultiplier).toInt()
                daily_exercise_model.addDailyExercise(Realm.getDefaultInstance(), daily_exercise)
            }
        }

    }


    /**
     * For example, 50 step points, 10 heart-rate points and 0 gym points give 60.
     */
    fun points() : Int {
        return steps_points + heart_rate_points + gym_points

    }


}
