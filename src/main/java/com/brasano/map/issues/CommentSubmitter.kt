/*
 * Takes the text from the issue comment field in the given view and asks the fragment's view model
 * to write it against the issue's id.
 */
package com.brasano.map.issues

import android.view.View
import android.widget.EditText

import com.brasano.core.model.project.Issue
import com.brasano.map.R

internal class CommentSubmitter(private val view: View,
                                private val fragment: IssueDetailFragment,
                                private val issue: Issue) {

    suspend fun submit() {
        // A blank comment is sent as null
        val message = view.findViewById<EditText>(R.id.textfield_comment).text?.toString()?.trim()?.takeUnless { it.isBlank() }
        fragment.vm.writeComment(issue.id, message)
    }

}
