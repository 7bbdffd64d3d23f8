/*
 * Lists five module constants that have no fields or behaviour.
 */
package com.brasano.db.entity

enum class ModuleEntity {
    Quality,
    Todo,
    Info,
    ElementCreator,
    Housekeeping;
}
