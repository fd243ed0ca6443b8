/*
 * Holds the three goal values returned by the goals update request.
 */
package com.caldefen.android.plyo.networking

data class ActivityStatGoals(val steps_goal: Int,
                             val heart_rate_goal: Int,
                             val gym_goal: Int)
