// Stand-in for Realm Java (io.realm): its native library (librealm-jni.so) is built for Android only and
// cannot load on the JVM, so the app runs on this in-memory replacement, written from the app's calls.
package io.realm

import java.util.Date

/**
 * Conditions on the fields of one class, evaluated on the stored objects when findAll/findFirst runs.
 * Consecutive conditions are joined by AND; or() starts an alternative within the current group.
 */
class RealmQuery<E : RealmObject> internal constructor(
    private val store: RealmStore,
    private val source: () -> List<E>,
    // Resolves a field name (throwing IllegalArgumentException for an unknown one) to a reader of its value
    private val reader: (String) -> (E) -> Any?
) {
    // Open groups, innermost last; a group is a list of alternatives, an alternative a list of conditions.
    private val groups = mutableListOf(newGroup())
    private var order: Comparator<E>? = null

    fun equalTo(fieldName: String, value: Int) = add(fieldName) { compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: String) = add(fieldName) { compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Boolean) = add(fieldName) { compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Date) = add(fieldName) { compare(it, value) == 0 }

    /** Both ends included. */
    fun between(fieldName: String, from: Date, to: Date) =
        add(fieldName) { (compare(it, from) ?: -1) >= 0 && (compare(it, to) ?: 1) <= 0 }

    fun greaterThan(fieldName: String, value: Int) = add(fieldName) { (compare(it, value) ?: 0) > 0 }

    fun greaterThanOrEqualTo(fieldName: String, value: Int) = add(fieldName) { (compare(it, value) ?: -1) >= 0 }

    fun lessThan(fieldName: String, value: Int) = add(fieldName) { (compare(it, value) ?: 0) < 0 }

    fun lessThanOrEqualTo(fieldName: String, value: Int) = add(fieldName) { (compare(it, value) ?: 1) <= 0 }

    fun beginsWith(fieldName: String, value: String, casing: Case) =
        add(fieldName) { it is String && it.startsWith(value, ignoreCase = casing == Case.INSENSITIVE) }

    fun `in`(fieldName: String, values: Array<Int>) = add(fieldName) { field -> values.any { compare(field, it) == 0 } }

    fun beginGroup() = apply { groups.add(newGroup()) }

    fun or() = apply { groups.last().add(mutableListOf()) }

    fun endGroup(): RealmQuery<E> {
        check(groups.size > 1) { "endGroup() without a matching beginGroup()" }
        val group = groups.removeAt(groups.size - 1)
        return add { matches(group, it) }
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        val read = reader(fieldName)
        @Suppress("UNCHECKED_CAST")
        val ascending = Comparator<E> { a, b -> compareValues(read(a) as Comparable<Any>?, read(b) as Comparable<Any>?) }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
        return this
    }

    fun findAll(): RealmResults<E> {
        check(groups.size == 1) { "beginGroup() without a matching endGroup()" }
        val found = source().filter { matches(groups[0], it) }
        return RealmResults(store, order?.let { found.sortedWith(it) } ?: found)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun newGroup() = mutableListOf(mutableListOf<(E) -> Boolean>())

    private fun matches(group: List<List<(E) -> Boolean>>, obj: E) = group.any { conditions -> conditions.all { it(obj) } }

    private fun add(condition: (E) -> Boolean) = apply { groups.last().last().add(condition) }

    private fun add(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val read = reader(fieldName)
        return add { test(read(it)) }
    }

    /** Order of a stored value against a query value, or null when they can't be compared (e.g. null, other type). */
    private fun compare(stored: Any?, value: Any): Int? = when {
        stored is Number && value is Number -> stored.toDouble().compareTo(value.toDouble())
        stored is String && value is String -> stored.compareTo(value)
        stored is Boolean && value is Boolean -> stored.compareTo(value)
        stored is Date && value is Date -> stored.compareTo(value)
        else -> null
    }
}
