@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// SuspendLambda is internal to the standard library, hence the file-level suppression.
internal class EditIssueVmDialogueCoordsResults(
    private val currentIssue: Ref.ObjectRef<Issue?>, completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var label = 0
    private var `pair`: Pair<Float, Float>? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The body has no suspension point, so only label 0 is valid and any resume is rejected.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // A null pair clears the coordinates. Pair(1.5f, 2.0f) is stored as "1.5,2.0".
        val pair = this.`pair`
        val ref: Ref.ObjectRef<Issue?> = this.currentIssue
        // If no issue is held, it stays null and the pair is ignored.
        val prevValue = ref.element
        // Coordinates are stored as "x,y"
        ref.element = if (prevValue != null) prevValue.copy(
            coordinates = if (pair == null) null else "${pair.first},${pair.second}"
        ) else null
        return Unit
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val invokeSuspend = EditIssueVmDialogueCoordsResults(
            this.currentIssue, completion as Continuation<Any?>
        )
        // The Float element types are not checked here. A wrong element type fails later, when
        // formatting reads first or second.
        invokeSuspend.`pair` = `value` as Pair<Float, Float>?
        return invokeSuspend
    }

    public override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke(`p1` as Pair<Float, Float>?, `p2` as Continuation<Unit>)
    }

    public fun invoke(pair: Pair<Float, Float>?, continuation: Continuation<Unit>): Any? {
        // Each call runs on a new instance, so pair is never shared between calls.
        return (this.create(`pair`, continuation) as EditIssueVmDialogueCoordsResults).invokeSuspend(
            Result.success(Unit)
        )
    }
}
