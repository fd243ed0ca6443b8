// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** Brings a stored file from oldVersion to newVersion through the dynamic API; runs inside a write transaction. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
