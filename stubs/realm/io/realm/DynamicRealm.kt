// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. The untyped
// view of a store that migrations work on.
package io.realm

class DynamicRealm internal constructor(private val store: RealmStore) {
    val schema = RealmSchema(store)

    fun where(className: String): RealmQuery<DynamicRealmObject> = RealmQuery(RawSource(store, className))

    fun createObject(className: String, primaryKeyValue: Any): DynamicRealmObject {
        val table = requireNotNull(store.rawTable(className)) { "Class '$className' does not exist." }
        val row = RawRow(table)
        table.schema.fields.forEach { (name, field) -> row.values[name] = defaultValue(field) }
        row.values[requireNotNull(table.schema.primaryKey) { "$className has no primary key." }] = primaryKeyValue
        // Adds the row without looking for an existing row with the same primary key, unlike
        // Realm, which throws RealmPrimaryKeyConstraintException.
        table.rows += row
        return DynamicRealmObject(store, row)
    }
}

internal fun defaultValue(field: FieldSchema): Any? = when {
    field.type == FieldType.LIST -> mutableListOf<RawRow>()
    field.nullable -> null
    else -> when (field.type) {
        FieldType.STRING -> ""
        FieldType.BOOLEAN -> false
        FieldType.INT -> 0
        FieldType.LONG -> 0L
        FieldType.DOUBLE -> 0.0
        FieldType.FLOAT -> 0f
        FieldType.DATE -> java.util.Date(0)
        else -> null
    }
}
