// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. Marks an
// indexed field; the stand-in scans, so it only records the mark.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index
