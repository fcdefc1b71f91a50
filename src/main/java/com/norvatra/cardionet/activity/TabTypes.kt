/*
 * Two tab kinds. Each pairs a filter header label, which ends in a space, with a lowercase key
 * parameter name.
 */
package com.norvatra.cardionet.activity

enum class TabTypes(val filterHeaders: String, val keyParamName: String) {
    ECGs (
        filterHeaders = "Filters (ECGs) ",
        keyParamName = "ecgs"),

    CASES (
        filterHeaders = "Filters (cases) ",
        keyParamName = "cases")
}
