// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** Extra properties of a field added through the dynamic schema API. */
enum class FieldAttribute { PRIMARY_KEY, REQUIRED }
