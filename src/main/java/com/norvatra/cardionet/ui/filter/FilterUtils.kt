/*
 * Keeps one shared holder for the filters applied on the ECGs and CASES tabs and turns them into
 * request query parameters. Each tab has its own AppliedFilters slot and its own changed flag.
 * FilterViewModel.clearFilters writes both of these, and getFilterParams reads the slot for the
 * given tab. newInstance must run before getInstance returns anything, and getFilterParams returns
 * an empty string until then. Only creating the instance is synchronized; the slots and flags are
 * plain vars.
 */
package com.norvatra.cardionet.ui.filter

import android.app.Application

import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.bean.DateTimeFilter

class FilterUtils(val application: Application) {

    /**
     * Null means no filters are stored for the ECGs tab. Both clearFilter and
     * FilterViewModel.clearFilters reset it to null.
     */
    var ecgAppliedFilters: AppliedFilters? = null

    var casesAppliedFilters: AppliedFilters? = null

    /**
     * FilterViewModel.clearFilters sets this to whether the ECGs slot held filters before it
     * cleared the slot. Nothing in this class resets it.
     */
    var isEcgFiltersChanged: Boolean? = false

    var isCasesFiltersChanged: Boolean? = false

    companion object {
        @Volatile
        var instance: FilterUtils? = null
        /**
         * The instance property already produces a JVM getter named getInstance. This function is
         * therefore renamed to instanceOrNull on the JVM to avoid a signature clash, while Kotlin
         * callers still write getInstance().
         */
        @JvmName("instanceOrNull") fun getInstance() = instance

        /**
         * Returns the existing holder when there is one, so the application passed on later calls
         * is ignored.
         */
        fun newInstance(application: Application) =
            instance ?: synchronized(this) {
                instance ?: FilterUtils(application).also { instance = it }
            }
    }

    /**
     * True when the tab's slot is set and differs, by equals, from a newly built AppliedFilters().
     * A stored value equal to the no-argument one therefore counts as empty.
     */
    fun isFiltersNotEmpty(tabTypes: TabTypes): Boolean {
        return when (tabTypes) {
            TabTypes.ECGs -> {
                ecgAppliedFilters != null && ecgAppliedFilters != AppliedFilters()
            }
            TabTypes.CASES -> {
                casesAppliedFilters != null && casesAppliedFilters != AppliedFilters()
            }
        }
    }

    /**
     * Both flags start as false; this returns null only if a caller has assigned null to the flag.
     */
    fun isFiltersChanged(tabTypes: TabTypes): Boolean? {
        return when (tabTypes) {
            TabTypes.ECGs -> isEcgFiltersChanged
            TabTypes.CASES -> isCasesFiltersChanged
        }
    }

    fun getAppliedFilters(tabTypes: TabTypes): AppliedFilters? {
        return when (tabTypes) {
            TabTypes.ECGs -> {
                ecgAppliedFilters
            }
            TabTypes.CASES -> {
                casesAppliedFilters
            }
        }
    }

    /**
     * Every parameter starts with '&', so a non-empty result always begins with '&'. Example for
     * CASES with severity value s, tags a and b, and one unattended status u:
     * &severity=s&tags=["a", "b"]&userParticipationStatus=u. Dates are added only when they are
     * non-empty, so a DateTimeFilter holding empty strings adds nothing.
     */
    fun getFilterParams(tabTypes: TabTypes): String {
        val filterParams = StringBuilder()

        // Params are only built once the shared instance has been created
        if (instance != null) {
            if (!isFiltersNotEmpty(tabTypes))
                return ""

            getAppliedFilters(tabTypes)?.let { appliedFilters: AppliedFilters ->

                //Get the Selected Date Time Filter
                appliedFilters.dateTimeFilter?.let { dateTimeFilter: DateTimeFilter ->
                    dateTimeFilter.startDate?.run {
                        if (isNotEmpty()) {
                            filterParams.append("&startdate=${this}")
                        }
                    }
                    dateTimeFilter.endDate?.run {
                        if (isNotEmpty()) {
                            filterParams.append("&enddate=${this}")
                        }
                    }
                }

                //Get the Selected Severity Status
                appliedFilters.severity?.let { severityFilter: FilterOptionType ->
                    when (tabTypes) {
                        TabTypes.ECGs -> {
                            filterParams.append("&status=${severityFilter.getOptionTypeParamValue()}")
                        }
                        TabTypes.CASES -> {
                            filterParams.append("&severity=${severityFilter.getOptionTypeParamValue()}")
                        }
                    }
                }

                //Get the Selected Tags
                appliedFilters.tags?.let { tag: List<FilterOptionType> ->
                    if (tag.isNotEmpty()) {
                        // Each value is wrapped in double quotes. The list's own toString supplies
                        // the brackets and the comma-space separator, giving for example ["a",
                        // "b"].
                        val tagFilterList: ArrayList<String> = arrayListOf()

                        for (option: FilterOptionType in tag) {
                            tagFilterList.add("\"${option.getOptionTypeParamValue()}\"")
                        }
                        filterParams.append("&tags=$tagFilterList")
                    }
                }

                //Get the Selected Hub List
                if (tabTypes == TabTypes.ECGs) {
                    appliedFilters.hubsId?.let { hubListSelected ->
                        if (hubListSelected.isNotEmpty()) {
                            filterParams.append(
                                "&centerid=${
                                    hubListSelected.joinToString(separator = ",")
                                }"
                            )
                        }
                    }
                }

                // Unattended statuses are sent only for CASES, without quotes or brackets, joined
                // by commas.
                if (tabTypes == TabTypes.CASES) {
                    appliedFilters.unattendedCasesStatus?.let { unattendedCasesList: List<FilterOptionType> ->
                        if (unattendedCasesList.isNotEmpty()) {
                            val statusFilterList = ArrayList<String>()

                            for (option: FilterOptionType in unattendedCasesList) {
                                statusFilterList.add(option.getOptionTypeParamValue())
                            }
                            filterParams.append(
                                "&userParticipationStatus=${
                                    statusFilterList.joinToString(
                                        separator = ","
                                    )
                                }"
                            )
                        }
                    }
                }
            }
        }
        return if (filterParams.isNotEmpty()) filterParams.toString() else ""
    }

    /**
     * Empties both tabs' slots but leaves the changed flags as they are.
     */
    fun clearFilter() {
        casesAppliedFilters = null
        ecgAppliedFilters = null
    }
}
