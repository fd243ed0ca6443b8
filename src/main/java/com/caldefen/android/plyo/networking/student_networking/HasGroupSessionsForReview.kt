/*
 * Holds one boolean flag telling whether any group sessions await review.
 */
package com.caldefen.android.plyo.networking.student_networking

data class HasGroupSessionsForReview (
        val has_group_sessions_for_review: Boolean
)
