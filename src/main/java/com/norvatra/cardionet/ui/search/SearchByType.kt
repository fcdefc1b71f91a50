/*
 * Offers two ways to search patients, by ID or by name. Each one supplies the search field hint,
 * the request parameter key, and a two-line prompt asking for at least three characters.
 */
package com.norvatra.cardionet.ui.search

enum class SearchByType {
    PATIENT_ID, PATIENT_NAME;

    val searchByHint: String get() {
        return when (this) {
            PATIENT_ID -> "Search by Patient ID"
            PATIENT_NAME -> "Search by Patient Name"
        }
    }

    /**
     * The when is exhaustive, so adding a constant forces a new key here.
     */
    fun getSearchByParamKey(): String {
        return when (this) {
            PATIENT_ID -> "patientId"
            PATIENT_NAME -> "patientName"
        }
    }

    fun getSearchByHintSuggestion(): String {
        return when (this) {
            PATIENT_ID -> "Enter Patient ID (min. 3 characters) and \n tap search button to show suggestions"
            PATIENT_NAME -> "Enter Patient Name (min. 3 characters) and \n tap search button to show suggestions"
        }
    }
}
