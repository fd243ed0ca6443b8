package com.caldefen.android.plyo.models.realm.session

import io.realm.Realm

/**
 * Operations on sessions stored in a local realm instance.
 */

interface SessionInterface {
    /**
     * Each operation takes the realm to work on from its caller.
     */
    fun addSession(realm : Realm, session: Session): Boolean
    fun editSession(realm : Realm, session: Session): Boolean
    fun delSession(realm: Realm, id: Int): Boolean
    fun getSession(realm: Realm, sessionId: Int) : Session?
}
