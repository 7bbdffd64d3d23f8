// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here.
package io.realm

/** A class whose objects a Realm keeps. */
interface RealmModel
