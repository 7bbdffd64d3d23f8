@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brasano.map.issues

import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// SuspendLambda is internal to the standard library, hence the file-level suppression.
internal class EditIssueVmDialogueInventorySelectionResults(
    private val currentInventoryCategories: Ref.ObjectRef<List<InventoryCategory>>, private val currentIssue: Ref.ObjectRef<Issue?>, completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var label = 0
    private var index = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The body has no suspension point, so only label 0 is valid.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // Example: index 3 selects list element 2. An index past the end, or a negative one,
        // yields null and clears both id and name.
        val index2 = this.`index`
        // Index 0 means no category; the rest are shifted by one
        val item = if (index2 != 0) currentInventoryCategories.element.getOrNull(index2 - 1) else null
        val ref: Ref.ObjectRef<Issue?> = this.currentIssue
        val prevValue = ref.element
        // If no issue is held, it stays null and the selection is ignored.
        ref.element = if (prevValue != null) prevValue.copy(
            inventoryCategoryId = item?.id,
            inventoryCategoryName = item?.name
        ) else null
        return Unit
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val invokeSuspend = EditIssueVmDialogueInventorySelectionResults(
            this.currentInventoryCategories,
            this.currentIssue,
            completion as Continuation<Any?>
        )
        // The value must be a Number. A fractional value is truncated, so 2.7 becomes 2.
        invokeSuspend.`index` = (value as Number).toInt()
        return invokeSuspend
    }

    public fun invoke(int: Int, continuation: Continuation<Unit>): Any? {
        // Each call runs on a new instance, so index is never shared between calls.
        return (this.create(`int`, continuation) as EditIssueVmDialogueInventorySelectionResults).invokeSuspend(
            Result.success(Unit)
        )
    }

    public override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Number and p2 a Continuation, or the casts throw.
        return invoke((p1 as Number).toInt(), p2 as Continuation<Unit>)
    }
}
