// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. The store
// behind every Realm of one configuration: typed objects kept by primary key, untyped rows for the
// classes that no typed code has asked for yet (and for migrations), one lock for all access,
// all-or-nothing transactions, and a JSON file under the app's files directory that every commit
// rewrites together with the schema version.
package io.realm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Date
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.MutableStateFlow

enum class FieldType { STRING, BOOLEAN, INT, LONG, DOUBLE, FLOAT, DATE, OBJECT, LIST }

class FieldSchema(var type: FieldType, var target: String? = null, var nullable: Boolean = true, var indexed: Boolean = false)

class TableSchema(val name: String) {
    val fields = LinkedHashMap<String, FieldSchema>()
    var primaryKey: String? = null
}

/** An untyped row: a link holds the linked row, a list holds rows. */
class RawRow(val table: RawTable) {
    val values = LinkedHashMap<String, Any?>()

    fun field(name: String): FieldSchema =
        requireNotNull(table.schema.fields[name]) { "Field '$name' does not exist in class '${table.schema.name}'." }
}

class RawTable(val schema: TableSchema) {
    val rows = mutableListOf<RawRow>()
}

class TypedField(val field: Field, val type: FieldType, val target: Class<*>?) {
    val name: String = field.name
    fun get(obj: Any): Any? = field.get(obj)
    fun set(obj: Any, value: Any?) = field.set(obj, value)
}

class TypedTable(val type: Class<*>) {
    val fields: Map<String, TypedField>
    val primaryKey: TypedField?
    val objects = LinkedHashMap<Any, RealmObject>()

    init {
        val found = LinkedHashMap<String, TypedField>()
        var current: Class<*>? = type
        while (current != null && current != RealmObject::class.java && current != Any::class.java) {
            for (field in current.declaredFields) {
                // A field marked with Realm's @Ignore annotation is still stored here, though
                // Realm leaves it out.
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || field.isSynthetic) continue
                val (fieldType, target) = typeOf(field) ?: continue
                field.isAccessible = true
                found.putIfAbsent(field.name, TypedField(field, fieldType, target))
            }
            current = current.superclass
        }
        fields = found
        primaryKey = found.values.firstOrNull { it.field.isAnnotationPresent(PrimaryKey::class.java) }
    }

    /**
     * Objects of a class with no primary key are keyed by their own identity, so
     * copyToRealmOrUpdate accepts them, where Realm throws IllegalArgumentException for such a
     * class.
     */
    fun key(obj: Any): Any = primaryKey?.get(obj) ?: obj

    fun newInstance(): RealmObject = type.getDeclaredConstructor().let {
        it.isAccessible = true
        it.newInstance() as RealmObject
    }

    fun schema(): TableSchema = TableSchema(type.simpleName).also { schema ->
        schema.primaryKey = primaryKey?.name
        fields.values.forEach {
            schema.fields[it.name] = FieldSchema(it.type, it.target?.simpleName, !it.field.type.isPrimitive, it.field.isAnnotationPresent(Index::class.java))
        }
    }

    private companion object {
        fun typeOf(field: Field): Pair<FieldType, Class<*>?>? = when (val t = field.type) {
            String::class.java -> FieldType.STRING to null
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> FieldType.BOOLEAN to null
            Integer.TYPE, Integer::class.java -> FieldType.INT to null
            java.lang.Long.TYPE, java.lang.Long::class.java -> FieldType.LONG to null
            java.lang.Double.TYPE, java.lang.Double::class.java -> FieldType.DOUBLE to null
            java.lang.Float.TYPE, java.lang.Float::class.java -> FieldType.FLOAT to null
            Date::class.java -> FieldType.DATE to null
            RealmList::class.java -> FieldType.LIST to ((field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>)
            else -> if (RealmObject::class.java.isAssignableFrom(t)) FieldType.OBJECT to t else null
        }
    }
}

/**
 * Managed objects here are plain objects with no thread check: setting a field outside a
 * transaction or from another thread does not throw as it does in Realm, and the value is written
 * out at the next commit's persist.
 */
