// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** What the typed and the dynamic view of one file share: its write transaction. */
abstract class BaseRealm internal constructor(internal val store: RealmStore) {

    /** Throws IllegalStateException if this thread already has a transaction open; waits while another thread writes. */
    fun beginTransaction() = store.beginTransaction()

    fun commitTransaction() = store.commitTransaction()

    /** Undoes what the open write transaction changed in the typed objects, and ends it. */
    fun cancelTransaction() = store.cancelTransaction()

    val isInTransaction: Boolean get() = store.isInTransaction

    /** The store stays in memory for as long as the JVM lives, so an instance holds nothing to release. */
    fun close() {}
}
