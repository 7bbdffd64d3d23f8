@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// SuspendLambda is internal to the standard library, hence the file-level suppression.
internal class EditIssueVmDialogueMinorPrioritySelectedResults(
    private val currentIssue: Ref.ObjectRef<Issue?>, completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Unit, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The body has no suspension point, so only label 0 is valid.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        val ref: Ref.ObjectRef<Issue?> = this.currentIssue
        val prevValue = ref.element
        // Only priority changes and every other field is copied. A null issue stays null.
        ref.element = if (prevValue != null) prevValue.copy(priority = IssuePriority.Minor) else null
        return Unit
    }

    /**
     * The Unit argument carries no data, so value is not stored.
     */
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val invokeSuspend = EditIssueVmDialogueMinorPrioritySelectedResults(
            this.currentIssue, completion as Continuation<Any?>
        )
        return invokeSuspend
    }

    public override fun invoke(p1: Unit, p2: Continuation<Unit>): Any? {
        // Each call builds a new instance and runs the body at once without suspending. It returns
        // Unit.
        return (create(p1, p2) as EditIssueVmDialogueMinorPrioritySelectedResults).invokeSuspend(
            Result.success(Unit)
        )
    }
}
