/*
 * Issue states; Open has importance 0 and the other states run negative down to Completed at -3.
 */
package com.brasano.core.model.project

enum class IssueState(val importance: Int) {
    Open(0),
    Rejected(-1),
    Released(-2),
    Completed(-3),
}
