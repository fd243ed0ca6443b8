// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** The classes (tables) of a file, as the dynamic API sees them. */
class RealmSchema internal constructor(private val store: RealmStore) {
    internal val tables = LinkedHashMap<String, RealmObjectSchema>()

    /** Null when the file has no such class. */
    fun get(className: String): RealmObjectSchema? = tables[className]

    fun create(className: String): RealmObjectSchema {
        store.checkInTransaction()
        require(className !in tables) { "Class already exists: $className" }
        return RealmObjectSchema(store, className).also { tables[className] = it }
    }

    /** Removes the class together with all its objects. */
    fun remove(className: String) {
        store.checkInTransaction()
        val table = tables.remove(className)
            ?: throw IllegalArgumentException("Cannot remove class because it is not in this Realm: $className")
        table.rows.forEach { it.realmDeleted = true }
    }
}
