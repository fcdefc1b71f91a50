/*
 * Runs the filter screen, where the user picks options in several filter categories and an
 * optional custom date range, then returns to the launching screen. onCreate loads the tab type
 * and any filters applied earlier into FilterViewModel and builds one adapter and layout manager
 * for each option list. It then wires the LiveData observers and click listeners and picks the
 * starting category; on the ECGs tab it also requests the first page of hubs. One RecyclerView,
 * filterTypeOptionsRv, shows every category's options by swapping its adapter and layout manager
 * when the selected category changes. Hub pages come back through the CallBack overrides, which
 * feed hubsListSource and the progress and error flags that the observers turn into views.
 */
package com.norvatra.cardionet.ui.filter

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.bean.Hubs
import com.norvatra.cardionet.databinding.FilterActivityBinding
import com.norvatra.cardionet.extensions.formatTodayDate
import com.norvatra.cardionet.extensions.gone
import com.norvatra.cardionet.extensions.hideKeyPad
import com.norvatra.cardionet.extensions.visible
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.ui.filter.DateTimeType.FROM
import com.norvatra.cardionet.ui.filter.DateTimeType.TO
import com.norvatra.cardionet.ui.filter.FilterOptionType.CENTERS
import com.norvatra.cardionet.ui.filter.FilterOptionType.CUSTOM
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem.FilterCategoryItems
import com.norvatra.cardionet.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FilterActivity : AppCompatActivity(), FilterOptionsActions, CallBack {

    /**
     * Scoped to this activity, so it survives configuration changes and holds all filter state
     * that the observers and listeners share.
     */
    private val filterViewModel: FilterViewModel by viewModels()
    /**
     * Nullable, so every access below goes through safe calls.
     */
    private var binding: FilterActivityBinding? = null
    /**
     * Each option list has its own adapter, built with this activity, which implements
     * FilterOptionsActions. Switching categories reattaches an adapter instead of rebuilding it,
     * so a list keeps its selection between switches.
     */
    private var filterCategoryItemAdapter: FilterOptionsItemAdapter? = null
    private var tagsFilterOptionsAdapter: FilterOptionsItemAdapter? = null
    private var casesUnattendedFilterOptionsAdapter: FilterOptionsItemAdapter? = null
    private var hubsOptionsAdapter: FilterOptionsItemAdapter? = null
    private var severityOptionsAdapter: FilterOptionsItemAdapter? = null
    /**
     * Every option list keeps its own layout manager. The hub scroll listener reads
     * hubListLinearLayoutManager, so that manager must be the one attached whenever the hub
     * adapter is shown.
     */
    private var hubListLinearLayoutManager: LinearLayoutManager? = null
    private var casesUnattendedOptionsLLManager: LinearLayoutManager? = null
    private var severityOptionsLinearLayoutManager: LinearLayoutManager? = null
    private var tagsOptionsLLManager: LinearLayoutManager? = null
    private var selectedFilterCategory: FilterOptionType? = null
    /**
     * Stops a second date picker from opening. It becomes true after show() and false again in the
     * picker's dismiss listener.
     */
    private var isDatePickerVisible = false

    /**
     * setUpFilterData must run first, because it sets tabType and the starting category that
     * setDataToViews and the observers read. initializeViews must come before setObservers and
     * setListeners, because both use the adapters; with null adapters their safe calls would
     * silently do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FilterActivityBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        setUpFilterData()
        initializeViews()
        setObservers()
        setListeners()
        setDataToViews()
    }

    private fun setObservers() {

        filterViewModel.mutableFilterCategoryList.observe(this) {
            filterCategoryItemAdapter?.submitList(it)
        }

        // Every category change first hides the hub reload, empty and progress views, then points
        // the shared RecyclerView at the adapter for that category.
        filterViewModel.filterCategorySelected.observe(this) {
            binding?.reloadBtn?.gone()
            binding?.emptyView?.gone()
            binding?.hubFetchProgressBar?.gone()
            when(it) {
                FilterOptionType.CENTERS -> {
                    // Reattaching is skipped while the hub adapter is already shown, so the list
                    // keeps its scroll position and no extra scroll listener is added here.
                    if (binding?.filterTypeOptionsRv?.adapter != hubsOptionsAdapter) setHubView()
                    // Brings the fetch error back after the reset above if the last hub request
                    // failed. showCentreFetchError shows it only while no hubs are loaded.
                    if (filterViewModel.isHubListFetchError.value == true) showCentreFetchError(true)
                }
                FilterOptionType.TAG -> setStemiOptionView()
                FilterOptionType.UNATTENDED_CASES -> setUnattendedCaseOptionView()
                FilterOptionType.SEVERITY -> setSeverityOptionsView()
                else -> {}
            }
            binding?.filterCategory = it
        }

        // DEFAULT clears the date radio group and CUSTOM asks the view model to set up the custom
        // range. Assigning the view model to the binding again makes the layout re-read the date
        // values.
        filterViewModel.dataTimeFilterOptionType.observe(this) {
            when(it){
                FilterOptionType.DEFAULT -> {
                    binding?.dateRangeFilterOptions?.timeDateRgSelection?.clearCheck()
                }
                FilterOptionType.CUSTOM -> {
                    filterViewModel.setCustomDate()
                }
                else -> {}
            }
            binding?.filterViewModel = filterViewModel
        }

        // successResponse writes the fetched centers into hubsListSource. This observer hides the
        // paging spinner and calls getHubListOptionsData, whose result arrives in
        // mutableHubsListFilterOptions below.
        filterViewModel.hubsListSource.observe(this) {
            binding?.bottomProgress?.gone()
            filterViewModel.getHubListOptionsData()
        }

        filterViewModel.mutableHubsListFilterOptions.observe(this) {
            filterViewModel.hubFetchInProgress.value = false
            hubsOptionsAdapter?.submitList(it)
            // The empty view depends on two things: whether the hub options are empty and whether
            // CENTERS is the open category.
            binding?.emptyView?.gone(it.isNullOrEmpty().not() || filterViewModel.filterCategorySelected.value != FilterOptionType.CENTERS)
            // Applies the pending binding changes now instead of on the next frame, so the list
            // and empty view change together.
            binding?.executePendingBindings()
        }

        filterViewModel.mutableSeverityFilterOption.observe(this) {
            severityOptionsAdapter?.let {severityOptionsAdapter->
                severityOptionsAdapter.submitList(filterViewModel.getSeverityFilterOption())
                severityOptionsAdapter.notifySeveritySelection()
            }
        }

        // toMutableList gives the adapter its own copy, so toggling a hub in the adapter does not
        // change the list held by the LiveData. A null or empty value clears every hub check.
        filterViewModel.selectedHubsId.observe(this) {
            if (it.isNullOrEmpty().not()) hubsOptionsAdapter?.selectedHubs = it.toMutableList()
            else hubsOptionsAdapter?.clearHubSelection()
        }

        // A null or empty status list leaves the adapter's current selection as it is; the options
        // are resubmitted either way so the rows redraw.
        filterViewModel.selectedUnattendedCaseStatus.observe(this) {
            if (it.isNullOrEmpty().not()) casesUnattendedFilterOptionsAdapter?.unattendedCaseSelectedStatus = it.toMutableList()
            casesUnattendedFilterOptionsAdapter?.submitList(filterViewModel.getCasesUnattendedOptions())
        }

        filterViewModel.selectedTagOptions.observe(this) {
            if (it.isNullOrEmpty().not()) tagsFilterOptionsAdapter?.tagsOptionSelection = it.toMutableList()
            tagsFilterOptionsAdapter?.submitList(filterViewModel.getStemiOptions())
        }

        // Acts only while CENTERS is shown and no hubs are listed yet. The progress bar follows
        // the fetch state, and the empty view is hidden when a fetch starts unless an error is
        // recorded.
        filterViewModel.hubFetchInProgress.observe(this) {
            if (filterViewModel.filterCategorySelected.value == FilterOptionType.CENTERS
                && hubsOptionsAdapter?.currentList?.isEmpty() == true) {
                if (it && filterViewModel.isHubListFetchError.value == false) binding?.emptyView?.gone()
                binding?.hubFetchProgressBar?.gone(!it)
            }
        }

        filterViewModel.isHubListFetchError.observe(this) {
            if (it && filterViewModel.filterCategorySelected.value == FilterOptionType.CENTERS) showCentreFetchError(true)
            else showCentreFetchError(false)
        }

        // Observer for Date Error
        filterViewModel.customDateError.observe(this) {message ->
            val layoutParent: ConstraintLayout = this@FilterActivity.findViewById(R.id.view_parent)
            // The snackbar is anchored to the view_parent layout and shows the message from the
            // view model.
            Utils.showSnackBar(layoutParent, applicationContext, message)
        }

        binding?.apply {
            filterViewModel = this@FilterActivity.filterViewModel
            executePendingBindings()
        }
    }

    /**
     * The category list gets its initial items here directly; later changes reach it through the
     * mutableFilterCategoryList observer.
     */
    private fun initializeViews() {
        binding?.filterCategoryRv?.layoutManager = LinearLayoutManager(this)
        filterCategoryItemAdapter = FilterOptionsItemAdapter(this)
        binding?.filterCategoryRv?.adapter = filterCategoryItemAdapter
        filterCategoryItemAdapter?.submitList(filterViewModel.getFilterCategoryList())
        hubListLinearLayoutManager = LinearLayoutManager(this)
        casesUnattendedOptionsLLManager = LinearLayoutManager(this)
        tagsOptionsLLManager = LinearLayoutManager(this)
        severityOptionsLinearLayoutManager = LinearLayoutManager(this)
        casesUnattendedFilterOptionsAdapter = FilterOptionsItemAdapter(this)
        tagsFilterOptionsAdapter = FilterOptionsItemAdapter(this)
        hubsOptionsAdapter = FilterOptionsItemAdapter(this)
        severityOptionsAdapter = FilterOptionsItemAdapter(this)
    }

    private fun setDataToViews() {
        selectedFilterCategory?.let { filterViewModel.modifyFilterCategorySelected(it) }
        // Only the ECGs tab loads hubs on open. The activity passes itself as the CallBack, which
        // fits the success and failure overrides below.
        if (filterViewModel.tabType.value == TabTypes.ECGs) filterViewModel.getHubs(false, this)
        binding?.apply {
            filterViewModel = this@FilterActivity.filterViewModel
            executePendingBindings()
        }
    }

    /**
     * This local copy matters: inside binding?.apply, a bare filterViewModel would otherwise
     * resolve to the binding's own variable. A local declaration takes priority over the
     * receiver's member, so the lambdas below use the activity's view model.
     */
    private fun setListeners() {
        val filterViewModel = this.filterViewModel
        binding?.apply {
            closeBtn.setOnClickListener {
                finish()
            }

            applyFilterBtn.setOnClickListener {
                // When a custom range is chosen and fails checkIfCustomDateIsValid, the click does
                // nothing and the screen stays open.
                if (filterViewModel.dataTimeFilterOptionType.value == CUSTOM && filterViewModel.checkIfCustomDateIsValid().not()){

                }
                else applyFilters()
            }

            dateRangeFilterOptions.fromView.root.setOnClickListener {
                if (!isDatePickerVisible) showDatePicker(FROM)
            }

            dateRangeFilterOptions.toView.root.setOnClickListener {
                // The end date can be picked only after a start date exists, because getMinDate
                // and getMaxDate for TO depend on it.
                if (!isDatePickerVisible && filterViewModel.isFromDateSelected()) showDatePicker(TO)
                else {
                    val layoutParent: ConstraintLayout = this@FilterActivity.findViewById(R.id.view_parent)
                    Utils.showSnackBar(layoutParent, applicationContext, getString(R.string.text_select_from_date))
                }
            }

            hubSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Searches start at three non-blank characters and always begin from the first
                // page. For example, "ab" does nothing and "abc" runs a search. Clearing the field
                // turns search off and reloads the full hub list; one or two characters, or only
                // spaces, change nothing.
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    clearSearchQuery.gone(text.isNullOrBlank())
                    text?.let {
                        if (it.isNotBlank() && it.length >= 3) {
                            filterViewModel.isFetchFromFirst = true
                            filterViewModel.isSearchEnabled.value = true
                            filterViewModel.modifyHubListing(filterViewModel.selectedHub.value, it.toString(), this@FilterActivity)
                        } else if (it.isEmpty()) {
                            filterViewModel.isSearchEnabled.value = false
                            filterViewModel.hubSearchWord.value = ""
                            filterViewModel.getHubs(true, this@FilterActivity)
                        }
                    }
                }
            })

            // The keyboard search action runs the same three-character check but passes null as
            // the hub. Returning true consumes every editor action, not only search.
            hubSearch.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hubSearch.text?.let {
                        if (it.isNotBlank() && it.length >= 3) {
                            filterViewModel.modifyHubListing(null, hubSearch.text.toString(), this@FilterActivity)
                        }
                        hideKeyPad(hubSearch, this@FilterActivity)
                    }
                }
                true
            }

            clearSearchQuery.setOnClickListener {
                hubSearch.text?.clear()
            }

            // clearSearchQuery.callOnClick empties the search field, which through the text
            // watcher resets the hub search. The result is RESULT_OK with an empty intent, and the
            // cleared filters are not written to FilterUtils here.
            clearFilterBtn.setOnClickListener {
                clearSearchQuery.callOnClick()
                filterViewModel.clearFilters()
                setResult(RESULT_OK, Intent())
                finish()
            }

            reloadBtn.setOnClickListener {
                showCentreFetchError(false)
                filterViewModel.getHubs(false, this@FilterActivity)
            }
        }

        // Attaches the severity list at first; when the category observer first delivers, it
        // replaces this with the list for the selected category.
        setSeverityOptionsView()
    }

    /**
     * The filters are saved before finish(), so the launching screen can read them from
     * FilterUtils when it gets RESULT_OK.
     */
    private fun applyFilters() {
        saveAppliedFilters()
        filterViewModel.isClearFiltersPerformed = false
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * An error is shown only when the fetch failed and no hubs are listed. If earlier pages are
     * already showing, a failed later page leaves the list visible and shows no inline error.
     */
    private fun showCentreFetchError(isFetchedFailed: Boolean) {
        if (isFetchedFailed && hubsOptionsAdapter?.currentList?.isEmpty() == true) {
            binding?.reloadBtn?.visible()
            binding?.hubFetchProgressBar?.gone()
            binding?.emptyView?.apply {
                text = getString(R.string.text_hub_list_fetch_error)
                visible()
            }
            return
        }
        binding?.reloadBtn?.gone()
        binding?.emptyView?.gone()
    }

    /**
     * The changed flag compares the new filters with the stored ones using equals. Applying the
     * same selection twice leaves the flag false the second time. Tabs other than ECGs and CASES
     * store nothing, and nothing is stored when getInstance returns null.
     */
    private fun saveAppliedFilters() {
        val selectedFilterData = getSelectedFilters()
        filterViewModel.sendFilterAnalytics(selectedFilterData)
        when (filterViewModel.tabType.value) {
            TabTypes.ECGs -> {
                FilterUtils.getInstance()?.let {
                    it.isEcgFiltersChanged = (it.ecgAppliedFilters == selectedFilterData).not()
                    it.ecgAppliedFilters = selectedFilterData
                }
            }
            TabTypes.CASES -> {
                FilterUtils.getInstance()?.let {
                    it.isCasesFiltersChanged = (it.casesAppliedFilters == selectedFilterData).not()
                    it.casesAppliedFilters = selectedFilterData
                }
            }
            else -> {}
        }
    }

    private fun setUnattendedCaseOptionView() {
        binding?.filterTypeOptionsRv?.apply {
            layoutManager = casesUnattendedOptionsLLManager
            adapter = casesUnattendedFilterOptionsAdapter
        }
        casesUnattendedFilterOptionsAdapter?.submitList(filterViewModel.getCasesUnattendedOptions())
    }

    private fun setStemiOptionView() {
        binding?.filterTypeOptionsRv?.apply {
            layoutManager = tagsOptionsLLManager
            adapter = tagsFilterOptionsAdapter
        }
        tagsFilterOptionsAdapter?.submitList(filterViewModel.getStemiOptions())
    }

    /**
     * The tab type comes from the "tabType" extra. API 33 and later use the typed
     * getSerializableExtra, and older versions use a safe cast. A missing or mismatched extra
     * leaves tabType null, so the starting category falls back to DEFAULT.
     */
    private fun setUpFilterData() {
        filterViewModel.tabType.value = intent?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializableExtra("tabType", TabTypes::class.java)
            } else it.getSerializableExtra("tabType") as? TabTypes
        }
        FilterUtils.getInstance()?.let {
            when (filterViewModel.tabType.value) {
                TabTypes.ECGs -> {
                    it.ecgAppliedFilters?.let { ecgAppliedFilters ->
                        filterViewModel.setAppliedFilters(ecgAppliedFilters)
                    }
                }

                TabTypes.CASES -> {
                    it.casesAppliedFilters?.let { casesAppliedFilters ->
                        filterViewModel.setAppliedFilters(casesAppliedFilters)
                    }
                }

                else -> {}
            }
        }

        filterViewModel.filterCategorySelected.value = when (filterViewModel.tabType.value) {
            TabTypes.ECGs -> FilterOptionType.CENTERS
            TabTypes.CASES -> FilterOptionType.UNATTENDED_CASES
            else -> FilterOptionType.DEFAULT
        }
    }

    /**
     * Copies the adapter's current hub checks into selectedHubsId first, so getSelectedFilterData
     * builds the result from the latest selection.
     */
    private fun getSelectedFilters(): AppliedFilters {
        filterViewModel.selectedHubsId.value = hubsOptionsAdapter?.selectedHubs?.toList()
        val filterData = filterViewModel.getSelectedFilterData()
        Log.d("DEBUG", "applied filter $filterData")
        return filterData
    }

    /**
     * Turning off change animations stops checked hub rows from cross-fading on each selection
     * update. The cast relies on the RecyclerView's item animator being a SimpleItemAnimator.
     */
    private fun setHubView() {
        binding?.filterTypeOptionsRv?.apply {
            layoutManager = hubListLinearLayoutManager
            adapter = hubsOptionsAdapter
            addOnScrollListener(hubScrollListener)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
    }

    /**
     * Loads the next hub page when the user scrolls down to the last loaded item. With
     * pageItemLimit 20, 40 hubs loaded and offset 20, reaching item 40 gives 20 <= 40 and 20 % 20
     * == 0, so offset becomes 40 and the next page is requested. Once offset passes the loaded
     * count, further scrolls request nothing.
     */
    private val hubScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    // get visible items
                    val visibleItemCount = hubListLinearLayoutManager!!.childCount
                    val totalItemCount = hubListLinearLayoutManager!!.itemCount
                    val firstVisibleItemPosition =
                        hubListLinearLayoutManager!!.findFirstVisibleItemPosition()
                    // handles fetching more hubs only when all have been fetched using
                    // total items and offset values and also handles duplicate hits to the api
                    if (
                        filterViewModel.hubFetchInProgress.value == false
                        && visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && filterViewModel.offset <= totalItemCount
                        && filterViewModel.offset % filterViewModel.pageItemLimit == 0
                    ) {
                        filterViewModel.offset += filterViewModel.pageItemLimit
                        binding?.bottomProgress?.gone(false)
                        filterViewModel.getHubs(false, this@FilterActivity)
                    }
                }
            }
        }

    /**
     * Any radio option sets the severity value, whose observer resubmits the severity list and
     * refreshes its selection. The keypad is hidden in case the hub search field still has focus.
     */
    override fun onRadioButtonOptionChecked(
        filterOptionType: FilterOptionType?,
        title: String?
    ) {
        filterOptionType?.let{
            filterViewModel.mutableSeverityFilterOption.value = it
        }
        binding?.hubSearch?.let { hideKeyPad(it, this) }
    }

    /**
     * Only a click on a category other than the current one does anything. notifyDataSetChanged
     * redraws every category row so the highlight moves. Leaving CENTERS hides the keypad and
     * clears the search text, which through the text watcher resets a search that was running.
     */
    override fun onFilterOptionSelected(
        filterOptionData: FilterOptionsDataItem?,
        clearFilter: Boolean?
    ) {
        if (filterOptionData is FilterCategoryItems && filterOptionData.optionType != filterViewModel.filterCategorySelected.value){
            filterOptionData.optionType?.let {
                filterViewModel.modifyFilterCategorySelected(it)
            }
            filterCategoryItemAdapter?.notifyDataSetChanged()
            if (filterOptionData.optionType != CENTERS) with(binding?.hubSearch) {
                if (this != null) {
                    hideKeyPad(this, this@FilterActivity)
                    text.clear()
                }
            }
        }
    }

    /**
     * Copies the selection held by the adapter into the matching LiveData; the observers above
     * then push the selection back into the adapter and redraw its rows.
     */
    override fun onFilterOptionChecked(filterOptionType: FilterOptionType?) {
        when(filterOptionType){
            FilterOptionType.CENTERS -> filterViewModel.selectedHubsId.value = hubsOptionsAdapter?.selectedHubs
            FilterOptionType.SHOW_UNATTENDED_CASES -> filterViewModel.selectedUnattendedCaseStatus.value = casesUnattendedFilterOptionsAdapter?.unattendedCaseSelectedStatus?.toList()
            FilterOptionType.STEMI -> filterViewModel.selectedTagOptions.value = tagsFilterOptionsAdapter?.tagsOptionSelection?.toList()
            else -> {}
        }
    }

    private fun setSeverityOptionsView() {
        binding?.filterTypeOptionsRv?.apply {
            layoutManager = severityOptionsLinearLayoutManager
            adapter = severityOptionsAdapter
            severityOptionsAdapter?.submitList(filterViewModel.getSeverityFilterOption())
        }
    }

    /**
     * The current selection and the limits come from the view model as "yyyy-MM-dd" strings for
     * the chosen side of the range. copy changes only the date, and nothing is set while the
     * DateTimeData value is null.
     */
    private fun showDatePicker(dateTimeType: DateTimeType) {
        popDatePicker(
            dateSelection = filterViewModel.getDateOnCalender(dateTimeType),
            minDate = filterViewModel.getMinDate(dateTimeType),
            maxDate = filterViewModel.getMaxDate(dateTimeType)
        ) {selectedDate ->
            selectedDate?.let {
                when (dateTimeType){
                    // The picked date is set as a new DateTimeData and the binding is refreshed,
                    // so the date view is redrawn.
                    FROM -> filterViewModel.customStartDateTime.apply { value = value?.copy(date = it) }
                    TO -> filterViewModel.customEndDateTime.apply { value = value?.copy(date = it) }
                    else -> {}
                }
                binding?.filterViewModel = filterViewModel
            }
        }
    }

    /**
     * All three arguments are "yyyy-MM-dd" strings. With no maxDate given, the latest allowed day
     * is today as formatted by formatTodayDate.
     */
    private fun popDatePicker(dateSelection: String? = null, minDate: String? = null, maxDate: String? = null, onDateSelected: (String?) -> Unit) {

        val builder = MaterialDatePicker.Builder.datePicker()

        // The picker's days are UTC midnights: the limits (both inclusive) and the selection are read in UTC
        val utc = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val minDateMilliSecond = minDate?.let { utc.parse(it)?.time }
        val maxDateMilliSecond = utc.parse(maxDate ?: formatTodayDate(Date(), "yyyy-MM-dd"))?.time

        // Create constraints for the date range
        val dateValidator: CalendarConstraints.DateValidator = CompositeDateValidator.allOf(
            listOf(
                minDateMilliSecond?.let { DateValidatorPointForward.from(it) },
                maxDateMilliSecond?.let { DateValidatorPointBackward.before(it) }
            )
        )

        val constraintBuilder =
            CalendarConstraints.Builder()

        // With no preselected date, the calendar opens at the month that holds the latest allowed
        // day instead of its default month.
        if (dateSelection.isNullOrEmpty() && maxDateMilliSecond != null) {
            constraintBuilder.setOpenAt(maxDateMilliSecond)
        }

        val constraints: CalendarConstraints = constraintBuilder.setValidator(dateValidator).build()
        builder.setCalendarConstraints(constraints)

        // A non-null selection is parsed to a UTC midnight and preselected, so the picker shows
        // the currently set day.
        if (dateSelection != null){
            val milliSeconds = utc.parse(dateSelection)?.time
            if (milliSeconds != null) {
                builder.setSelection(milliSeconds)
            }
        }

        val picker = builder.build()
        // The picker returns the chosen day as UTC-midnight milliseconds. Formatting them with the
        // same UTC formatter gives back that calendar day whatever the device time zone is, for
        // example the same day in UTC+5:30 and UTC-8.
        picker.addOnPositiveButtonClickListener {
            onDateSelected(utc.format(it))
        }

        // The dismiss listener runs whether the picker is confirmed, cancelled or closed with
        // back, so the guard flag is always released.
        picker.addOnDismissListener {
            isDatePickerVisible = false
        }

        picker.show(supportFragmentManager, "DATE RANGE PICKER")


        isDatePickerVisible = true
    }


    /**
     * Only calls the CallBack default for this overload; hub errors are handled by the
     * string-based overload below.
     */
    override fun <T : Any?> failureResponse(responseObject: T, apiId: Int) {
        super.failureResponse(responseObject, apiId)
    }

    /**
     * apiId is not checked, so any success reaching this method is read as a hub response. A
     * response that is not Hubs publishes null centers. The search field is made focusable again
     * here.
     */
    override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        filterViewModel.hubFetchInProgress.value = false
        filterViewModel.isHubListFetchError.value = false
        binding?.hubSearch?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
        filterViewModel.hubsListSource.value = (responseObject as? Hubs)?.centers
    }

    /**
     * A 503 shows the server's text from jsonResponse; any other status shows the generic
     * hub-fetch message. Setting isHubListFetchError makes its observer show the inline error when
     * no hubs are listed.
     */
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        filterViewModel.hubFetchInProgress.value = false
        // A failed next page takes back the offset that the scroll added, so the next scroll asks
        // for that page again.
        if (filterViewModel.offset > 0) filterViewModel.offset -= filterViewModel.pageItemLimit
        binding?.bottomProgress?.gone()
        filterViewModel.isHubListFetchError.value = true
        val layoutParent: ConstraintLayout = this@FilterActivity.findViewById(R.id.view_parent)
        if (statusCode == 503) Utils.showSnackBar(layoutParent, applicationContext, jsonResponse)
        else Utils.showSnackBar(layoutParent, applicationContext, getString(R.string.error_something_went_wrong_hubs_fetch))
    }

}
