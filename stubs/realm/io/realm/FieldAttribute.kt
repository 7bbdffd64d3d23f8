// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here.
package io.realm

enum class FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED,
}
