/*
 * Models a room's cleaning state as a closed set of singleton objects, each carrying a string
 * code. The companion maps codes or simple class names back to instances, and Cleaned groups the
 * two finished states.
 */
package com.brasano.core.model.project

sealed class CleaningStatus(val code: String) {
    /**
     * Simple class name, e.g. "WithIssues" for Cleaned.WithIssues, which valueOf maps back to the
     * object.
     */
    val name: String by lazy { this::class.simpleName!! }

    val isCleaned: Boolean by lazy {
        // Exhaustive over the sealed hierarchy, so adding a subclass forces this when to be
        // updated.
        when (this) {
            is Cleaned -> true
            NotCleaned, Accepted, DoNotDisturb -> false
        }
    }

    object NotCleaned : CleaningStatus("0")
    object Accepted : CleaningStatus("1")

    sealed class Cleaned(code: String) : CleaningStatus(code) {
        object WithoutIssues : Cleaned("2")
        object WithIssues : Cleaned("3")
    }

    object DoNotDisturb : CleaningStatus("4")

    companion object {
        /**
         * Unknown codes give null instead of throwing: "3" gives Cleaned.WithIssues, "5" gives
         * null.
         */
        fun fromCode(code: String): CleaningStatus? =
            when(code) {
                NotCleaned.code -> NotCleaned
                Accepted.code -> Accepted
                DoNotDisturb.code -> DoNotDisturb
                Cleaned.WithoutIssues.code -> Cleaned.WithoutIssues
                Cleaned.WithIssues.code -> Cleaned.WithIssues
                else -> null
            }

        /**
         * Inverse of name: looks up by simple class name and throws IllegalStateException when
         * none matches.
         */
        fun valueOf(str: String): CleaningStatus {
            return values[str] ?: throw IllegalStateException("unknown string representation: $str")
        }

        private val values by lazy {
            mapOf(
                NotCleaned::class.simpleName to CleaningStatus.NotCleaned,
                Accepted::class.simpleName to CleaningStatus.Accepted,
                DoNotDisturb::class.simpleName to CleaningStatus.DoNotDisturb,
                Cleaned.WithoutIssues::class.simpleName to CleaningStatus.Cleaned.WithoutIssues,
                Cleaned.WithIssues::class.simpleName to CleaningStatus.Cleaned.WithIssues
            )
        }
    }
}
