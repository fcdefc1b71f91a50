/*
 * Builds and sends paged patient-search requests for the current tab and search field, and holds
 * the LiveData the search screen observes. getSuggestionsList assembles a JSON body from searchBy,
 * the keyword, offset, pageItemLimit and tabType. It adds the tab's applied filters from
 * getFiltersParams and hands the body to getSearchResult, which posts it on viewModelScope so the
 * result reaches the caller's CallBack. searchLoading gates that path so only one request starts
 * at a time. getSearchParams separately renders the search field and query as a URL query
 * fragment.
 */
package com.norvatra.cardionet.ui.search

import android.app.Application

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.ui.filter.AppliedFilters
import com.norvatra.cardionet.ui.filter.FilterUtils
import com.norvatra.cardionet.utils.AppPreference

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class SearchViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Set true when a request starts; while it is true, getSuggestionsList does nothing.
     */
    var searchLoading: Boolean = false
    val pageItemLimit = 30
    /**
     * Paging start sent with each request; it is reset to 0 only on a fetch from first.
     */
    var offset: Int = 0
    var isFetchFromFirst: Boolean? = null
    var searchBy: MutableLiveData<SearchByType> = MutableLiveData()
    var searchResponse: MutableLiveData<List<String>> = MutableLiveData()
    var errorFetchSearchResponse: MutableLiveData<String> = MutableLiveData()
    var searchQuery: MutableLiveData<String> = MutableLiveData()
    var isSuggestionSelected: Boolean = false
    var searchStatus: MutableLiveData<SearchStatus> = MutableLiveData()
    var tabType: MutableLiveData<TabTypes> = MutableLiveData()
    /**
     * Profile captured once at construction and passed with every search request.
     */
    private var userBean = AppPreference.getUserProfile()
    var isSearchViewActivated: ObservableBoolean = ObservableBoolean(false)

    fun getSuggestionsList(doFetchListFromFirst: Boolean = true, searchQuery: String? = null, callBack: CallBack) {
        // A call made while a request is loading is dropped, not queued.
        if (!searchLoading) {
            this.isFetchFromFirst = doFetchListFromFirst
            this.searchLoading = true
            this.isSuggestionSelected = false
            if (isFetchFromFirst == true) {
                offset = 0
            }
            val jsonObject = JSONObject()
            jsonObject.put("fieldToSearch", searchBy.value?.getSearchByParamKey() ?: "")
            jsonObject.put("keyword", searchQuery ?: "")
            jsonObject.put("offset", offset)
            jsonObject.put("limit", pageItemLimit)
            // If tabType is unset the value is null, and org.json's put with null leaves searchTab
            // out of the body.
            jsonObject.put("searchTab", tabType.value?.keyParamName)
            getFiltersParams()?.let {
                jsonObject.put("filters", it)
            }
            getSearchResult(jsonObject.toString(), callBack)
        }
    }

    /**
     * Posts the search request body to the "patients" endpoint.
     */
    private fun getSearchResult(requestParams: String, callBack: CallBack) {
        // The response reaches the CallBack passed in, tagged with POST_SUGGESTIONS_API_ID.
        viewModelScope.launch {
            NetworkClient.postMethodWithBody(
                getApplication<Application>(), callBack,
                requestParams, "patients", NetworkClient.POST_SUGGESTIONS_API_ID,
                userBean, String::class.java
            )
        }
    }

    /**
     * Returns an "&key=query" fragment: for example, key name and query ab give "&name=ab". It is
     * empty when searchBy is unset or the query is empty.
     */
    fun getSearchParams(): String {
        var searchQueryParam = ""
        searchBy.value?.let {
            searchQueryParam = if (searchQuery.value?.isNotEmpty() == true) "&${
                it.getSearchByParamKey()
            }=${
                searchQuery.value
            }" else {
                ""
            }
        }
        return searchQueryParam
    }

    /**
     * Collects the current tab's applied filters into JSON. Returns null when FilterUtils reports
     * none or nothing was added, so no filters key is sent.
     */
    fun getFiltersParams(): JSONObject? {
        val filterParams = JSONObject()
        tabType.value?.let { tabType ->
            if (FilterUtils.getInstance()
                    ?.isFiltersNotEmpty(tabType) == false
            ) return null
            FilterUtils.getInstance()?.getAppliedFilters(tabType)?.let { appliedFilters: AppliedFilters ->
                //Date Time
                appliedFilters.dateTimeFilter?.startDate?.let {
                    // Empty date strings are skipped, so an unset start date adds no key.
                    if (it.isNotEmpty())
                        filterParams.put("startDate", it)
                }
                appliedFilters.dateTimeFilter?.endDate?.let {
                    if (it.isNotEmpty())
                        filterParams.put("endDate", it)
                }

                //Severity
                appliedFilters.severity?.let {
                    // Severity is a single value, unlike tags, which become an array.
                    filterParams.put("severity", it.getOptionTypeParamValue())
                }

                //Tag
                appliedFilters.tags?.let {
                    if (it.isNotEmpty()) {
                        val jsonArray: JSONArray = JSONArray()
                        it.forEach {
                            jsonArray.put(it.getOptionTypeParamValue())
                        }
                        filterParams.putOpt("tags", jsonArray)
                    }
                }

                //User Status For Cases
                if (tabType == TabTypes.CASES) {
                    appliedFilters.unattendedCasesStatus?.let {
                        if (it.isNotEmpty()) {
                            // Sent as one comma-joined string, so two statuses with values x and y
                            // give "x,y".
                            filterParams.put("userParticipationStatus",
                                it.map { it.getOptionTypeParamValue() }.joinToString(","))
                        }
                    }
                }

                //Hubs For ECGs
                if (tabType == TabTypes.ECGs) {
                    // Hub ids go under centerId, and only when the list is non-empty.
                    appliedFilters.hubsId?.let {
                        val hubsArray: JSONArray = JSONArray()
                        if (it.isNotEmpty()) {
                            it.forEach {
                                hubsArray.put(it)
                            }
                            filterParams.put("centerId", hubsArray)
                        }
                    }
                }
            }
        }
        return if (filterParams.length() == 0) null else filterParams

    }
}
