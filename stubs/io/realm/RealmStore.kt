// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * The contents of one Realm file (one per directory and name), kept in memory for as long as the JVM lives:
 * the objects of each class, the dynamic tables, the schema version and the write lock. A class's objects are
 * held in one form at a time: typed objects once the typed view asked for the class, else the rows of its table
 * (named by the class's simple name, integer fields as Long); each view turns the other form into its own.
 */
internal class RealmStore(var schemaVersion: Long) {
    private val writeLock = ReentrantLock()
    private val objects = HashMap<Class<*>, ArrayList<RealmObject>>()
    val schema = RealmSchema(this)
    val realm = Realm(this)
    val dynamicRealm = DynamicRealm(this)
    // Each class's typed objects and their field values as the open write transaction found them
    private var before: HashMap<Class<*>, List<Pair<RealmObject, List<Any?>>>>? = null

    val isInTransaction: Boolean get() = writeLock.isHeldByCurrentThread

    fun beginTransaction() {
        check(!writeLock.isHeldByCurrentThread) {
            "The Realm is already in a write transaction. Nested transactions are not allowed."
        }
        writeLock.lock()
        synchronized(this) { before = objects.mapValuesTo(HashMap()) { snapshot(it.value) } }
    }

    fun commitTransaction() {
        checkInTransaction()
        before = null
        writeLock.unlock()
    }

    @Synchronized
    fun cancelTransaction() {
        checkInTransaction()
        val saved = before!!
        objects.values.flatten().forEach { it.realmDeleted = true }
        objects.clear()
        for ((clazz, stored) in saved) {
            objects[clazz] = stored.mapTo(ArrayList()) { (obj, values) ->
                persistedFields(clazz).forEachIndexed { i, field -> field.set(obj, values[i]) }
                obj.apply { realmDeleted = false }
            }
        }
        before = null
        writeLock.unlock()
    }

    private fun snapshot(stored: List<RealmObject>) =
        stored.map { obj -> obj to persistedFields(obj.javaClass).map { it.get(obj) } }

    fun checkInTransaction() = check(writeLock.isHeldByCurrentThread) {
        "Cannot modify managed objects outside of a write transaction."
    }

    @Synchronized
    fun <E : RealmObject> all(clazz: Class<E>): List<E> = typed(clazz).map(clazz::cast)

    @Synchronized
    fun <E : RealmObject> copy(obj: E, update: Boolean): E {
        checkInTransaction()
        if (obj.realmStore === this && obj.isValid) return obj
        val clazz = obj.javaClass
        val fields = persistedFields(clazz)
        val key = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        require(key != null || !update) { "A RealmObject with no @PrimaryKey cannot be updated: ${clazz.simpleName}" }
        val stored = typed(clazz)
        var target = key?.let { stored.firstOrNull { other -> key.get(other) == key.get(obj) } }?.let(clazz::cast)
        if (target == null) {
            target = clazz.getDeclaredConstructor().newInstance()
            target.realmStore = this
            stored.add(target)
        } else if (!update) {
            throw IllegalArgumentException("Primary key value already exists: ${key!!.get(obj)}")
        }
        for (field in fields) field.set(target, field.get(obj))
        return target
    }

    /** The typed objects of clazz, first made from the rows of its table (which then leave it) if those held them. */
    private fun typed(clazz: Class<*>): ArrayList<RealmObject> = objects.getOrPut(clazz) {
        val rows = schema.get(clazz.simpleName)?.rows ?: return@getOrPut ArrayList()
        val fields = persistedFields(clazz)
        val made = rows.mapTo(ArrayList()) { row ->
            (clazz.getDeclaredConstructor().newInstance() as RealmObject).also { obj ->
                obj.realmStore = this
                for (field in fields) {
                    val value = row.values[field.name]
                    field.set(obj, if (field.type == Int::class.java) (value as Long).toInt() else value)
                }
            }
        }
        rows.clear()
        before?.put(clazz, snapshot(made))
        made
    }

    /** The dynamic tables, once the typed objects of every class became rows of its table (made from the class if new). */
    fun tables(): RealmSchema {
        writeLock.lock()  // the rows are written as in a write transaction, whether one is open (a migration) or not
        try {
            synchronized(this) {
                for ((clazz, stored) in objects) {
                    val fields = persistedFields(clazz)
                    val key = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                    val table = schema.get(clazz.simpleName) ?: schema.create(clazz.simpleName).apply {
                        // The models' fields are all non-null, so required
                        for (field in fields) {
                            val attributes = if (field == key) arrayOf(REQUIRED, PRIMARY_KEY) else arrayOf(REQUIRED)
                            addField(field.name, field.type, *attributes)
                        }
                    }
                    for (obj in stored) {
                        val row = table.createRow(withKey = key != null, keyValue = key?.get(obj))
                        for (field in fields) {
                            val value = field.get(obj)
                            row.values[field.name] = if (value is Int) value.toLong() else value
                        }
                    }
                }
                objects.clear()
            }
        } finally {
            writeLock.unlock()
        }
        return schema
    }

    @Synchronized
    fun delete(obj: RealmObject) {
        checkInTransaction()
        check(obj.isValid) { "Object is no longer valid to operate on. Was it deleted?" }
        if (obj is DynamicRealmObject) obj.schema.rows.removeIf { it === obj }
        else objects[obj.javaClass]?.removeIf { it === obj }
        obj.realmDeleted = true
    }

    @Synchronized
    fun deleteAll() {
        checkInTransaction()
        val all = objects.values.flatten() + schema.tables.values.flatMap { it.rows }
        all.forEach { it.realmDeleted = true }
        objects.clear()
        schema.tables.values.forEach { it.rows.clear() }
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        /**
         * A file not seen before is created empty at the configuration's version. With migrate, a file whose
         * stored version is older is migrated in a write transaction through its dynamic view.
         */
        fun open(configuration: RealmConfiguration, migrate: Boolean): RealmStore = synchronized(stores) {
            val store = stores.getOrPut(configuration.path) { RealmStore(configuration.schemaVersion) }
            val oldVersion = store.schemaVersion
            if (migrate && oldVersion != configuration.schemaVersion) {
                require(oldVersion < configuration.schemaVersion) {
                    "Provided schema version ${configuration.schemaVersion} is less than last set version $oldVersion."
                }
                val migration = configuration.migration ?: throw IllegalStateException(
                    "Migration is required: schema version changed from $oldVersion to ${configuration.schemaVersion}")
                store.beginTransaction()
                try {
                    migration.migrate(store.dynamicRealm, oldVersion, configuration.schemaVersion)
                    store.schemaVersion = configuration.schemaVersion
                } finally {
                    store.commitTransaction()
                }
            }
            store
        }

        /** The stored fields of a model class: its own and inherited fields below RealmObject, except @Ignore'd ones. */
        fun persistedFields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            generateSequence<Class<*>>(clazz) { it.superclass }
                .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter {
                    !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic &&
                        !it.isAnnotationPresent(Ignore::class.java)
                }
                .onEach { it.isAccessible = true }
                .toList()
        }

        fun persistedField(clazz: Class<*>, name: String): Field = persistedFields(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")
    }
}