class RealmStore(private val config: RealmConfiguration) {
    private val lock = ReentrantLock()
    val changes = MutableStateFlow(0L)
    private val tableVersions = HashMap<Class<*>, Long>()
    private var version = config.schemaVersion
    private val raw = LinkedHashMap<String, RawTable>()
    private val typed = LinkedHashMap<String, TypedTable>()
    private val rawToTyped = IdentityHashMap<RawRow, RealmObject>()
    private var transaction: Transaction? = null
    val asyncQueries = WeakHashMap<RealmObject, RealmQuery<*>>()

    private class Transaction {
        val saved = IdentityHashMap<RealmObject, Array<Any?>>()
        val tables = LinkedHashMap<TypedTable, List<Pair<Any, RealmObject>>>()
        val added = mutableListOf<RealmObject>()
    }

    init {
        if (config.file.exists()) load()
        if (version < config.schemaVersion) {
            // With no migration this throws IllegalStateException, where Realm throws
            // RealmMigrationNeededException; only the version number is compared, so a changed
            // schema with an unchanged version goes unnoticed, which Realm rejects.
            val migration = checkNotNull(config.migration) { "Migration is required from version $version to ${config.schemaVersion}." }
            migration.migrate(DynamicRealm(this), version, config.schemaVersion)
            version = config.schemaVersion
            persist()
        }
        check(version == config.schemaVersion) { "The stored schema version $version is newer than ${config.schemaVersion}." }
    }

    fun <T> read(block: () -> T): T = lock.withLock(block)

    val inTransaction get() = lock.isHeldByCurrentThread && transaction != null

