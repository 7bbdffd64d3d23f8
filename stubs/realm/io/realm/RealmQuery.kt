// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. A query by
// field names (one link deep, as "link.field"), run over the store when its results are asked for.
package io.realm

class RealmQuery<E> internal constructor(internal val source: QuerySource<E>) {
    private val conditions = mutableListOf<(E) -> Boolean>()
    private var sortField: String? = null

    /**
     * Only the field name is checked; a value of the wrong type simply fails to match, where Realm
     * throws IllegalArgumentException.
     */
    private fun where(fieldName: String, test: (Any?) -> Boolean) = apply {
        source.check(fieldName)
        conditions += { test(source.value(it, fieldName)) }
    }

    fun equalTo(fieldName: String, value: String?) = where(fieldName) { it == value }
    fun equalTo(fieldName: String, value: Boolean) = where(fieldName) { it == value }
    fun notEqualTo(fieldName: String, value: String?) = where(fieldName) { it != value }
    fun isNull(fieldName: String) = where(fieldName) { it == null }
    fun isNotNull(fieldName: String) = where(fieldName) { it != null }

    /** Ascending, nulls first. */
    fun sort(fieldName: String) = apply {
        source.check(fieldName)
        sortField = fieldName
    }

    internal fun run(): List<E> = source.store.read {
        val found = source.rows().filter { row -> conditions.all { it(row) } }
        sortField?.let { field ->
            @Suppress("UNCHECKED_CAST")
            found.sortedWith(compareBy(nullsFirst()) { source.value(it, field) as Comparable<Any>? })
        } ?: found
    }

    fun findAll(): RealmResults<E> = RealmResults(this, run())
    /**
     * The query runs at once and the results come back already loaded, whereas Realm returns
     * results that are filled in later on a looper thread.
     */
    fun findAllAsync(): RealmResults<E> = findAll()
    fun findFirst(): E? = run().firstOrNull()
    fun count(): Long = run().size.toLong()

    /** An invalid placeholder whose toFlow() follows this query's first result. */
    fun findFirstAsync(): E = source.placeholder(this)
}

internal abstract class QuerySource<E>(val store: RealmStore) {
    abstract fun rows(): List<E>
    abstract fun value(row: E, path: String): Any?
    abstract fun check(path: String)
    abstract fun delete(rows: Collection<E>)
    open fun placeholder(query: RealmQuery<E>): E = throw UnsupportedOperationException()
    /** Grows with every commit that can change this source's rows. */
    open fun version(): Long = store.changes.value
}

internal class TypedSource<E>(store: RealmStore, private val type: Class<E>) : QuerySource<E>(store) {
    override fun version() = store.versionOf(type)

    @Suppress("UNCHECKED_CAST")
    override fun rows() = store.table(type).objects.values.toList() as List<E>

    override fun value(row: E, path: String): Any? {
        val linkName = path.substringBefore('.', "")
        if (linkName.isEmpty()) return store.table(type).fields.getValue(path).get(row as Any)
        val link = store.table(type).fields.getValue(linkName).get(row as Any) ?: return null
        return store.table(link.javaClass).fields.getValue(path.substringAfter('.')).get(link)
    }

    override fun check(path: String) {
        val parts = path.split('.')
        val field = requireNotNull(store.table(type).fields[parts[0]]) { "Invalid field name: '${parts[0]}' in ${type.simpleName}" }
        if (parts.size > 1) {
            // Paths through a list field, or more than one link deep, are rejected here, though
            // Realm queries them.
            require(field.type == FieldType.OBJECT && parts.size == 2) { "Invalid query path: '$path'" }
            requireNotNull(store.table(field.target!!).fields[parts[1]]) { "Invalid field name: '${parts[1]}' in ${field.target.simpleName}" }
        }
    }

    override fun delete(rows: Collection<E>) = store.deleteObjects(rows.map { it as RealmObject })

    override fun placeholder(query: RealmQuery<E>): E {
        val placeholder = store.table(type).newInstance()
        placeholder.realmStore = store
        placeholder.realmDeleted = true
        store.read { store.asyncQueries[placeholder] = query }
        @Suppress("UNCHECKED_CAST")
        return placeholder as E
    }
}

internal class RawSource(store: RealmStore, private val className: String) : QuerySource<DynamicRealmObject>(store) {
    override fun rows() = store.rawRows(className).map { DynamicRealmObject(store, it) }
    override fun value(row: DynamicRealmObject, path: String): Any? = path.split('.').fold<String, Any?>(row) { obj, name ->
        (obj as DynamicRealmObject?)?.get(name)
    }
    override fun check(path: String) {
        requireNotNull(store.rawTable(className)?.schema?.fields?.get(path.substringBefore('.'))) { "Invalid field name: '$path' in $className" }
    }
    override fun delete(rows: Collection<DynamicRealmObject>) = store.deleteRawRows(rows.map { it.row })
}
