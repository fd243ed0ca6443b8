// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/**
 * Base of the stored classes. Objects returned by queries and by copyToRealm* are the stored (managed) objects
 * themselves, so field changes made on them (inside a transaction, as Realm requires) are what the store holds.
 */
abstract class RealmObject {
    @Transient internal var realmStore: RealmStore? = null
    @Transient internal var realmDeleted = false

    /** False once the object was deleted from its Realm; an object that was never stored is valid. */
    val isValid: Boolean get() = !realmDeleted

    fun deleteFromRealm() {
        val store = realmStore ?: throw IllegalArgumentException("Object not managed by Realm, so it cannot be removed.")
        store.delete(this)
    }
}
