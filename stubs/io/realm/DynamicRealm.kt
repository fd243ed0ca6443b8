// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** The untyped view of one file: tables named by class, rows of field values, and their editable schema. */
class DynamicRealm internal constructor(store: RealmStore) : BaseRealm(store) {

    val schema: RealmSchema get() = store.tables()

    /** Adds a row to a class without a primary key. */
    fun createObject(className: String): DynamicRealmObject = table(className).createRow(withKey = false, keyValue = null)

    /** Adds a row with this primary key value; a row with the same value makes it throw. */
    fun createObject(className: String, primaryKeyValue: Any?): DynamicRealmObject =
        table(className).createRow(withKey = true, keyValue = primaryKeyValue)

    fun where(className: String): RealmQuery<DynamicRealmObject> {
        val table = table(className)
        return RealmQuery(store, { table.rows.toList() }, table::reader)
    }

    private fun table(className: String) =
        schema.get(className) ?: throw IllegalArgumentException("Class does not exist in the Realm: $className")

    companion object {
        /** Opens the configuration's file as it is, without migrating it (a new file gets the configuration's version). */
        fun getInstance(configuration: RealmConfiguration): DynamicRealm =
            RealmStore.open(configuration, migrate = false).dynamicRealm
    }
}
