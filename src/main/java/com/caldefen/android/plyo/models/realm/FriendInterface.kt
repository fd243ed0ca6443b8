/*
 * Declares friend persistence: writes that report success as a Boolean, lookups by id or by text
 * prefix, and removal of the last record, each using a caller-supplied Realm.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmResults

interface FriendInterface {
    fun addFriend(realm: Realm, friend: Friend) : Boolean

    fun delFriend(realm: Realm, id: Int) : Boolean

    fun editFriend(realm: Realm, friend: Friend) : Boolean

    fun getFriend(realm: Realm, friendId: Int) : Friend?

    fun getFriendMatchingText(realm: Realm, matching_text: String) : Friend?

    fun getFriends(realm: Realm) : RealmResults<Friend>

    fun getFriendsMatchingText(realm: Realm, matching_text: String) : RealmResults<Friend>

    fun removeLastFriend(realm: Realm)
}
