/*
 * Realm record for a friend, keyed by id. The companion loads all friends through a
 * FriendInterface on the default Realm and copies them into a plain list.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Friend(
    @PrimaryKey open var id: Int=0,
    open var email: String = "",
    open var name: String = ""
) : RealmObject()
{
    /**
     * Builds a new, unmanaged Friend, with any field not passed keeping this object's value.
     */
    fun copy(id: Int = this.id, email: String = this.email, name: String = this.name): Friend {
        return Friend(id, email, name)
    }

    companion object {
        val friend_model: FriendInterface = FriendModel()

        fun createRealmFriend(id: Int, email: String, name: String): Friend {
            return Friend(id, email, name)
        }

        fun friends(): ArrayList<Friend> {
            val realm = Realm.getDefaultInstance()
            // The ArrayList is a snapshot taken at call time, so it does not grow when friends are
            // added later.
            return ArrayList(friend_model.getFriends(realm))
        }
    }
}
