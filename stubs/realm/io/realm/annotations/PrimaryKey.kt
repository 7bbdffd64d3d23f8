// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. Marks the
// field that keys the objects of a class.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
