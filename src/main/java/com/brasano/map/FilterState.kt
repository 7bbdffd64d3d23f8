/*
 * Holds the map's filter choices as immutable values in four groups, each with its own allEnabled
 * flag that the outer class ANDs together. Every change goes through a method that returns a copy,
 * so each derived allEnabled is recomputed from the new fields rather than updated in place.
 */
package com.brasano.map

import com.brasano.core.model.project.BuildingElement.Type
import com.brasano.core.model.project.Company

data class FilterState(
    val generic: Generic = Generic.allEnabled(),
    val buildingElementType: BuildingElementType = BuildingElementType.allEnabled(),
    val issueStatus: IssueStatus = IssueStatus.allEnabled(),
    val companies: Companies
) {
    /**
     * Computed once at construction; a copy made with changed groups gets its own fresh value.
     */
    val allEnabled = generic.allEnabled
        && issueStatus.allEnabled
        && buildingElementType.allEnabled
        && companies.allEnabled

    data class Generic(
        val priorityMinorEnabled: Boolean = true,
        val priorityMajorEnabled: Boolean = true,
        val infosEnabled: Boolean = true,
    ) {
        val allEnabled = priorityMinorEnabled && priorityMajorEnabled && infosEnabled

        companion object {
            fun allEnabled() = Generic()
        }
    }

    data class BuildingElementType(val enabled: Map<Type, Boolean>) {
        /**
         * An empty map yields true, since all() over no values is true.
         */
        val allEnabled = enabled.values.all { it }

        fun toggle(type: Type): BuildingElementType {
            return copy(enabled = enabled.toMutableMap().apply {
                // A type absent from the map counts as enabled, so its first toggle stores false.
                this[type] = !getOrDefault(type, true)
            })
        }

        companion object {
            /**
             * Room gets no key in either preset; toggling it later adds it as false.
             */
            private val typeValues: List<Type> = Type.values().filterNot { it == Type.Room }
            /**
             * Lazy, so each preset is built once and the same instance is returned on every call.
             */
            private val allEnabledType: BuildingElementType by lazy {
                BuildingElementType(typeValues.associateWith { true })
            }
            private val allDisabledType: BuildingElementType by lazy {
                BuildingElementType(typeValues.associateWith { false })
            }

            fun allDisabled() = allDisabledType
            fun allEnabled() = allEnabledType
        }
    }

    data class IssueStatus(
        val openEnabled: Boolean = true,
        val rejectedEnabled: Boolean = true,
        val releasedEnabled: Boolean = true,
    ) {
        val allEnabled = openEnabled && rejectedEnabled && releasedEnabled

        companion object {
            fun allDisabled() = IssueStatus(false, false, false)
            fun allEnabled() = IssueStatus()
        }
    }

    data class Companies(
        val enabled: Map<Company, Boolean>,
        val withoutCompanyEnabled: Boolean = true
    ) {
        private val values = enabled.keys
        val allEnabled = withoutCompanyEnabled && enabled.values.all { it }

        /**
         * Only companies already keyed are reset; the key set never grows here.
         */
        fun enableAll() = copy(enabled = values.associateWith { true }, withoutCompanyEnabled = true)
        fun disableAll() = copy(enabled = values.associateWith { false }, withoutCompanyEnabled = false)
        fun toggle(company: Company) = copy(
            enabled = enabled.toMutableMap().apply { this[company] = !getOrDefault(company, true) }
        )

        fun toggleWithoutCompany() = copy(withoutCompanyEnabled = !withoutCompanyEnabled)
    }
}
