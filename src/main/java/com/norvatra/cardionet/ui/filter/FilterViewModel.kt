/*
 * Holds the filter screen's state for the ECGs and CASES tabs in LiveData and builds the option
 * rows for each category. It also pages hub rows in from the network and converts between
 * on-screen selections and AppliedFilters. getSelectedFilterData expands date presets into start
 * and end strings and moves CRITICAL severity into tags; setAppliedFilters restores the
 * selections, reading CRITICAL back from tags. clearFilters resets selections and empties the
 * current tab's slot in the FilterUtils singleton. Most methods branch on tabType, so tabType
 * should be set first.
 */
package com.norvatra.cardionet.ui.filter

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.bean.DateTimeFilter
import com.norvatra.cardionet.bean.Hub
import com.norvatra.cardionet.bean.Hubs
import com.norvatra.cardionet.extensions.formatTodayDate
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FilterCaseSeverityEvents
import com.norvatra.cardionet.utils.FilterCenterSearchEvents
import com.norvatra.cardionet.utils.FilterDateTimeEvents
import com.norvatra.cardionet.utils.FilterUnattendedCasesEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

class FilterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Page size for hub requests. getHubs sends it as limit, and each following page starts this
     * many rows further on.
     */
    val pageItemLimit = 30
    /**
     * Holds the category rows built by getFilterCategoryList. modifyFilterCategorySelected casts
     * every element to FilterCategoryItems, so only such rows may be stored here.
     */
    val mutableFilterCategoryList =
        MutableLiveData<List<FilterOptionsDataItem>>()
    private val mutableUnattendedCasesFilterOptionList =
        MutableLiveData<List<FilterOptionsDataItem>>()
    private val mutableTagsFilterOptionList =
        MutableLiveData<List<FilterOptionsDataItem>>()
    var mutableHubsListFilterOptions = MutableLiveData<List<FilterOptionsDataItem>>()
    var mutableSeverityFilterOption = MutableLiveData<FilterOptionType>()
    /**
     * All hub rows loaded so far, across pages. mutableHubsListFilterOptions is what the screen
     * shows: either this whole list or a search subset of it.
     */
    private var sourceHubsListFilterOptions =
        MutableLiveData<List<FilterOptionsDataItem>>()
    val filterCategorySelected = MutableLiveData<FilterOptionType>()
    var dataTimeFilterOptionType = MutableLiveData<FilterOptionType>()
    var customStartDateTime = MutableLiveData<DateTimeData>()
    var customEndDateTime = MutableLiveData<DateTimeData>()
    /**
     * Starts false. getHubs starts a request only while this is exactly false, so a null value
     * blocks fetching just as true does.
     */
    var hubFetchInProgress = MutableLiveData<Boolean>(false)
    var isHubListFetchError = MutableLiveData<Boolean>()
    var selectedHub = MutableLiveData<String>()
    /**
     * Selected hubs are tracked by centre id. getHubListOptionsData matches rows against these
     * ids, and AppliedFilters.hubsId carries them.
     */
    var selectedHubsId = MutableLiveData<List<Int>>()
    var selectedUnattendedCaseStatus = MutableLiveData<List<FilterOptionType>>()
    var selectedTagOptions = MutableLiveData<List<FilterOptionType>>()
    var hubsListSource = MutableLiveData<ArrayList<Hub>>()
    var isSearchEnabled = MutableLiveData<Boolean>(false)
    var hubSearchWord = MutableLiveData<String>()
    var tabType = MutableLiveData<TabTypes>()
    /**
     * Read once when the ViewModel is built, then passed with every hub request.
     */
    private var userBean = AppPreference.getUserProfile()
    var customDateError = MutableLiveData<String>()

    /*isFetchFromFirst is true when the hub list is loaded from the first page
    * pagination appends more data only when it is set to false*/
    var isFetchFromFirst: Boolean? = null

    /**
     * Offset of the next hub page. getHubs resets it to 0 for a fresh listing.
     */
    var offset = 0
    /**
     * Set by clearFilters and never reset in this class. Once it is true, setCustomDate ignores a
     * stored custom range and shows the placeholder dates.
     */
    var isClearFiltersPerformed = false

    /**
     * Assigns only on change, because setting a LiveData value notifies observers even when the
     * new value equals the current one.
     */
    fun setDateTimeOptionSelected(filterOptionType: FilterOptionType) {
        if (filterOptionType != dataTimeFilterOptionType.value) {
            dataTimeFilterOptionType.value = filterOptionType
        }
    }

    /**
     * The first row depends on the tab and starts selected: CENTERS for ECGs, UNATTENDED_CASES for
     * CASES, and none when tabType is unset. Severity, tag and date range rows follow, so either
     * tab yields four rows. The list is also published to mutableFilterCategoryList.
     */
    fun getFilterCategoryList(): List<FilterOptionsDataItem> {
        val allItems = mutableListOf<FilterOptionsDataItem>()
        if (tabType.value == TabTypes.ECGs)
            allItems.add(
                FilterOptionsDataItem.FilterCategoryItems(
                    FilterOptionType.CENTERS.getOptionTypeLabel(),
                    true,
                    null,
                    FilterOptionType.CENTERS
                )
            )
        else if (tabType.value == TabTypes.CASES)
            allItems.add(
                FilterOptionsDataItem.FilterCategoryItems(
                    FilterOptionType.UNATTENDED_CASES.getOptionTypeLabel(),
                    true,
                    null,
                    FilterOptionType.UNATTENDED_CASES
                )
            )
        // The label reads severity on CASES and ECG status otherwise. The option type is SEVERITY
        // on both tabs, so clearFilters(SEVERITY) and modifyFilterCategorySelected treat the two
        // alike.
        allItems.add(
            FilterOptionsDataItem.FilterCategoryItems(
                if (tabType.value == TabTypes.CASES)
                    FilterOptionType.SEVERITY.getOptionTypeLabel()
                else FilterOptionType.ECG_STATUS.getOptionTypeLabel(),
                false,
                null,
                FilterOptionType.SEVERITY
            )
        )
        allItems.add(
            FilterOptionsDataItem.FilterCategoryItems(
                FilterOptionType.TAG.getOptionTypeLabel(),
                false,
                null,
                FilterOptionType.TAG
            )
        )
        allItems.add(
            FilterOptionsDataItem.FilterCategoryItems(
                FilterOptionType.DATE_RANGE.getOptionTypeLabel(),
                false,
                null,
                FilterOptionType.DATE_RANGE
            )
        )
        mutableFilterCategoryList.value = allItems
        return allItems
    }

    /**
     * Turns the latest page in hubsListSource into rows, marking those whose centerid is in
     * selectedHubsId. A fresh listing replaces the accumulated rows, and a later page is appended:
     * pages of 30 and 12 hubs leave 42 rows. An empty later page clears the progress flag and
     * returns without republishing.
     */
    fun getHubListOptionsData() {
        val filterOptionDataList = mutableListOf<FilterOptionsDataItem>()
        hubsListSource.value?.forEach { item ->
            filterOptionDataList.add(
                FilterOptionsDataItem.FilterOptionsItem2(
                    isSelected = selectedHubsId.value?.contains(item.centerid) ?: false,
                    optionType = FilterOptionType.CENTERS,
                    title = item.centername,
                    centreId = item.centerid
                )
            )
        }
        if (isFetchFromFirst == true) {
            sourceHubsListFilterOptions.value = filterOptionDataList
        } else if (filterOptionDataList.isNullOrEmpty()) {
            hubFetchInProgress.value = false
            return
        } else {
            sourceHubsListFilterOptions.value =
                (sourceHubsListFilterOptions.value.orEmpty().plus(filterOptionDataList))
        }
        mutableHubsListFilterOptions.value = sourceHubsListFilterOptions.value
    }

    /**
     * Builds three severity rows: NORMAL, ABNORMAL and CRITICAL. Each row compares against the
     * single selected value, so at most one row is selected, and DEFAULT or null selects none.
     * Unlike the other builders, this one only returns the list and does not store it in LiveData.
     */
    fun getSeverityFilterOption(): ArrayList<FilterOptionsDataItem> {
        val severityFilterOptionList = ArrayList<FilterOptionsDataItem>()
        severityFilterOptionList.add(
            FilterOptionsDataItem.FilterOptionsItem1(
                isSelected = mutableSeverityFilterOption.value == FilterOptionType.NORMAL,
                optionType = FilterOptionType.NORMAL,
                title = FilterOptionType.NORMAL.getOptionTypeLabel()
            )
        )
        severityFilterOptionList.add(
            FilterOptionsDataItem.FilterOptionsItem1(
                isSelected = mutableSeverityFilterOption.value == FilterOptionType.ABNORMAL,
                optionType = FilterOptionType.ABNORMAL,
                title = FilterOptionType.ABNORMAL.getOptionTypeLabel()
            )
        )
        severityFilterOptionList.add(
            FilterOptionsDataItem.FilterOptionsItem1(
                isSelected = mutableSeverityFilterOption.value == FilterOptionType.CRITICAL,
                optionType = FilterOptionType.CRITICAL,
                title = FilterOptionType.CRITICAL.getOptionTypeLabel()
            )
        )
        return severityFilterOptionList
    }

    /**
     * isSelected is null rather than false while selectedUnattendedCaseStatus has no value.
     */
    fun getCasesUnattendedOptions(): List<FilterOptionsDataItem> {
        val filterOptionDataList = mutableListOf<FilterOptionsDataItem>()
        filterOptionDataList.add(
            FilterOptionsDataItem.FilterOptionsItem2(
                isSelected = selectedUnattendedCaseStatus.value?.contains(FilterOptionType.SHOW_UNATTENDED_CASES),
                optionType = FilterOptionType.SHOW_UNATTENDED_CASES,
                title = FilterOptionType.SHOW_UNATTENDED_CASES.getOptionTypeLabel()
            )
        )
        mutableUnattendedCasesFilterOptionList.value = filterOptionDataList
        return filterOptionDataList
    }

    /**
     * STEMI is the only tag row offered here. CRITICAL reaches tags through the severity choice in
     * getSelectedFilterData.
     */
    fun getStemiOptions(): List<FilterOptionsDataItem> {
        val filterOptionDataList = mutableListOf<FilterOptionsDataItem>()
        filterOptionDataList.add(
            FilterOptionsDataItem.FilterOptionsItem2(
                title = FilterOptionType.STEMI.getOptionTypeLabel(),
                isSelected = selectedTagOptions.value?.contains(FilterOptionType.STEMI),
                optionType = FilterOptionType.STEMI
            )
        )
        mutableTagsFilterOptionList.value = filterOptionDataList
        return filterOptionDataList
    }

    private fun clearUnattendedCasesFilterOptionSelection() {
        selectedUnattendedCaseStatus.value = listOf()
    }

    private fun clearTagsFilterOptionSelection() {
        selectedTagOptions.value = listOf()
    }

    /**
     * Marks only the row with the given type as selected. The rows are changed in place and the
     * list is not reassigned, so only filterCategorySelected notifies observers.
     */
    fun modifyFilterCategorySelected(
        filterOptionType: FilterOptionType
    ) {
        filterCategorySelected.value = filterOptionType
        mutableFilterCategoryList.value?.forEach {
            (it as FilterOptionsDataItem.FilterCategoryItems).isSelected =
                it.optionType == filterOptionType
        }
    }

    /**
     * A non-empty hubName moves the single selection by title. The row titled with the old
     * selectedHub is cleared and the row titled hubName is set. A non-empty searchHubName filters
     * the loaded rows by case-insensitive substring, so "card" matches a row titled "Cardiac
     * unit". If there are matches, they are shown and the method returns. In every other case the
     * full loaded list is shown, and an empty search term leaves hubSearchWord unchanged.
     */
    fun modifyHubListing(
        hubName: String? = null,
        searchHubName: String? = null,
        context: Context? = null
    ) {
        hubName?.takeIf { it.isNotEmpty() }?.let {
            sourceHubsListFilterOptions.value?.firstOrNull { it is FilterOptionsDataItem.FilterOptionsItem2 && !it.title.isNullOrBlank() && it.title == selectedHub.value }
                ?.let { (it as FilterOptionsDataItem.FilterOptionsItem2).isSelected = false }
            selectedHub.value = hubName
            sourceHubsListFilterOptions.value?.firstOrNull { it is FilterOptionsDataItem.FilterOptionsItem2 && !it.title.isNullOrBlank() && it.title == hubName }
                ?.let { (it as FilterOptionsDataItem.FilterOptionsItem2).isSelected = true }
        }

        searchHubName?.let {
            if (it.isNotEmpty()) {
                hubSearchWord.value = it
                val searchList =
                    sourceHubsListFilterOptions.value?.filter { item ->
                        item is FilterOptionsDataItem.FilterOptionsItem2 && item.title?.lowercase()
                            ?.contains(
                                it.lowercase()
                            ) == true
                    }
                if (!searchList.isNullOrEmpty()) {
                    mutableHubsListFilterOptions.value = searchList
                    return
                } else {
                    // With no local match, this asks the server for page 0 using the stored word
                    // as keyword, because getHubs reads hubSearchWord. Nothing is sent if context
                    // is null or a fetch is already running.
                    getHubs(doFetchListFromFirst = true, context)
                }
            }
        }
        mutableHubsListFilterOptions.value = sourceHubsListFilterOptions.value
    }

    /**
     * Deselects the row for each selected centre id and empties the selection. It then republishes
     * the full list, which replaces any search subset on screen.
     */
    private fun clearHubSelection() {
        selectedHubsId.value?.forEach { hubId ->
            sourceHubsListFilterOptions.value?.firstOrNull {
                it is FilterOptionsDataItem.FilterOptionsItem2 && it.centreId == hubId
            }?.let { (it as FilterOptionsDataItem.FilterOptionsItem2).isSelected = false }
        }
        selectedHubsId.value = listOf()
        mutableHubsListFilterOptions.value = sourceHubsListFilterOptions.value
    }

    /**
     * Resets to DEFAULT rather than null. getSelectedFilterData then still runs its severity step
     * and maps DEFAULT to a null severity.
     */
    private fun clearSeveritySelection() {
        mutableSeverityFilterOption.value = FilterOptionType.DEFAULT
    }

    /**
     * Builds AppliedFilters from the current selections. As a side effect it writes
     * selectedTagOptions, so the screen's tag selection changes when severity is reconciled.
     */
    fun getSelectedFilterData(): AppliedFilters {
        val dateTimeFilterType = dataTimeFilterOptionType.value
        // DEFAULT or no choice gives no date filter. A preset of N days starts N-1 days back, so
        // LAST_7_DAYS covers today and the six days before it. The range runs from T00:00 on the
        // first day to T23:59 today. Each date is the local calendar date from formatTodayDate
        // with a fixed time and a Z appended.
        val selectedDateTimeFilter =
            if (dateTimeFilterType == null || dateTimeFilterType == FilterOptionType.DEFAULT)
                null
            else {
                val startDate = when (dataTimeFilterOptionType.value) {
                    FilterOptionType.LAST_7_DAYS -> {
                        // with(Utils) brings Utils' days extension and its infix minus into scope
                        // for this expression.
                        with(Utils) {
                            Calendar.getInstance().time minus 6.days
                        }.formatTodayDate("yyyy-MM-dd").plus("T00:00:00.000Z")
                    }

                    FilterOptionType.LAST_15_DAYS -> {
                        with(Utils) {
                            Calendar.getInstance().time minus 14.days
                        }.formatTodayDate(
                            "yyyy-MM-dd"
                        ).plus("T00:00:00.000Z")
                    }

                    FilterOptionType.LAST_31_DAYS -> {
                        with(Utils) {
                            Calendar.getInstance().time minus 30.days
                        }.formatTodayDate(
                            "yyyy-MM-dd"
                        ).plus("T00:00:00.000Z")
                    }

                    FilterOptionType.CUSTOM -> {
                        // No value gives null, an invalid value gives an empty string, and a valid
                        // value gets the time T00:01. Either null or an empty string then drops
                        // the whole custom range below.
                        customStartDateTime.value.let { if (it == null) null else if (it.isValidDate()) it.date.plus("T00:01:00.000Z") else "" }
                    }

                    else -> ""
                }
                // Any other non-DEFAULT type, such as DATE_RANGE, gives empty start and end
                // strings but still builds a DateTimeFilter. getFilterParams skips empty dates, so
                // such a filter adds no date parameters.
                val endDate = when (dataTimeFilterOptionType.value) {
                    FilterOptionType.LAST_7_DAYS, FilterOptionType.LAST_15_DAYS, FilterOptionType.LAST_31_DAYS -> {
                        Calendar.getInstance().time.formatTodayDate(
                            "yyyy-MM-dd"
                        ).plus("T23:59:00.000Z")
                    }

                    FilterOptionType.CUSTOM -> {
                        customEndDateTime.value.let { if (it == null) null else if (it.isValidDate()) it.date.plus("T23:59:00.000Z") else "" }
                    }

                    else -> ""
                }
                // A custom range is applied only when both dates are set
                if (dateTimeFilterType == FilterOptionType.CUSTOM &&
                    (startDate.isNullOrBlank() || endDate.isNullOrBlank())
                ) null
                else DateTimeFilter(
                    filterType = dateTimeFilterType,
                    startDate = startDate,
                    endDate = endDate
                )
            }

        // CRITICAL severity is moved from severity into tags
        var severityFilter = mutableSeverityFilterOption.value
        if (severityFilter != null) {
            // Works on a copy of the tags so the reconciled list can be written back as one new
            // value. Example: severity CRITICAL with tags [STEMI] gives severity null and tags
            // [STEMI, CRITICAL]. Severity NORMAL with tags [CRITICAL] gives severity NORMAL and
            // empty tags.
            val tags = selectedTagOptions.value?.toMutableList() ?: mutableListOf<FilterOptionType>()
            when (severityFilter) {
                FilterOptionType.DEFAULT -> {
                    severityFilter = null
                }

                FilterOptionType.CRITICAL -> {
                    // The contains check stops CRITICAL from being added twice when
                    // setAppliedFilters has already left it in tags.
                    if (!tags.contains(FilterOptionType.CRITICAL))
                        tags.add(FilterOptionType.CRITICAL)
                    severityFilter = null
                }

                else -> {
                    if (selectedTagOptions.value?.contains(FilterOptionType.CRITICAL) == true) {
                        tags.remove(FilterOptionType.CRITICAL)
                    }
                }
            }
            selectedTagOptions.value = tags
        }

        // Empty lists become null, so an emptied selection and no selection produce the same
        // AppliedFilters.
        val selectedHubs = selectedHubsId.value?.takeIf { it.isNotEmpty() }
        val unattendedCasesStatus = selectedUnattendedCaseStatus.value?.takeIf { it.isNotEmpty() }
        val selectedTags = selectedTagOptions.value?.takeIf { it.isNotEmpty() }

        return AppliedFilters(
            dateTimeFilter = selectedDateTimeFilter,
            severity = severityFilter,
            hubsId = selectedHubs,
            unattendedCasesStatus = unattendedCasesStatus,
            tags = selectedTags
        )
    }

    /**
     * Loads stored filters back into the screen state. A CRITICAL tag is shown as the CRITICAL
     * severity choice, because getSelectedFilterData stores that choice in tags; the tag also
     * stays in the tag list. Custom start and end dates are restored only for the CUSTOM type.
     */
    fun setAppliedFilters(appliedFilters: AppliedFilters) {
        dataTimeFilterOptionType.value = appliedFilters.dateTimeFilter?.filterType
        mutableSeverityFilterOption.value =
            if (appliedFilters.tags?.contains(FilterOptionType.CRITICAL) == true) FilterOptionType.CRITICAL
            else appliedFilters.severity
        if (appliedFilters.dateTimeFilter?.filterType == FilterOptionType.CUSTOM)
            setAppliedFiltersCustomDate(appliedFilters.dateTimeFilter)
        selectedUnattendedCaseStatus.value = appliedFilters.unattendedCasesStatus
        selectedTagOptions.value = appliedFilters.tags
        selectedHubsId.value = appliedFilters.hubsId
    }

    private fun setAppliedFiltersCustomDate(dateTimeFilter: DateTimeFilter?) {
        dateTimeFilter?.let {
            customStartDateTime.value =
                getCustomDateTimeData(
                    it.startDate,
                    DateTimeType.FROM
                )
            customEndDateTime.value = getCustomDateTimeData(
                it.endDate,
                DateTimeType.TO
            )
        }
    }

    /**
     * Decides what the custom date fields show. The placeholders are shown in these cases: no tab,
     * no stored filters for the tab, a stored range that is not CUSTOM, or a clearFilters call has
     * already happened. Otherwise the stored CUSTOM start and end are converted back into date and
     * time fields.
     */
    fun setCustomDate() {
        val appliedFilters = tabType.value?.let { it ->
            if (FilterUtils.getInstance()?.isFiltersNotEmpty(it) == true) {
                FilterUtils.getInstance()?.getAppliedFilters(it)
            } else {
                setDefaultCustomDate()
                null
            }
        } ?: run {
            setDefaultCustomDate()
            null
        }

        appliedFilters?.let {
            val dateTimeFilter = it.dateTimeFilter
            if (!isClearFiltersPerformed && dateTimeFilter?.filterType == FilterOptionType.CUSTOM) {
                customStartDateTime.value =
                    getCustomDateTimeData(
                        dateTimeFilter.startDate,
                        DateTimeType.FROM
                    )
                customEndDateTime.value = getCustomDateTimeData(
                    dateTimeFilter.endDate,
                    DateTimeType.TO
                )
            } else {
                setDefaultCustomDate()
            }
        }
    }

    private fun setDefaultCustomDate() {
        customStartDateTime.value = getDefaultDate().first
        customEndDateTime.value = getDefaultDate().second
    }

    /**
     * Splits a stored timestamp into a yyyy-MM-dd date and a locale time in hh:mm aa form. A null
     * timestamp gives an empty date and an empty time.
     */
    private fun getCustomDateTimeData(date: String?, dateTimeType: DateTimeType): DateTimeData {
        val getDateTime =
            getDateTime(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "hh:mm aa")
        return DateTimeData(
            type = dateTimeType,
            date = getDateTime.first,
            time = getDateTime.second
        )
    }

    /**
     * DateTimeType.getDefaultText supplies placeholder text that marks a field as not chosen.
     * isDefaultText, checkIfCustomDateIsValid and the date bound methods all compare against it.
     */
    private fun getDefaultDate(): Pair<DateTimeData, DateTimeData> {
        val fromDateData = DateTimeData(
            type = DateTimeType.FROM, date = DateTimeType.FROM.getDefaultText(), time = ""
        )
        val endDateData = DateTimeData(
            type = DateTimeType.TO, date = DateTimeType.TO.getDefaultText(), time = ""
        )
        return Pair(fromDateData, endDateData)
    }

    /**
     * dateFormat and timeFormat act as switches: a null one leaves that half of the result null.
     * The date half is always converted from the full timestamp pattern to yyyy-MM-dd. timeFormat
     * is passed on as the target time pattern.
     */
    private fun getDateTime(
        dateTimeInUTCFormat: String?,
        dateFormat: String? = null,
        timeFormat: String? = null
    ): Pair<String?, String?> {
        return dateTimeInUTCFormat?.let {
            val convertedDate = if (dateFormat != null) Utils.convertDateFormat(
                fromFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                toFormat = "yyyy-MM-dd",
                dateString = it
            ) else null
            val convertedTime = if (timeFormat != null) Utils.formatDateTimeToCurrentLocale(
                time = it, toFormat = timeFormat
            ) else null
            return Pair(convertedDate, convertedTime)
        } ?: run {
            return Pair("", "")
        }
    }

    /**
     * Gives the picker its starting date. Returns null when tabType is unset or the field still
     * holds placeholder text, and the stored date string otherwise.
     */
    fun getDateOnCalender(dateTimeType: DateTimeType): String? {
        return tabType.value?.let {
            if (isDefaultText(dateTimeType)) null
            else
                when (dateTimeType) {
                    DateTimeType.FROM -> customStartDateTime.value?.date
                    DateTimeType.TO -> customEndDateTime.value?.date
                }
        }
    }

    private fun isDefaultText(dateTimeType: DateTimeType): Boolean {
        return when (dateTimeType) {
            DateTimeType.FROM -> customStartDateTime.value?.date == DateTimeType.FROM.getDefaultText()
            DateTimeType.TO -> customEndDateTime.value?.date == DateTimeType.TO.getDefaultText()
        }
    }

    private fun fetchHubs(
        hubsListRequestParams: String,
        context: Context
    ) {
        // When offline, the progress flag is cleared and the same request code is reported as
        // a failure with status 503. The caller handles both paths in one failureResponse. A
        // context that does not implement CallBack gets no callback on either path.
        val networkConnected = Utils.isNetworkConnected(getApplication<Application>())
        // The online path marks a fetch as in progress before sending the request. The Hubs
        // response goes to the context when it implements CallBack.
        if (networkConnected) {
            hubFetchInProgress.value = true
            NetworkClient.getMethod(
                context,
                context as? CallBack,
                "${NetworkClient.GET_HUBS_API}?$hubsListRequestParams",
                NetworkClient.GET_HUBS_API_ID,
                userBean,
                Hubs::class.java
            )
        } else {
            hubFetchInProgress.value = false
            (context as? CallBack)?.failureResponse(
                context.getString(R.string.no_network_error), NetworkClient.GET_HUBS_API_ID, 503
            )
        }
    }


    /**
     * Example: an empty search word and offset 60 give keyword=&limit=30&offset=60. The word is
     * URL-encoded as UTF-8, so a space becomes a plus sign. isFetchFromFirst is recorded first so
     * getHubListOptionsData can tell whether to replace or append rows. With a null context,
     * offset and isFetchFromFirst still change but no request is sent.
     */
    fun getHubs(doFetchListFromFirst: Boolean = true, context: Context? = null) {
        // Returns early while a fetch is running, and also while the flag is null.
        if (hubFetchInProgress.value != false) return
        isFetchFromFirst = doFetchListFromFirst
        // A fresh listing restarts paging. With pageItemLimit 30, pages are requested at offset 0,
        // 30, 60 and so on. FilterActivity's scroll listener advances offset between pages.
        if (doFetchListFromFirst) offset = 0
        val keyword = URLEncoder.encode(hubSearchWord.value ?: "", "UTF-8")
        val requestParams = "keyword=${keyword}&limit=${pageItemLimit}&offset=${offset}"
        context?.let { this.fetchHubs(requestParams, it) }
    }

    /**
     * With a type, clears only that category, and every date type resets the date choice to
     * DEFAULT. With null, clears every category. Either way, the current tab's whole
     * AppliedFilters slot in FilterUtils is dropped. Clearing one category therefore also drops
     * the other stored categories until the remaining selections are applied again.
     */
    fun clearFilters(filterOptionType: FilterOptionType? = null) {
        isClearFiltersPerformed = true
        filterOptionType?.let {
            when (it) {
                FilterOptionType.LAST_7_DAYS,
                FilterOptionType.LAST_15_DAYS,
                FilterOptionType.LAST_31_DAYS,
                FilterOptionType.CUSTOM,
                FilterOptionType.DATE_RANGE -> {
                    dataTimeFilterOptionType.value = FilterOptionType.DEFAULT
                }

                FilterOptionType.SEVERITY -> {
                    clearSeveritySelection()
                }

                FilterOptionType.TAG -> {
                    clearTagsFilterOptionSelection()
                }

                FilterOptionType.CENTERS -> {
                    clearHubSelection()
                }

                FilterOptionType.UNATTENDED_CASES -> {
                    clearUnattendedCasesFilterOptionSelection()
                }

                else -> {}
            }
        } ?: run {
            clearHubSelection()
            clearUnattendedCasesFilterOptionSelection()
            clearSeveritySelection()
            clearTagsFilterOptionSelection()
            dataTimeFilterOptionType.value = FilterOptionType.DEFAULT
        }

        FilterUtils.getInstance()?.apply {
            when (tabType.value) {
                TabTypes.ECGs -> {
                    // The changed flag is true only if the tab had stored filters, so clearing an
                    // already empty tab reports no change.
                    isEcgFiltersChanged = ecgAppliedFilters != null
                    ecgAppliedFilters = null
                }

                TabTypes.CASES -> {
                    isCasesFiltersChanged = casesAppliedFilters != null
                    casesAppliedFilters = null
                }
                else -> {}
            }
        }
    }

    /**
     * The lowest selectable date is normally 183 days before today.
     */
    fun getMinDate(dateTimeType: DateTimeType? = null): String? {
        // Custom mode applies when either the tab's stored filter or the current choice is CUSTOM.
        // Outside custom mode the bound is 183 days back from today. Inside it, the bound is also
        // 183 days back from today in two cases: both fields are still placeholders, or only the
        // start is chosen and the start picker is asking. With only the end chosen, the bound is
        // 183 days before the end date.
        val filterType = tabType.value?.let { FilterUtils.getInstance()?.getAppliedFilters(it) }?.dateTimeFilter?.filterType
        return if (filterType == FilterOptionType.CUSTOM || dataTimeFilterOptionType.value == FilterOptionType.CUSTOM) {
            if (isDefaultText(DateTimeType.FROM) && isDefaultText(DateTimeType.TO)) {
                Utils.getDates(
                    Date().formatTodayDate("yyyy-MM-dd"),
                    "yyyy-MM-dd",
                    dateRange = 183,
                    Direction.BACKWARD
                )
            } else if (!isDefaultText(DateTimeType.FROM) && isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.FROM) {
                Utils.getDates(
                    Date().formatTodayDate("yyyy-MM-dd"),
                    "yyyy-MM-dd",
                    dateRange = 183,
                    Direction.BACKWARD
                )
            } else if (isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO)) {
                customEndDateTime.value?.date?.let {
                    Utils.getDates(it, "yyyy-MM-dd", dateRange = 183, Direction.BACKWARD)
                } ?: Utils.getDates(
                    Date().formatTodayDate("yyyy-MM-dd"),
                    "yyyy-MM-dd",
                    dateRange = 183,
                    Direction.BACKWARD
                )
            } else if (!isDefaultText(DateTimeType.FROM) && isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.TO) {
                // Only the start is chosen and the end picker is asking, so the end cannot be
                // earlier than the start.
                customStartDateTime.value?.date
            } else if (!isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.TO) {
                customStartDateTime.value?.date
            } else if (!isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.FROM) {
                // Both dates are chosen and the start picker is asking. The start may be at most
                // 30 days before the chosen end, which matches getMaxDate's 30 days forward from
                // the start for the end picker.
                customEndDateTime.value?.date?.let {
                    Utils.getDates(it, "yyyy-MM-dd", dateRange = 30, Direction.BACKWARD)
                } ?: Utils.getDates(
                    Date().formatTodayDate("yyyy-MM-dd"),
                    "yyyy-MM-dd",
                    dateRange = 183,
                    Direction.BACKWARD
                )
            } else {
                Utils.getDates(
                    Date().formatTodayDate("yyyy-MM-dd"),
                    "yyyy-MM-dd",
                    dateRange = 183,
                    Direction.BACKWARD
                )
            }
        } else {
            Utils.getDates(
                Date().formatTodayDate("yyyy-MM-dd"),
                "yyyy-MM-dd",
                dateRange = 183,
                Direction.BACKWARD
            )
        }
    }

    fun getMaxDate(dateTimeType: DateTimeType? = null): String? {
        // No upper bound is given outside custom mode, or in custom mode while both fields are
        // placeholders. For the end picker, once a start is chosen, the bound is 30 days forward
        // from that start.
        val filterType = tabType.value?.let { FilterUtils.getInstance()?.getAppliedFilters(it) }?.dateTimeFilter?.filterType
        return if (filterType == FilterOptionType.CUSTOM || dataTimeFilterOptionType.value == FilterOptionType.CUSTOM) {
            if (isDefaultText(DateTimeType.FROM) && isDefaultText(DateTimeType.TO)) {
                null
            } else if (!isDefaultText(DateTimeType.FROM) && isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.TO) {
                customStartDateTime.value?.date?.let {
                    Utils.getDates(
                        it,
                        "yyyy-MM-dd",
                        dateRange = 30,
                        Direction.FORWARD
                    )
                }
            } else if (isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO)) {
                customStartDateTime.value?.date?.let {
                    Utils.getDates(
                        it,
                        "yyyy-MM-dd",
                        dateRange = 30,
                        Direction.FORWARD
                    )
                }
            } else if (!isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.TO) {
                customStartDateTime.value?.date?.let {
                    Utils.getDates(
                        it,
                        "yyyy-MM-dd",
                        dateRange = 30,
                        Direction.FORWARD
                    )
                }
            } else if (!isDefaultText(DateTimeType.FROM) && !isDefaultText(DateTimeType.TO) && dateTimeType == DateTimeType.FROM) {
                // Both dates are chosen and the start picker is asking, so the start cannot be
                // later than the chosen end.
                customEndDateTime.value?.date
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Also true when customStartDateTime has no value, since null differs from the placeholder
     * text.
     */
    fun isFromDateSelected(): Boolean {
        return customStartDateTime.value?.date != DateTimeType.FROM.getDefaultText()
    }

    /**
     * Publishes a date range event keyed by tab and range type, plus an unattended cases event and
     * a hub event. Date events are published only when tabType is ECGs or CASES, and nothing is
     * published when the data is null.
     */
    fun sendFilterAnalytics(selectedFilterData: AppliedFilters?) {
        selectedFilterData?.let {
            it.dateTimeFilter?.filterType?.let { filterType ->
                when (tabType.value) {
                    TabTypes.ECGs -> {
                        when (filterType) {
                            FilterOptionType.LAST_7_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.ECG_SELECTED_7_DAYS.value
                                )
                            }

                            FilterOptionType.LAST_15_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.ECG_SELECTED_15_DAYS.value
                                )
                            }

                            FilterOptionType.LAST_31_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.ECG_SELECTED_1_MONTH.value
                                )
                            }

                            FilterOptionType.CUSTOM -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.ECG_SELECTED_CUSTOM.value
                                )
                            }

                            else -> {}
                        }
                    }

                    TabTypes.CASES -> {
                        when (filterType) {
                            FilterOptionType.LAST_7_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.CASE_SELECTED_7_DAYS.value
                                )
                            }

                            FilterOptionType.LAST_15_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.CASE_SELECTED_15_DAYS.value
                                )
                            }

                            FilterOptionType.LAST_31_DAYS -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.CASE_SELECTED_1_MONTH.value
                                )
                            }

                            FilterOptionType.CUSTOM -> {
                                FirebaseAnalyticsManager.publishEvents(
                                    FilterDateTimeEvents.CASE_SELECTED_CUSTOM.value
                                )
                            }

                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
            // Fires for any non-null list, even an empty one. Lists coming from
            // getSelectedFilterData are never empty, because empty ones are turned into null
            // there.
            it.unattendedCasesStatus?.let {
                FirebaseAnalyticsManager.publishEvents(FilterUnattendedCasesEvents.SHOW_UNATTENDED_CASES_SELECTED.value)
            }
            it.hubsId?.let {
                if (it.isNotEmpty())
                    FirebaseAnalyticsManager.publishEvents(FilterCenterSearchEvents.SELECTED_HUB.value)
            }
            // Severity and tag events are only resolved here, not published
            it.severity?.let { type ->
                when (tabType.value) {
                    TabTypes.ECGs -> {
                        when (type) {
                            FilterOptionType.CRITICAL -> {
                                FilterCaseSeverityEvents.ECG_SELECTED_CRITICAL
                            }

                            FilterOptionType.ABNORMAL -> {
                                FilterCaseSeverityEvents.ECG_SELECTED_ABNORMAL
                            }

                            FilterOptionType.NORMAL -> {
                                FilterCaseSeverityEvents.ECG_SELECTED_NORMAL
                            }

                            else -> {}
                        }
                    }

                    TabTypes.CASES -> {
                        when (type) {
                            FilterOptionType.CRITICAL -> {
                                FilterCaseSeverityEvents.CASE_SELECTED_CRITICAL
                            }

                            FilterOptionType.ABNORMAL -> {
                                FilterCaseSeverityEvents.CASE_SELECTED_ABNORMAL
                            }

                            FilterOptionType.NORMAL -> {
                                FilterCaseSeverityEvents.CASE_SELECTED_NORMAL
                            }

                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
            it.tags?.let { tags ->
                when(tabType.value){
                    TabTypes.ECGs -> {
                        if (tags.contains(FilterOptionType.STEMI))
                            FilterCaseSeverityEvents.ECG_SELECTED_STEMI_CRITICAL

                        if (tags.contains(FilterOptionType.CRITICAL))
                            FilterCaseSeverityEvents.ECG_SELECTED_CRITICAL
                    }

                    TabTypes.CASES -> {
                        if (tags.contains(FilterOptionType.STEMI))
                            FilterCaseSeverityEvents.CASE_SELECTED_STEMI_CRITICAL

                        if (tags.contains(FilterOptionType.CRITICAL))
                            FilterCaseSeverityEvents.CASE_SELECTED_CRITICAL
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Checks in this order. Both dates valid, or both still placeholders, passes. A start
     * placeholder sets the start message and fails, and an end placeholder sets the end message.
     * Any other case, such as a chosen but invalid date, fails without setting a message.
     */
    fun checkIfCustomDateIsValid(): Boolean {
        val isFromDateValid = customStartDateTime.value?.isValidDate() == true
        val isToDateValid = customEndDateTime.value?.isValidDate() == true

        val isAllDateResetToDefault =
            (customStartDateTime.value?.date == DateTimeType.FROM.getDefaultText()) &&
                    (customEndDateTime.value?.date == DateTimeType.TO.getDefaultText())

        when {
            isFromDateValid && isToDateValid -> {
                return true
            }
            isAllDateResetToDefault -> return true
            customStartDateTime.value?.date == DateTimeType.FROM.getDefaultText() -> {
                customDateError.value = "Please select start date"
                return false
            }

            customEndDateTime.value?.date == DateTimeType.TO.getDefaultText() -> {
                customDateError.value = "Please select end date"
            }
        }
        return false
    }
}
