// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** The objects a query found, in query order (a snapshot taken when the query ran). */
class RealmResults<E : RealmObject> internal constructor(
    private val store: RealmStore,
    private val items: List<E>
) : AbstractList<E>() {

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    /** Deletes every object of the results that is still stored; true if any was. */
    fun deleteAllFromRealm(): Boolean {
        store.checkInTransaction()
        val stored = items.filter { it.isValid }
        stored.forEach(store::delete)
        return stored.isNotEmpty()
    }

    fun last(defaultValue: E?): E? = if (items.isEmpty()) defaultValue else items[items.size - 1]
}
