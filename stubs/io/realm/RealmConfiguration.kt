// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

import java.io.File

/** Which file (directory + name) to open, the schema version it must have and how to migrate to it. */
class RealmConfiguration private constructor(
    internal val path: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {

    /** The directory is the files dir of the context given to Realm.init, as on Android. */
    class Builder {
        private val directory: File = Realm.filesDir()
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(filename: String) = apply { name = filename }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(File(directory, name).absolutePath, schemaVersion, migration)
    }
}
