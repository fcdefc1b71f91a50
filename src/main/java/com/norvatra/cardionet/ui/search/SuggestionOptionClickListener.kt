/*
 * Callback for a chosen search suggestion, which may be null.
 */
package com.norvatra.cardionet.ui.search

interface SuggestionOptionClickListener {
    fun onSuggestionSelected(suggestion:String?)
}
