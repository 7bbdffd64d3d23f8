/*
 * Builds, in code, a one-row action bar inside a ConstraintLayout, with every button vertically
 * centred. A cancel button and two icon toggles are chained from the start edge, and a save button
 * with an all-checked toggle is chained back from the end edge. All buttons are exposed as
 * properties so the caller can attach listeners and change their state, and the companion exposes
 * two colour resource ids.
 */
package com.brasano.map.hotel.task

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import com.brasano.map.R
import com.brasano.resources.dp
import com.google.android.material.button.MaterialButton
import splitties.views.existingOrNewId
import splitties.views.setPaddingDp
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.core.add
import splitties.views.dsl.core.endMargin
import splitties.views.dsl.core.matchParent
import splitties.views.dsl.core.startMargin
import splitties.views.dsl.core.wrapContent
import splitties.views.dsl.material.MaterialComponentsStyles

class HousekeepingConfirmViewHierarchy(context: Context) {

    /**
     * Root view to insert into a screen; its width matches its parent and its height wraps the
     * tallest button plus 8dp padding.
     */
    val parent: View
    val cancelButton: Button
    val sanitizedButton: MaterialButton
    val ventilatedButton: MaterialButton
    val saveButton: Button
    val allCheckedButton: MaterialButton

    init {
        val styles = MaterialComponentsStyles(context)
        parent = context.constraintLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            setPaddingDp(8, 8, 8, 8)
            // Swallow clicks so they don't reach the views behind it
            setOnClickListener { }

            // Top and bottom both tied to the parent centre the button vertically; startToStart
            // pins it to the start edge.
            cancelButton = add(styles.button.filled {
                text = context.resources.getText(R.string.i18n_cancel)
            }, lParams(wrapContent, wrapContent) {
                startToStart = PARENT_ID
                bottomToBottom = PARENT_ID
                topToTop = PARENT_ID
            })

            // When the is_tablet resource is true the toggle shows a label after its icon,
            // prefixed with a space to separate it from the icon. Otherwise it is icon-only with
            // iconPadding 0, so no gap is left beside the icon. The same choice repeats for the
            // next two toggles.
            sanitizedButton = add(if (resources.getBoolean(R.bool.is_tablet)) {
                styles.button.textWithIcon {
                    text = " ${resources.getText(R.string.i18n_sanitized)}"
                    setIconResource(R.drawable.ic_desinfect)
                    setColorBasedOn(false)
                }
            }
            else {
                styles.button.textWithIcon {
                    setIconResource(R.drawable.ic_desinfect)
                    setColorBasedOn(false)
                    iconPadding = 0
                }
            }, lParams(wrapContent, wrapContent) {
                // existingOrNewId gives cancelButton an id if it has none, so the constraint has a
                // target. cancelButton must already be assigned above, since a val cannot be read
                // before init sets it.
                startToEnd = cancelButton.existingOrNewId
                startMargin = 32.dp
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
            })

            ventilatedButton = add(if (resources.getBoolean(R.bool.is_tablet)) {
                styles.button.textWithIcon {
                    text = " ${resources.getText(R.string.i18n_ventilated)}"
                    setIconResource(R.drawable.ic_window)
                    setColorBasedOn(false)
                }
            }
            else {
                styles.button.textWithIcon {
                    setIconResource(R.drawable.ic_window)
                    setColorBasedOn(false)
                    iconPadding = 0
                }
            }, lParams(wrapContent, wrapContent) {
                startToEnd = sanitizedButton.existingOrNewId
                startMargin = 16.dp
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
            })

            saveButton = add(styles.button.filled {
                text = context.resources.getText(R.string.i18n_save)
                // Starts disabled, and nothing in this class enables it, so the caller must do so.
                isEnabled = false
            }, lParams(wrapContent, wrapContent) {
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
                endToEnd = PARENT_ID
            })

            allCheckedButton = add(if (resources.getBoolean(R.bool.is_tablet)) {
                styles.button.textWithIcon {
                    text = " ${resources.getText(R.string.i18n_all_checked)}"
                    setIconResource(R.drawable.ic_checkboard)
                    setColorBasedOn(false)
                }
            }
            else {
                styles.button.textWithIcon {
                    setIconResource(R.drawable.ic_checkboard)
                    setColorBasedOn(false)
                    iconPadding = 0
                }
            }, lParams(wrapContent, wrapContent) {
                // Anchored to the start side of saveButton, 32dp away, so this group extends from
                // the end edge toward the middle.
                endToStart = saveButton.existingOrNewId
                endMargin = 32.dp
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
            })
        }
    }

    companion object {
        /**
         * Plain colour resource ids, not resolved colours; resolving them needs a Context.
         */
        val activeColorRes = R.color.green_400
        val inactiveColorRes = R.color.grey_600
    }
}
