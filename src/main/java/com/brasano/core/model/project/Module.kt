/*
 * Lists five modules; declaration order sets each ordinal, starting with Quality at 0.
 */
package com.brasano.core.model.project

enum class Module {
    Quality,
    Info,
    Todo,
    ElementCreator,
    Housekeeping,
}