    fun checkInTransaction() = check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }

    /** Runs [block] as one transaction: committed and written to the file, or discarded whole. */
    fun <T> write(block: () -> T): T = lock.withLock {
        // A write started inside another one runs as part of the outer transaction, while Realm
        // throws when a transaction is begun while one is already open.
        if (transaction != null) return block()
        val tx = Transaction()
        transaction = tx
        typed.values.forEach { record(tx, it) }
        try {
            val result = block()
            normalize()
            persist()
            transaction = null
            // As in Realm, listeners hear of a commit only when it changed something.
            val changed = changedTables(tx)
            if (changed.isNotEmpty()) {
                changed.forEach { tableVersions.merge(it, 1L, Long::plus) }
                changes.value++
            }
            result
        } catch (t: Throwable) {
            rollback(tx)
            transaction = null
            throw t
        }
    }

    private fun changedTables(tx: Transaction): Set<Class<*>> = buildSet {
        tx.added.forEach { add(it.javaClass) }
        for (table in typed.values) {
            val before = tx.tables[table]
            if (before == null && table.objects.isNotEmpty() ||
                before != null && (before.size != table.objects.size || before.any { (key, obj) -> table.objects[key] !== obj })) add(table.type)
        }
        for ((obj, values) in tx.saved) {
            if (table(obj.javaClass).fields.values.withIndex().any { (i, f) -> snapshot(f, obj) != values[i] }) add(obj.javaClass)
        }
    }

    /** How many commits changed [type]'s objects or the objects they link to. */
    fun versionOf(type: Class<*>): Long = lock.withLock {
        val seen = HashSet<Class<*>>()
        fun count(t: Class<*>): Long = if (!seen.add(t)) 0 else (tableVersions[t] ?: 0) + table(t).fields.values.mapNotNull { it.target }.sumOf(::count)
        count(type)
    }

    /** [f]'s value on [obj], a list copied so that later changes leave it as it was. */
    private fun snapshot(f: TypedField, obj: RealmObject) = f.get(obj).let { if (it is RealmList<*>) ArrayList(it) else it }

    private fun record(tx: Transaction, table: TypedTable) {
        tx.tables[table] = table.objects.entries.map { it.key to it.value }
        table.objects.values.forEach { obj -> tx.saved[obj] = table.fields.values.map { f -> snapshot(f, obj) }.toTypedArray() }
    }

    /**
     * Only typed tables and objects are restored; untyped rows changed in the transaction keep
     * their changes, while Realm discards every change of a cancelled transaction.
     */
    private fun rollback(tx: Transaction) {
        tx.added.forEach { it.realmStore = null }
        for ((table, entries) in tx.tables) {
            table.objects.clear()
            entries.forEach { (key, obj) -> table.objects[key] = obj }
        }
        for ((obj, values) in tx.saved) {
            val table = table(obj.javaClass)
            table.fields.values.forEachIndexed { i, f ->
                val value = values[i]
                if (value is ArrayList<*> && f.type == FieldType.LIST) {
                    @Suppress("UNCHECKED_CAST")
                    val list = (f.get(obj) as RealmList<Any?>?) ?: RealmList<Any?>().also { f.set(obj, it) }
                    list.clear()
                    list.addAll(value)
                } else f.set(obj, value)
            }
            obj.realmStore = this
            obj.realmDeleted = false
        }
    }

    /** The typed table of [type], made at first use from the untyped rows of its class. */
    fun table(type: Class<*>): TypedTable = lock.withLock {
        typed[type.simpleName]?.let { return it }
        val table = TypedTable(type)
        typed[type.simpleName] = table
        val rows = raw.remove(type.simpleName)?.rows.orEmpty()
        for (row in rows) {
            val obj = table.newInstance()
            table.primaryKey?.let { pk -> fromRaw(row.values[pk.name], pk)?.let { pk.set(obj, it) } }
            obj.realmStore = this
            rawToTyped[row] = obj
            table.objects[table.key(obj)] = obj
        }
        for (row in rows) {
            val obj = rawToTyped.getValue(row)
            for (f in table.fields.values) {
                if (!row.values.containsKey(f.name) || f === table.primaryKey) continue
                val value = fromRaw(row.values[f.name], f)
                if (value != null || !f.field.type.isPrimitive) f.set(obj, value)
            }
        }
        transaction?.let { record(it, table) }
        table
    }

    private fun typedOf(row: RawRow, target: Class<*>): RealmObject? {
        rawToTyped[row]?.let { return it }
        table(target)
        return rawToTyped[row]
    }

    private fun fromRaw(value: Any?, f: TypedField): Any? = when {
        value == null -> null
        f.type == FieldType.OBJECT -> typedOf(value as RawRow, f.target!!)
        f.type == FieldType.LIST -> RealmList<RealmObject>().apply { (value as List<*>).mapNotNullTo(this) { typedOf(it as RawRow, f.target!!) } }
        f.type == FieldType.STRING -> value.toString()
        value is Number -> when (f.type) {
            FieldType.INT -> value.toInt()
            FieldType.LONG -> value.toLong()
            FieldType.DOUBLE -> value.toDouble()
            FieldType.FLOAT -> value.toFloat()
            else -> value
        }
        else -> value
    }

    fun <E : RealmModel> upsert(obj: E, visiting: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): E {
        checkInTransaction()
        @Suppress("UNCHECKED_CAST")
        return upsertObject(obj as RealmObject, visiting) as E
    }

    private fun upsertObject(obj: RealmObject, visiting: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        visiting[obj]?.let { return it }
        val table = table(obj.javaClass)
        if (obj.realmStore === this) {
            check(!obj.realmDeleted) { "This object was deleted." }
            visiting[obj] = obj
            for (f in table.fields.values) assign(f, obj, linked(f, f.get(obj), visiting))
            return obj
        }
        val key = table.key(obj)
        val target = table.objects[key] ?: table.newInstance().also {
            it.realmStore = this
            table.objects[key] = it
            transaction?.added?.add(it)
        }
        visiting[obj] = target
        for (f in table.fields.values) assign(f, target, linked(f, f.get(obj), visiting))
        return target
    }

    private fun isManaged(obj: Any?) = (obj as RealmObject).let { it.realmStore === this && !it.realmDeleted }

    private fun isGone(obj: Any?) = (obj as RealmObject).let { it.realmStore === this && it.realmDeleted }

    /** The value to store for [f]: links and list elements as managed objects, deleted ones left out. */
    private fun linked(f: TypedField, value: Any?, visiting: IdentityHashMap<RealmObject, RealmObject>): Any? = when {
        value == null -> null
        f.type == FieldType.OBJECT -> if (isGone(value)) null else upsertObject(value as RealmObject, visiting)
        f.type == FieldType.LIST -> (value as List<*>).filterNot(::isGone).map { upsertObject(it as RealmObject, visiting) }
        else -> value
    }

    /** Sets the field; a list keeps its own instance, so a live object's list stays live. */
    private fun assign(f: TypedField, target: RealmObject, value: Any?) {
        if (f.type == FieldType.LIST && value != null) {
            @Suppress("UNCHECKED_CAST")
            val list = (f.get(target) as RealmList<Any?>?) ?: RealmList<Any?>().also { f.set(target, it) }
            list.clear()
            list.addAll(value as List<*>)
        } else {
            f.set(target, value)
        }
    }

    /**
     * Copies into the store every unmanaged object that was linked to a managed one, drops links to
     * deleted ones, and keys every object by its current primary key.
     */
    private fun normalize() {
        // An unmanaged object set on a managed link stays unmanaged in that field until this runs
        // at commit, whereas Realm's setter copies it into the store at once.
        val visiting = IdentityHashMap<RealmObject, RealmObject>()
        for (table in typed.values.toList()) {
            for (obj in table.objects.values.toList()) {
                for (f in table.fields.values) {
                    val value = f.get(obj) ?: continue
                    val stale = when (f.type) {
                        FieldType.OBJECT -> !isManaged(value)
                        FieldType.LIST -> !(value as List<*>).all(::isManaged)
                        else -> false
                    }
                    if (stale) assign(f, obj, linked(f, value, visiting))
                }
            }
        }
        // A managed object's primary key may be changed here and is rekeyed at commit, while Realm
        // throws when the primary key of a managed object is set.
        for (table in typed.values) {
            if (table.objects.any { (key, obj) -> key != table.key(obj) }) {
                val objects = table.objects.values.toList()
                table.objects.clear()
                objects.forEach { table.objects[table.key(it)] = it }
            }
        }
    }

    /** Deletes the objects, taking them out of every list and nulling every link to them. */
    fun deleteObjects(objects: Collection<RealmObject>) {
        checkInTransaction()
        val dead = IdentityHashMap<RealmObject, Boolean>()
        for (obj in objects) {
            // Objects already deleted or of another store are skipped, while Realm's
            // deleteFromRealm throws on an object that is no longer valid.
            if (obj.realmStore !== this || obj.realmDeleted) continue
            val table = table(obj.javaClass)
            if (table.objects[table.key(obj)] === obj) table.objects.remove(table.key(obj)) else table.objects.values.removeIf { it === obj }
            obj.realmDeleted = true
            dead[obj] = true
        }
        if (dead.isEmpty()) return
        for (table in typed.values) {
            for (obj in table.objects.values) {
                for (f in table.fields.values) {
                    val value = f.get(obj) ?: continue
                    if (f.type == FieldType.OBJECT && dead.containsKey(value)) f.set(obj, null)
                    if (f.type == FieldType.LIST) (value as MutableList<*>).removeAll { dead.containsKey(it) }
                }
            }
        }
    }

    fun deleteAll() {
        checkInTransaction()
        typed.values.forEach { table -> table.objects.values.forEach { it.realmDeleted = true }; table.objects.clear() }
        raw.values.forEach { it.rows.clear() }
    }

    // ---- untyped rows (DynamicRealm) ----

    fun rawTable(name: String): RawTable? = raw[name]

    fun createRawTable(name: String): RawTable = RawTable(TableSchema(name)).also { raw[name] = it }

    fun rawRows(name: String): List<RawRow> = requireNotNull(raw[name]) { "Class '$name' does not exist." }.rows.toList()

    fun deleteRawRows(rows: Collection<RawRow>) {
        val dead = IdentityHashMap<RawRow, Boolean>()
        rows.forEach { dead[it] = true; it.table.rows.remove(it) }
        for (table in raw.values) for (row in table.rows) for ((name, value) in row.values.entries) {
            if (value is RawRow && dead.containsKey(value)) row.values[name] = null
            if (value is MutableList<*>) value.removeAll { dead.containsKey(it) }
        }
    }

    // ---- the file ----

    private fun persist() {
        val classes = JsonObject()
        for (table in typed.values) {
            val schema = table.schema()
            val rows = JsonArray()
            for (obj in table.objects.values) {
                rows.add(JsonObject().apply {
                    table.fields.values.forEach { f -> add(f.name, toJson(f.get(obj), f.type)) }
                })
            }
            classes.add(schema.name, tableJson(schema, rows))
        }
        for (table in raw.values) {
            val rows = JsonArray()
            for (row in table.rows) {
                rows.add(JsonObject().apply {
                    table.schema.fields.forEach { (name, f) -> add(name, toJson(row.values[name], f.type)) }
                })
            }
            classes.add(table.schema.name, tableJson(table.schema, rows))
        }
        val json = JsonObject().apply {
            addProperty("version", version)
            add("classes", classes)
        }
        config.file.parentFile?.mkdirs()
        val temp = java.io.File(config.file.path + ".tmp")
        // The store is JSON rewritten whole at every commit, not Realm's own file format, so Realm
        // itself cannot open it.
        temp.writeText(json.toString())
        check(temp.renameTo(config.file)) { "Could not write ${config.file}" }
    }

    private fun tableJson(schema: TableSchema, rows: JsonArray) = JsonObject().apply {
        schema.primaryKey?.let { addProperty("primaryKey", it) }
        add("fields", JsonObject().apply {
            schema.fields.forEach { (name, f) ->
                add(name, JsonObject().apply {
                    addProperty("type", f.type.name)
                    f.target?.let { addProperty("target", it) }
                    addProperty("nullable", f.nullable)
                    addProperty("indexed", f.indexed)
                })
            }
        })
        add("rows", rows)
    }

    /**
     * A link to an object of a class without a primary key is written as null, so it is gone once
     * the file is read again, where Realm keeps such links.
     */
    private fun keyOf(value: Any): JsonElement = when (value) {
        is RawRow -> value.table.schema.primaryKey?.let { JsonPrimitive(value.values[it].toString()) } ?: JsonNull.INSTANCE
        is RealmObject -> table(value.javaClass).primaryKey?.let { JsonPrimitive(it.get(value).toString()) } ?: JsonNull.INSTANCE
        else -> JsonNull.INSTANCE
    }

    private fun toJson(value: Any?, type: FieldType): JsonElement = when {
        value == null -> JsonNull.INSTANCE
        type == FieldType.OBJECT -> keyOf(value)
        type == FieldType.LIST -> JsonArray().apply { (value as List<*>).forEach { add(keyOf(it!!)) } }
        value is Date -> JsonPrimitive(value.time)
        value is Boolean -> JsonPrimitive(value)
        value is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    private fun load() {
        val json = JsonParser().parse(config.file.readText()).asJsonObject
        version = json["version"].asLong
        val pending = mutableListOf<Triple<RawRow, String, JsonElement>>()
        for ((name, tableJson) in json["classes"].asJsonObject.entrySet()) {
            val t = tableJson.asJsonObject
            val schema = TableSchema(name)
            schema.primaryKey = t["primaryKey"]?.asString
            for ((fieldName, f) in t["fields"].asJsonObject.entrySet()) {
                val o = f.asJsonObject
                schema.fields[fieldName] = FieldSchema(FieldType.valueOf(o["type"].asString), o["target"]?.asString, o["nullable"].asBoolean, o["indexed"].asBoolean)
            }
            val table = RawTable(schema)
            raw[name] = table
            for (rowJson in t["rows"].asJsonArray) {
                val row = RawRow(table)
                for ((fieldName, f) in schema.fields) {
                    val value = rowJson.asJsonObject[fieldName] ?: JsonNull.INSTANCE
                    row.values[fieldName] = when {
                        value.isJsonNull -> if (f.type == FieldType.LIST) mutableListOf<RawRow>() else null
                        f.type == FieldType.OBJECT || f.type == FieldType.LIST -> { pending += Triple(row, fieldName, value); null }
                        else -> fromJson(value, f.type)
                    }
                }
                table.rows += row
            }
        }
        val byKey = raw.mapValues { (_, table) -> table.schema.primaryKey?.let { pk -> table.rows.associateBy { it.values[pk].toString() } }.orEmpty() }
        for ((row, fieldName, value) in pending) {
            val targetRows = byKey[row.field(fieldName).target].orEmpty()
            row.values[fieldName] = if (value.isJsonArray) value.asJsonArray.mapNotNullTo(mutableListOf()) { targetRows[it.asString] }
            else targetRows[value.asString]
        }
    }

    private fun fromJson(value: JsonElement, type: FieldType): Any = when (type) {
        FieldType.STRING -> value.asString
        FieldType.BOOLEAN -> value.asBoolean
        FieldType.INT -> value.asInt
        FieldType.LONG -> value.asLong
        FieldType.DOUBLE -> value.asDouble
        FieldType.FLOAT -> value.asFloat
        FieldType.DATE -> Date(value.asLong)
        else -> error("Links are resolved after all rows are read")
    }
}
