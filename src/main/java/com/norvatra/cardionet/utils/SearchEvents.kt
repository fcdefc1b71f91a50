/*
 * Maps each search interaction to a fixed analytics event name, read through value. The case
 * entries cover only the patient-name search. Apart from the plain search click, the ECG entries
 * come in patient-id and patient-name pairs.
 */
package com.norvatra.cardionet.utils

/**
 * The values are the analytics event names logged by the search of the cases and ECGs tabs.
 */
enum class SearchEvents(val value: String) {
  /**
   * Case search logs four steps: opening search, pressing its button, finding no suggestions, and
   * picking a suggestion.
   */
  CASE_SEARCH_CLICK(value = "case_search_click"),
  CASE_SEARCH_BY_PATIENT_NAME_SEARCH_BUTTON_CLICK(value = "case_search_name_search_button_click"),
  CASE_NO_SUGGESTIONS_FOUND_FOR_PATIENT_NAME(value = "case_search_name_no_suggestions"),
  CASE_SELECTED_SUGGESTIONS_FOR_PATIENT_NAME(value = "case_search_name_suggestion_click"),

  /**
   * ECG_SEARCH_CLICK is the only ECG entry tied to neither id nor name. The other eight form
   * id/name pairs for choosing the mode, pressing the button, finding no suggestions and picking a
   * suggestion.
   */
  ECG_SEARCH_CLICK(value = "ecg_search_click"),
  ECG_SEARCH_BY_PATIENT_ID(value = "ecg_search_by_patient_id_click"),
  ECG_SEARCH_BY_PATIENT_NAME(value = "ecg_search_by_patient_name_click"),
  ECG_SEARCH_BY_PATIENT_ID_SEARCH_BUTTON_CLICK(value = "ecg_search_id_search_button_click"),
  ECG_SEARCH_BY_PATIENT_NAME_SEARCH_BUTTON_CLICK(value = "ecg_search_name_search_button_click"),
  ECG_NO_SUGGESTIONS_FOUND_FOR_PATIENT_ID(value = "ecg_search_id_no_suggestions"),
  ECG_NO_SUGGESTIONS_FOUND_FOR_PATIENT_NAME(value = "ecg_search_name_no_suggestions"),
  ECG_SELECTED_SUGGESTIONS_FOR_PATIENT_ID(value = "ecg_search_id_suggestion_click"),
  ECG_SELECTED_SUGGESTIONS_FOR_PATIENT_NAME(value = "ecg_search_name_suggestion_click")
}
