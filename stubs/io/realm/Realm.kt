// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

import android.content.Context
import java.io.File

/** The typed view of one file: queries, inserts and deletes of the app's RealmObject classes. */
class Realm internal constructor(store: RealmStore) : BaseRealm(store) {

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> =
        RealmQuery(store, { store.all(clazz) }) { fieldName -> RealmStore.persistedField(clazz, fieldName)::get }

    /** Stores a managed copy of obj and returns it; a stored object with the same primary key makes it throw. */
    fun <E : RealmObject> copyToRealm(obj: E): E = store.copy(obj, update = false)

    /** Stores a managed copy of obj, or updates the stored object with the same primary key in place; returns it. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = store.copy(obj, update = true)

    fun deleteAll() = store.deleteAll()

    companion object {
        @Volatile private var filesDir: File? = null
        @Volatile private var defaultConfiguration: RealmConfiguration? = null

        /** Remembers the context's files dir and sets a default configuration (default.realm, version 0). */
        fun init(context: Context) {
            filesDir = context.filesDir
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        /** Opens the default configuration's file, first migrating it if its stored schema version is older. */
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration
                ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
            return RealmStore.open(configuration, migrate = true).realm
        }

        internal fun filesDir(): File =
            filesDir ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")
    }
}
