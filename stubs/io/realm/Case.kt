// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/** Whether string conditions compare letters with or without regard to case. */
enum class Case { SENSITIVE, INSENSITIVE }
