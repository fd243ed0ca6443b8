/*
 * Implements SessionInterface with reads and writes of Session objects on a Realm supplied by the
 * caller, which is never closed here. Each write runs inside a transaction. On any exception it
 * prints the error, cancels the open transaction and returns false. It returns true after a
 * commit.
 */
package com.caldefen.android.plyo.models.realm.session

import io.realm.Realm

class SessionModel: SessionInterface {

    /**
     * addSession and editSession run the same upsert: copyToRealmOrUpdate inserts a new object or
     * replaces the one with the same primary key.
     */
    override fun addSession(realm: Realm, session: Session): Boolean {

        try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(session)
            realm.commitTransaction()
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }

        return true
    }

    override fun delSession(realm: Realm, id: Int): Boolean {
        try {
            realm.beginTransaction()
            // Deletes every Session whose id matches. When nothing matches, it still commits and
            // returns true.
            realm.where(Session::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
            realm.commitTransaction()
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }

        return true
    }

    override fun editSession(realm: Realm, session: Session): Boolean {

        try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(session)
            realm.commitTransaction()
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }

        return true
    }

    /**
     * Reads need no transaction, and the result is null when no Session has that id.
     */
    override fun getSession(realm: Realm, sessionId: Int): Session? {
        return realm
            .where(Session::class.java)
            .equalTo("id", sessionId)
            .findFirst()
    }
}
