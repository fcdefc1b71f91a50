/*
 * Names three stages a search can be in: started, in progress and stopped.
 */
package com.norvatra.cardionet.ui.search

enum class SearchStatus {
    START, IN_PROGRESS, STOP
}
