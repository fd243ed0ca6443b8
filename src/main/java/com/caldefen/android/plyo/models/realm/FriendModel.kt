/*
 * Realm implementation of FriendInterface. Every write opens, commits or cancels its own
 * transaction on the Realm passed in, so callers must not already be inside one. Failures in the
 * Boolean methods are printed and turned into false, while removeLastFriend has no such handling.
 * Queries return live Realm objects or results tied to that Realm.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

class FriendModel : FriendInterface {
    override fun removeLastFriend(realm: Realm) {
        realm.beginTransaction()
        // last(null) yields null on an empty table, so the delete is skipped and the empty
        // transaction still commits.
        getLastFriend(realm)?.deleteFromRealm()
        realm.commitTransaction()
    }

    override fun addFriend(realm: Realm, friend: Friend): Boolean {
        try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(friend)
            realm.commitTransaction()
        } catch (error: Exception) {
            println(error)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
        return true
    }

    override fun delFriend(realm: Realm, id: Int): Boolean {
        try {
            realm.beginTransaction()
            val result = realm.where(Friend::class.java).equalTo("id", id).findFirst()
            // An unknown id deletes nothing and still returns true.
            result?.deleteFromRealm()
            realm.commitTransaction()
        } catch (error: Exception) {
            println(error)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
        return true
    }

    override fun editFriend(realm: Realm, friend: Friend): Boolean {
        try {
            realm.beginTransaction()
            // Replaces the stored friend that has the same id.
            realm.copyToRealmOrUpdate(friend)
            realm.commitTransaction()
        } catch (error: Exception) {
            println(error)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
        return true
    }

    override fun getFriendMatchingText(realm: Realm, matching_text: String): Friend? {
        // Case-insensitive prefix match on email or name: "jo" matches a name "John" or an email
        // starting with "JO". Returns the first match, or null.
        return realm.where(Friend::class.java).beginGroup()
                .beginsWith("email", matching_text, Case.INSENSITIVE)
                .or()
                .beginsWith("name", matching_text, Case.INSENSITIVE)
                .endGroup()
                .findFirst()
    }

    override fun getFriendsMatchingText(realm: Realm, matching_text: String): RealmResults<Friend> {
        return realm.where(Friend::class.java).beginGroup()
                .beginsWith("email", matching_text, Case.INSENSITIVE)
                .or()
                .beginsWith("name", matching_text, Case.INSENSITIVE)
                .endGroup()
                .findAll()
    }

    override fun getFriend(realm: Realm, friendId: Int): Friend? {
        return realm.where(Friend::class.java).equalTo("id", friendId).findFirst()
    }

    fun getLastFriend(realm: Realm): Friend? {
        // With no sort applied, "last" follows the order Realm returns results in.
        return realm.where(Friend::class.java).findAll().last(null)
    }

    override fun getFriends(realm: Realm): RealmResults<Friend> {
        return realm.where(Friend::class.java).findAll()
    }
}
