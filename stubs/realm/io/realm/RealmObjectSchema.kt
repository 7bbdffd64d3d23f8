// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. One class of
// a store as migrations change it; each change applies to its rows at once.
package io.realm

import java.util.Date

class RealmObjectSchema internal constructor(private val store: RealmStore, internal val table: RawTable) {
    private val fields get() = table.schema.fields

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = apply {
        require(fieldName !in fields) { "Field already exists in '${table.schema.name}': $fieldName" }
        // Short, Byte and byte[] fields throw here, though Realm accepts them.
        val type = when (fieldType) {
            String::class.java -> FieldType.STRING
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> FieldType.BOOLEAN
            Integer.TYPE, Integer::class.java -> FieldType.INT
            java.lang.Long.TYPE, java.lang.Long::class.java -> FieldType.LONG
            java.lang.Double.TYPE, java.lang.Double::class.java -> FieldType.DOUBLE
            java.lang.Float.TYPE, java.lang.Float::class.java -> FieldType.FLOAT
            Date::class.java -> FieldType.DATE
            else -> throw IllegalArgumentException("Realm doesn't support this field type: $fieldType")
        }
        val required = fieldType.isPrimitive || FieldAttribute.REQUIRED in attributes || FieldAttribute.PRIMARY_KEY in attributes
        add(fieldName, FieldSchema(type, nullable = !required, indexed = FieldAttribute.INDEXED in attributes))
        if (FieldAttribute.PRIMARY_KEY in attributes) table.schema.primaryKey = fieldName
    }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) =
        apply { add(fieldName, FieldSchema(FieldType.OBJECT, objectSchema.table.schema.name)) }

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema) =
        apply { add(fieldName, FieldSchema(FieldType.LIST, objectSchema.table.schema.name, nullable = false)) }

    private fun add(fieldName: String, field: FieldSchema) {
        fields[fieldName] = field
        table.rows.forEach { it.values[fieldName] = defaultValue(field) }
    }

    fun removeField(fieldName: String) = apply {
        requireNotNull(fields.remove(fieldName)) { "Field '$fieldName' does not exist." }
        if (table.schema.primaryKey == fieldName) table.schema.primaryKey = null
        table.rows.forEach { it.values.remove(fieldName) }
    }

    fun renameField(currentFieldName: String, newFieldName: String) = apply {
        val field = requireNotNull(fields.remove(currentFieldName)) { "Field '$currentFieldName' does not exist." }
        fields[newFieldName] = field
        if (table.schema.primaryKey == currentFieldName) table.schema.primaryKey = newFieldName
        table.rows.forEach { it.values[newFieldName] = it.values.remove(currentFieldName) }
    }

    /**
     * Indexing a field that is already indexed does nothing here, where Realm throws
     * IllegalStateException.
     */
    fun addIndex(fieldName: String) = apply { field(fieldName).indexed = true }

    /**
     * A class that already has a primary key simply gets the new one here, where Realm throws
     * IllegalStateException.
     */
    fun addPrimaryKey(fieldName: String) = apply {
        field(fieldName)
        require(table.rows.distinctBy { it.values[fieldName] }.size == table.rows.size) { "Field '$fieldName' has duplicate values." }
        table.schema.primaryKey = fieldName
    }

    fun setNullable(fieldName: String, nullable: Boolean) = apply { field(fieldName).nullable = nullable }

    fun transform(function: (DynamicRealmObject) -> Unit) = apply {
        table.rows.toList().forEach { function(DynamicRealmObject(store, it)) }
    }

    private fun field(fieldName: String) = requireNotNull(fields[fieldName]) { "Field '$fieldName' does not exist." }
}
