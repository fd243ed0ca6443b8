// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

import java.util.Date

/**
 * One class of the dynamic API: its fields and its rows. Changes apply to every existing row at once; a new
 * field gives each row its default: 0 / 0.0 / "" / false / Date(0) when the field is required (primitive types
 * always are), null otherwise, an empty list for list fields.
 */
class RealmObjectSchema internal constructor(private val store: RealmStore, private val className: String) {

    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    internal class Field(val required: Boolean, val primaryKey: Boolean, val newValue: () -> Any?)

    internal val fields = LinkedHashMap<String, Field>()
    internal val rows = ArrayList<DynamicRealmObject>()

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema {
        defaultOf(fieldType)
        val primaryKey = FieldAttribute.PRIMARY_KEY in attributes
        require(!primaryKey || fields.values.none { it.primaryKey }) { "A primary key is already defined for $className" }
        val required = fieldType.isPrimitive || FieldAttribute.REQUIRED in attributes
        return add(fieldName, Field(required, primaryKey) { if (required) defaultOf(fieldType) else null })
    }

    /** A list of links to objects of objectSchema's class. */
    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema?): RealmObjectSchema {
        requireNotNull(objectSchema) { "A list field needs the schema of the class it links to: $fieldName" }
        return add(fieldName, Field(required = true, primaryKey = false) { ArrayList<DynamicRealmObject>() })
    }

    /** A list of primitive values. */
    fun addRealmListField(fieldName: String, primitiveType: Class<*>): RealmObjectSchema {
        defaultOf(primitiveType)
        return add(fieldName, Field(required = true, primaryKey = false) { ArrayList<Any?>() })
    }

    fun hasField(fieldName: String) = fieldName in fields

    fun removeField(fieldName: String) = apply {
        store.checkInTransaction()
        fields.remove(fieldName) ?: throw IllegalArgumentException("Field name doesn't exist on object '$className': $fieldName")
        rows.forEach { it.values.remove(fieldName) }
    }

    /** Keeps the values; the new name must not be taken. */
    fun renameField(currentFieldName: String, newFieldName: String) = apply {
        store.checkInTransaction()
        require(newFieldName !in fields) { "Field already exists in '$className': $newFieldName" }
        val field = fields.remove(currentFieldName)
            ?: throw IllegalArgumentException("Field name doesn't exist on object '$className': $currentFieldName")
        fields[newFieldName] = field
        rows.forEach { it.values[newFieldName] = it.values.remove(currentFieldName) }
    }

    /** Runs function on every object of this class. */
    fun transform(function: Function) = apply { rows.toList().forEach(function::apply) }

    internal fun createRow(withKey: Boolean, keyValue: Any?): DynamicRealmObject {
        store.checkInTransaction()
        val key = fields.entries.firstOrNull { it.value.primaryKey }?.key
        val value = if (keyValue is Int) keyValue.toLong() else keyValue
        if (withKey) {
            requireNotNull(key) { "$className has no primary key" }
            require(rows.none { it.values[key] == value }) { "Primary key value already exists: $keyValue" }
        } else {
            require(key == null) { "$className has a primary key, use 'createObject(String, Object)' instead." }
        }
        val row = DynamicRealmObject(this)
        row.realmStore = store
        fields.forEach { (name, field) -> row.values[name] = field.newValue() }
        if (key != null) row.values[key] = value
        rows.add(row)
        return row
    }

    internal fun reader(fieldName: String): (DynamicRealmObject) -> Any? {
        require(hasField(fieldName)) { "Invalid query: field '$fieldName' not found in class '$className'." }
        return { it.values[fieldName] }
    }

    private fun add(fieldName: String, field: Field) = apply {
        store.checkInTransaction()
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = field
        rows.forEach { it.values[fieldName] = field.newValue() }
    }

    /** The value a required field of this type starts with; throws for a type Realm can't store. */
    private fun defaultOf(type: Class<*>): Any = when (type.kotlin.javaObjectType) {
        Int::class.javaObjectType, Long::class.javaObjectType, Short::class.javaObjectType, Byte::class.javaObjectType -> 0L
        Double::class.javaObjectType -> 0.0
        Float::class.javaObjectType -> 0f
        Boolean::class.javaObjectType -> false
        String::class.java -> ""
        Date::class.java -> Date(0)
        else -> throw IllegalArgumentException("Realm doesn't support this field type: ${type.name}")
    }
}
