// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

/**
 * One row of a dynamic table. Integer fields hold Long values whatever integer class they were declared with,
 * so get() returns a Long for them; getInt narrows it.
 */
class DynamicRealmObject internal constructor(internal val schema: RealmObjectSchema) : RealmObject() {
    internal val values = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <E> get(fieldName: String): E = value(fieldName) as E

    fun getString(fieldName: String): String? = value(fieldName) as String?

    fun getInt(fieldName: String): Int = (value(fieldName) as Long).toInt()

    fun getDouble(fieldName: String): Double = value(fieldName) as Double

    fun getFloat(fieldName: String): Float = value(fieldName) as Float

    fun getBoolean(fieldName: String): Boolean = value(fieldName) as Boolean

    fun setString(fieldName: String, value: String?) = set(fieldName, value)

    fun setInt(fieldName: String, value: Int) = set(fieldName, value.toLong())

    fun setDouble(fieldName: String, value: Double) = set(fieldName, value)

    fun setFloat(fieldName: String, value: Float) = set(fieldName, value)

    fun setBoolean(fieldName: String, value: Boolean) = set(fieldName, value)

    private fun value(fieldName: String): Any? {
        check(isValid) { "Object is no longer valid to operate on. Was it deleted?" }
        require(schema.hasField(fieldName)) { "Field not found: $fieldName" }
        return values[fieldName]
    }

    private fun set(fieldName: String, value: Any?) {
        realmStore?.checkInTransaction()
        check(isValid) { "Object is no longer valid to operate on. Was it deleted?" }
        val field = schema.fields[fieldName] ?: throw IllegalArgumentException("Field not found: $fieldName")
        require(value != null || !field.required) { "Trying to set non-nullable field '$fieldName' to null." }
        values[fieldName] = value
    }
}
