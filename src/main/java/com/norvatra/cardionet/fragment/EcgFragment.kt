/*
 * Shows a paged list of ECG records from the "ecgs" endpoint, with a search field that offers
 * patient-ID or patient-name suggestions and a filter screen that narrows the list. Every list
 * request goes through callGetEcgsApi, which builds the query from offset, LIMIT, the ECGs-tab
 * filter parameters and the view model's search parameters. Results come back through the CallBack
 * methods, which also route suggestion responses (POST_SUGGESTIONS_API_ID) into SearchViewModel's
 * LiveData. The offset and isApiCallInProgress state is shared by pull-to-refresh, scroll paging,
 * the new-ECG broadcast, filters and search. Search UI state moves through SearchStatus: START
 * selects patient-ID search, IN_PROGRESS marks an active query, and STOP collapses the search
 * views.
 */
package com.norvatra.cardionet.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.EcgActivity
import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.adapter.EcgsAdapter
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.bean.Ecgs
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.databinding.FragmentEcgsBinding
import com.norvatra.cardionet.extensions.hideKeyboard
import com.norvatra.cardionet.extensions.showKeyboard
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.ui.filter.FilterActivity
import com.norvatra.cardionet.ui.filter.FilterUtils
import com.norvatra.cardionet.ui.search.SearchByType
import com.norvatra.cardionet.ui.search.SearchStatus
import com.norvatra.cardionet.ui.search.SearchSuggestionAdapter
import com.norvatra.cardionet.ui.search.SearchViewModel
import com.norvatra.cardionet.ui.search.SuggestionOptionClickListener
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.EcgListEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager.publishEvents
import com.norvatra.cardionet.utils.SearchEvents
import com.norvatra.cardionet.utils.Utils

/**
 * Acts as its own adapter click listener, network callback, search-option click handler and
 * suggestion listener, so every response and UI event lands in this one class.
 */
class EcgFragment : Fragment(), EcgsAdapter.EcgItemClickListener, CallBack,
    View.OnClickListener, SuggestionOptionClickListener {
    /**
     * Holds the ECGs shown; success responses append into its list, and reset loads clear it
     * first.
     */
    private var ecgsAdapter: EcgsAdapter? = null
    /**
     * Start index of the page most recently requested; 0 means the next success replaces the list,
     * and each further page adds LIMIT.
     */
    private var offset = 0
    var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Set when a list request starts and cleared in updateUiElementsVisibility; it gates refresh,
     * filters and scroll paging so only one list request runs from those paths.
     */
    var isApiCallInProgress = false
    /**
     * Page size, used both as the limit query parameter and as the step for offset.
     */
    private val LIMIT = 30
    /**
     * Read once when the fragment is constructed and passed with every list request.
     */
    private var userBean: UserBean? = AppPreference.getUserProfile()
    var binding: FragmentEcgsBinding? = null
    private var suggestionsLinearLayoutManager: LinearLayoutManager? = null
    private lateinit var searchViewModel: SearchViewModel
    private var searchSuggestionsAdapter: SearchSuggestionAdapter? = null
    /**
     * Makes callEcgOnInit load only once per fragment instance.
     */
    private var shouldLoadECGList = true
    override fun <T> failureResponse(value: T, apiId: Int) {
        super.failureResponse(value, apiId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentEcgsBinding.inflate(inflater, container, false)
        // The view model must exist before the listeners and observers below, because they read
        // and write its fields.
        searchViewModel = ViewModelProvider(this)[SearchViewModel::class.java]
        // Tells the shared search view model which tab it serves.
        searchViewModel.tabType.value = TabTypes.ECGs

        initializeViews()
        setListeners()
        setObservers()

        binding?.let {
            it.searchModel = searchViewModel
        }

        // Applies the searchModel binding now, so the returned view already reflects the view
        // model.
        binding?.executePendingBindings()
        return binding?.root
    }

    /**
     * One-shot first load for callers outside this class; later calls do nothing because the flag
     * is cleared after the first request.
     */
    fun callEcgOnInit() {
        if (shouldLoadECGList) {
            callGetEcgsApi(true)
            shouldLoadECGList = false
        }
    }

    /**
     * Wires both recycler views: the ECG list pages through scrollListener, and the suggestion
     * list pages through suggestionsScrollListener.
     */
    private fun initializeViews() {
        binding?.let {
            linearLayoutManager = LinearLayoutManager(context)
            it.ecgRV.layoutManager = linearLayoutManager
            it.ecgRV.addOnScrollListener(scrollListener)
            // Without a context no adapter is created, and the ECG list then stays without data.
            ecgsAdapter = context?.let { context -> EcgsAdapter(ArrayList(), context) }
            ecgsAdapter?.setEcgClickListener(this)
            it.ecgRV.adapter = ecgsAdapter

            // suggestions recycler view
            it.suggestionsRV.apply {
                suggestionsLinearLayoutManager = LinearLayoutManager(activity)
                layoutManager = suggestionsLinearLayoutManager
                searchSuggestionsAdapter = SearchSuggestionAdapter(emptyList())
                addOnScrollListener(suggestionsScrollListener)
                searchSuggestionsAdapter?.setOnSuggestionItemClickListener(this@EcgFragment)
                adapter = searchSuggestionsAdapter
            }
        }
    }

    private fun setListeners() {

        // A refresh during a running request is ignored; the spinner is then stopped when that
        // request's response arrives.
        binding?.swipeToRefresh?.setOnRefreshListener {
            if (!isApiCallInProgress) {
                callGetEcgsApi(true)
            }
        }

        binding?.filterIv?.setOnClickListener {
            // Opening filters mid-request is blocked, so a filter change cannot race the load
            // already under way.
            if (isApiCallInProgress) {
                return@setOnClickListener
            }
            val intent = Intent(activity, FilterActivity::class.java)
            intent.putExtra("tabType", TabTypes.ECGs)
            filterActivityResults.launch(intent)
        }

        binding?.searchEd?.let { searchEd ->
            searchEd.setOnClickListener {
                // With no ECGs and no query there is nothing to search, so the tap is ignored;
                // other code makes the field unfocusable in that state, and the next lines undo
                // that.
                if ((ecgsAdapter?.ecgs.isNullOrEmpty()) && searchViewModel.searchQuery.value.isNullOrEmpty()) return@setOnClickListener
                searchEd.isFocusable = true
                searchEd.isFocusableInTouchMode = true
                searchEd.isLongClickable = true
                // Only opens the search panel on the first tap; a field that is already focused is
                // left alone.
                if (!searchEd.isFocused)
                    setUpSearchViews(false)
                publishEvents(SearchEvents.ECG_SEARCH_CLICK.value)
            }

            // Focus decides the panel state: gaining focus opens it (and, with an empty query,
            // sets START, which selects patient-ID search), while losing it collapses it.
            searchEd.setOnFocusChangeListener { _, hasFocus ->
                binding?.noSuggestionView?.visibility = View.GONE
                if (hasFocus) {
                    if (searchViewModel.searchQuery.value.isNullOrEmpty()) searchViewModel.searchStatus.value =
                        SearchStatus.START
                }
                setUpSearchViews(!hasFocus)
                searchViewModel.isSearchViewActivated.set(hasFocus)
                if (hasFocus)
                    publishEvents(SearchEvents.ECG_SEARCH_CLICK.value)
            }

            searchEd.addTextChangedListener(onSearchTextChangeWatcher)

            // fetch suggestions for the query when search is pressed on the keyboard
            searchEd.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Suggestions are fetched only for at least 3 characters and only when the
                    // text did not come from picking a suggestion; for example "ab" shows the
                    // invalid-input toast, while "abc" requests page one of suggestions for the
                    // trimmed text.
                    searchEd.text?.let { text ->

                        if (!text.toString().isNullOrBlank() && text.toString().length >= 3 && !searchViewModel.isSuggestionSelected) {

                            // Logs which search type triggered the keyboard search.
                            when (searchViewModel.searchBy.value) {
                                SearchByType.PATIENT_NAME -> publishEvents(SearchEvents.ECG_SEARCH_BY_PATIENT_NAME_SEARCH_BUTTON_CLICK.value)
                                SearchByType.PATIENT_ID -> publishEvents(SearchEvents.ECG_SEARCH_BY_PATIENT_ID_SEARCH_BUTTON_CLICK.value)
                                else -> {}
                            }

                            binding?.let {
                                it.searchByHintTv.visibility = View.GONE
                                it.progressBar.visibility = View.VISIBLE
                            }

                            searchViewModel.getSuggestionsList(
                                doFetchListFromFirst = true,
                                searchQuery = text.toString().trim(),
                                callBack = this
                            )
                        } else if (!text.toString().isNullOrBlank() && text.toString().length < 3) {
                            activity?.let {
                                Utils.showErrorToast(
                                    it,
                                    getString(R.string.invalid_search_input_error_text)
                                )
                            }
                        }
                        // The keyboard is hidden whether or not suggestions were requested.
                        activity?.let { hideKeyboard(it, searchEd) }
                    }
                }
                // Returning true consumes the editor action, so the keyboard does not run its
                // default handling.
                return@setOnEditorActionListener true
            }
        }

        binding?.exitSearch?.setOnClickListener { exitSearch() }

        binding?.let {
            it.patientID.setOnClickListener(this)
            it.patientName.setOnClickListener(this)
        }

        // Clears the field. The stored query is kept while a search is IN_PROGRESS. With the panel
        // open, the suggestion views are reset; otherwise a simulated tap on the field reopens
        // search.
        binding?.clearSearchQuery?.setOnClickListener {
            binding?.searchEd?.text?.clear()
            if (searchViewModel.searchStatus.value != SearchStatus.IN_PROGRESS)
                searchViewModel.searchQuery.value = ""
            if (searchViewModel.isSearchViewActivated.get())
                resetSearchView()
            else binding?.searchEd?.callOnClick()
        }
    }

    /**
     * Chooses the panel state from the text: empty text shows the search-by hint and drops all
     * suggestions; non-blank text only hides the empty and no-suggestion views. Whitespace-only
     * text changes nothing except hiding the empty view.
     */
    private fun resetSearchView() {
        binding?.let {
            it.emptyView.visibility = View.GONE
            it.searchEd.text.apply {
                if (isEmpty()) {
                    it.selectSuggestionLabelTv.visibility = View.GONE
                    it.searchByHintTv.visibility = View.VISIBLE
                    it.noSuggestionView.visibility = View.GONE
                    searchSuggestionsAdapter?.removeAllSuggestion()
                } else if (!it.searchEd.text.isBlank()) {
                    it.emptyView.visibility = View.GONE
                    it.noSuggestionView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Drops stale suggestions when the search type changes, but only if something was typed; an
     * empty field already shows no suggestions.
     */
    private fun clearSuggestions() = binding?.let {
        if (it.searchEd.text.isNotEmpty()) {
            it.selectSuggestionLabelTv.visibility = View.GONE
            it.noSuggestionView.visibility = View.GONE
            searchSuggestionsAdapter?.removeAllSuggestion()
        }
    }

    /**
     * Collapses (shouldExit true) or opens the search panel; null and false both open it, since
     * only true is checked.
     */
    fun setUpSearchViews(shouldExit: Boolean? = false) {
        binding?.noSuggestionView?.visibility = View.GONE
        if (shouldExit == true) {
            activity?.let {
                binding?.let { binding ->
                    binding.searchEd.apply {
                        isFocusable = false
                        isLongClickable = false
                        // A collapsed field keeps the text of an applied query; only with no query
                        // is it cleared and the default hint restored.
                        if (searchViewModel.searchQuery.value.isNullOrEmpty()) {
                            text.clear()
                            hint = getText(R.string.text_search_by_patient_id_patient_name)
                        }
                    }
                    context?.let { context ->
                        hideKeyboard(context, binding.searchEd)
                    }
                }
                binding?.searchExtendedLayout?.visibility = View.GONE
                // If a list load is still running when search closes, the list is emptied and the
                // centre spinner shown until it returns.
                if (isApiCallInProgress)
                    showContentLoading(true)
            }
        } else {
            // Opening search hides the centre spinner before the keyboard is shown.
            showContentLoading(false)
            resetSearchView()
            activity?.let {
                binding?.let { binding ->
                    binding.searchEd.apply {
                        requestFocus()
                        this@EcgFragment.context?.let { context ->
                            showKeyboard(context, this)
                        }
                    }
                }
            }
        }
    }

    fun isSearchViewActive(): Boolean {
        // Elvis binds tighter than ||, so this is true when the field has focus or a query is
        // IN_PROGRESS, even if the binding is gone.
        return binding?.searchEd?.isFocused ?: false || searchViewModel.searchStatus.value == SearchStatus.IN_PROGRESS
    }

    /**
     * Reloads from the first page only when FilterUtils reports the ECGs-tab filters as changed,
     * so confirming unchanged filters costs no request.
     */
    private fun applyFilters() {
        FilterUtils.getInstance()?.let { filterUtils ->
            if (filterUtils.isFiltersChanged(TabTypes.ECGs) == true) {
                showContentLoading()
                callGetEcgsApi(true)
            }
        }
    }

    private fun setObservers() {

        // Rewriting the trimmed text refreshes the field for the new type, and the cursor is moved
        // to the end, e.g. "  ab " becomes "ab" with the cursor after "b".
        searchViewModel.searchBy.observe(viewLifecycleOwner) { type ->
            binding?.let { it.searchBy = type
                it.searchEd.apply {
                    hint = type.searchByHint
                    setText(text.toString().trim())
                    setSelection(text.length)
                }
            }
            resetSearchView()
        }

        // Suggestions from a first-page fetch replace the adapter's list; later pages are
        // appended.
        searchViewModel.searchResponse.observe(viewLifecycleOwner) { suggestions ->
            binding?.let {
                it.bottomProgress.visibility = View.GONE
                it.progressBar.visibility = View.GONE
                it.searchByHintTv.visibility = View.GONE
                it.noSuggestionView.visibility = View.GONE

            }
            searchViewModel.searchLoading = false
            if (searchViewModel.isFetchFromFirst == true) {
                searchSuggestionsAdapter?.apply {
                    removeAllSuggestion()
                    suggestionList = suggestions
                }
            } else {
                suggestions?.let { searchSuggestionsAdapter?.addSuggestions(it) }
            }

            // "No suggestions" is shown only when this response is empty and the adapter holds
            // nothing, so an empty later page keeps the earlier suggestions on screen.
            if (suggestions.isNullOrEmpty() && searchSuggestionsAdapter?.itemCount == 0) {
                binding?.let {
                    it.suggestionsRV.visibility = View.GONE
                    it.selectSuggestionLabelTv.visibility = View.GONE
                    it.noSuggestionView.visibility = View.VISIBLE
                }
                when (searchViewModel.searchBy.value) {
                    SearchByType.PATIENT_NAME -> publishEvents(SearchEvents.ECG_NO_SUGGESTIONS_FOUND_FOR_PATIENT_NAME.value)
                    SearchByType.PATIENT_ID -> publishEvents(SearchEvents.ECG_NO_SUGGESTIONS_FOUND_FOR_PATIENT_ID.value)
                    else -> {}
                }
            } else {
                binding?.let {
                    it.suggestionsRV.visibility = View.VISIBLE
                    it.selectSuggestionLabelTv.visibility = View.VISIBLE
                    it.searchByHintTv.visibility = View.GONE
                }
            }
        }

        searchViewModel.errorFetchSearchResponse.observe(viewLifecycleOwner) {
            // Clearing the loading flag lets the scroll listener and the search-type buttons react
            // again.
            searchViewModel.searchLoading = false
            // A failed next page gives its offset back, so the next scroll asks for that page again.
            if (searchViewModel.offset > 0) searchViewModel.offset -= searchViewModel.pageItemLimit
            binding?.let { binding ->
                binding.bottomProgress.visibility = View.GONE
                binding.progressBar.visibility = View.GONE
                activity?.let { hideKeyboard(it, binding.root) }
            }
        }

        searchViewModel.searchStatus.observe(viewLifecycleOwner) { status ->
            when (status) {
                // START simulates a tap on the patient-ID option, making patient ID the default
                // search type when search opens.
                SearchStatus.START -> binding?.patientID?.callOnClick()
                SearchStatus.STOP -> binding?.let { binding ->
                    setUpSearchViews(true)
                    binding.searchEd.hint = getText(R.string.text_search_by_patient_id_patient_name)
                }
                else -> {}
            }
        }
    }

    /**
     * Setting STOP collapses the panel through the status observer. Only when a query was set is
     * it cleared and the list reloaded from offset 0 with the centre spinner.
     */
    fun exitSearch() {
        searchViewModel.searchStatus.value = SearchStatus.STOP
        if (searchViewModel.searchQuery.value.isNullOrEmpty()) return
        binding?.searchEd?.text?.clear()
        searchViewModel.searchQuery.value = ""
        showContentLoading()
        callGetEcgsApi(true)
    }


    companion object {
        fun newInstance(): Fragment {
            return EcgFragment()
        }
    }

    /**
     * The receiver is registered on each attach and unregistered in onDetach, so the pair must
     * stay balanced.
     */
    override fun onAttach(mContext: Context) {
        super.onAttach(mContext)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Utils.KEY_NEW_ECG_ARRIVED)
        // On Android 13 and later the call takes an explicit exported flag; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(
                onNewECGArrivedEvent, intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else mContext.registerReceiver(onNewECGArrivedEvent, intentFilter);
    }

    override fun onDetach() {
        super.onDetach()
        context?.unregisterReceiver(onNewECGArrivedEvent)
    }

    /**
     * Any new-ECG broadcast reloads from the first page without checking isApiCallInProgress.
     */
    private val onNewECGArrivedEvent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callGetEcgsApi(true)
        }
    }

    /**
     * Returning to the screen (for example from the filter screen or an ECG detail) closes an open
     * search and refreshes the filter badge.
     */
    override fun onResume() {
        super.onResume()
        if (searchViewModel.isSearchViewActivated.get()) exitSearch()
        updateFilterIconStatus()
    }

    /**
     * The badge shows whether any ECGs-tab filter is set, not whether filters changed.
     */
    private fun updateFilterIconStatus() {
        binding?.let { it.filtersActiveIndicator.visibility =
            if (FilterUtils.getInstance()?.isFiltersNotEmpty(TabTypes.ECGs) == true)
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * Builds a URL such as "ecgs?offset=0&limit=30" followed by the filter parameters and, if not
     * blank, the search parameters; false keeps the offset the scroll listener already advanced.
     */
    private fun callGetEcgsApi(offsetReset: Boolean) {
        if (offsetReset) offset = 0
        isApiCallInProgress = true
        NetworkClient.getMethod(
            context, this, ("ecgs?offset=" + offset + "&limit=" + LIMIT +
                    FilterUtils.getInstance()?.getFilterParams(TabTypes.ECGs) + if (searchViewModel.getSearchParams().isNullOrBlank()) "" else searchViewModel.getSearchParams()),
            NetworkClient.ECGS_API_ID, userBean, Ecgs::class.java
        )
    }

    /**
     * Responses after the fragment has left its activity are dropped. Suggestion responses go to
     * the view model; every other request id is treated as an Ecgs list.
     */
    override fun <T> successResponse(response: T, reqId: Int, statusCode: Int) {
        if (activity == null)
            return
        if (reqId == NetworkClient.POST_SUGGESTIONS_API_ID) {
            // A response that is not a list becomes null, and non-string items are dropped.
            searchViewModel.searchResponse.value = (response as? ArrayList<*>)?.filterIsInstance<String>()
            return
        }
        // Clears the in-progress flag and hides loaders and the empty view first, so the branches
        // below can show the empty view again where needed.
        updateUiElementsVisibility()
        response as Ecgs
        if (response.ecgs.size > 0) {
            // Offset 0 means a reset load, so the old list is replaced rather than extended.
            if (offset == 0) ecgsAdapter?.ecgs?.clear()
            for (ecg in response.ecgs) ecgsAdapter?.addEcg(ecg)
            // A page shorter than LIMIT marks the end of the data; the last item is then adjusted
            // through modifyLastEcg, except when a date-time filter is applied.
            if (response.ecgs.size < LIMIT && FilterUtils.getInstance()?.getAppliedFilters(
                    TabTypes.ECGs
                )?.dateTimeFilter == null
            ) ecgsAdapter?.modifyLastEcg()
            ecgsAdapter?.notifyDataSetChanged()
            // Having ECGs makes the search field focusable again after an empty result turned that
            // off.
            binding?.searchEd?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
            }
        } else if (offset == 0) {
            ecgsAdapter?.ecgs?.clear()
            ecgsAdapter?.notifyDataSetChanged()
            binding?.let {
                it.emptyView.visibility = View.VISIBLE
                it.noSuggestionView.visibility = View.GONE
                it.searchEd.isFocusable = false
            }
        } else if (ecgsAdapter?.itemCount == 0) {
            binding?.let {
                it.emptyView.visibility = View.VISIBLE
                it.noSuggestionView.visibility = View.GONE
                it.searchEd.isFocusable = false
            }
        } else if (FilterUtils.getInstance()?.getAppliedFilters(TabTypes.ECGs)?.dateTimeFilter == null)
            ecgsAdapter?.modifyLastEcg()
    }

    /**
     * Suggestion failures show the server text for 400, 404 and 500 and a generic message
     * otherwise, then notify the view model's error observer.
     */
    override fun failureResponse(response: String, reqId: Int, statusCode: Int) {
        if (activity == null)
            return
        if (reqId == NetworkClient.POST_SUGGESTIONS_API_ID) {
            when (statusCode) {
                400, 404, 500 -> activity?.let { Utils.showErrorToast(it, response) }
                else -> activity?.let { Utils.showErrorToast(it, getString(R.string.error_something_went_wrong)) }
            }
            searchViewModel.errorFetchSearchResponse.value = response
            return
        }
        // Clears the in-progress flag and the loaders, so the list can be paged or refreshed
        // again.
        updateUiElementsVisibility()
        // A failed next page gives its offset back, so the next scroll asks for that page again.
        if (offset > 0) offset -= LIMIT
        activity?.let { Utils.showErrorToast(it, response) }
    }

    /**
     * Shared reset after any list response, success or failure.
     */
    private fun updateUiElementsVisibility() {
        isApiCallInProgress = false
        binding?.let {
            it.apply {
                if (progressBar.isVisible) progressBar.visibility = View.GONE
                if (bottomProgress.isVisible) bottomProgress.visibility = View.GONE
                if (swipeToRefresh.isRefreshing) swipeToRefresh.isRefreshing = false
                if (emptyView.isVisible) emptyView.visibility = View.GONE
                searchByHintTv.visibility = View.GONE
            }
        }
    }

    /**
     * Pages forward when the last visible row reaches the end of the list. Example: 30 items
     * loaded with offset 0, first visible 20 plus 10 visible reaches 30, so offset becomes 30 and
     * page two is requested. If that page brings 12 items (42 in total), the next scroll still
     * passes 30 <= 42 and requests offset 60; that empty page ends paging, since 60 <= 42 then
     * fails.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger a load.
                if (dy > 0) {
                    val visibleItemCount = linearLayoutManager!!.childCount
                    val totalItemCount = linearLayoutManager!!.itemCount
                    val pastItemCount = linearLayoutManager!!.findFirstVisibleItemPosition()
                    if (!isApiCallInProgress && visibleItemCount + pastItemCount >= totalItemCount && offset <= totalItemCount && offset % LIMIT == 0) {
                        // The flag is set before the request, so further scroll events cannot
                        // start a second load for the same page.
                        isApiCallInProgress = true
                        offset = offset + LIMIT
                        binding?.bottomProgress?.visibility = View.VISIBLE
                        val bundle = Bundle()
                        bundle.putInt("offset", offset)
                        publishEvents(EcgListEvents.ECG_LIST_SCROLL.value, bundle)
                        callGetEcgsApi(false)
                    }
                }
            }
        }

    /**
     * Skipped or errored ECGs only show a toast; the rest open EcgActivity with the ECG id.
     */
    override fun onEcgClicked(ecg: Ecg, position: Int) {
        if (ecg.skip == 1) {
            activity?.let { Utils.showErrorToast(it, getString(R.string.desc_skipped_ecg)) }
            return
        }
        if (ecg.haserror == 1) {
            activity?.let { Utils.showErrorToast(it, getString(R.string.desc_errored_ecg)) }
            return
        }
        val intent = Intent(context, EcgActivity::class.java)
        intent.putExtra(Utils.KEY_ECG_ID, ecg.ecgid)
        startActivity(intent)
    }

    /**
     * Taps are ignored while suggestions load. The hint is always updated, but an event, the
     * background swap, the new search type and clearing suggestions happen only when the type
     * actually changes.
     */
    override fun onClick(view: View?) {
        if (searchViewModel.searchLoading)
            return
        when (view?.id) {
            R.id.patientID -> {
                binding?.searchEd?.hint = SearchByType.PATIENT_ID.searchByHint
                if (searchViewModel.searchBy.value != SearchByType.PATIENT_ID) {
                    publishEvents(SearchEvents.ECG_SEARCH_BY_PATIENT_ID.value)
                    setSearchOptionSelection(view, binding?.patientName)
                    searchViewModel.searchBy.value = SearchByType.PATIENT_ID
                    clearSuggestions()
                }
            }
            R.id.patientName -> {
                binding?.searchEd?.hint = SearchByType.PATIENT_NAME.searchByHint
                if (searchViewModel.searchBy.value != SearchByType.PATIENT_NAME) {
                    publishEvents(SearchEvents.ECG_SEARCH_BY_PATIENT_NAME.value)
                    setSearchOptionSelection(view, binding?.patientID)
                    searchViewModel.searchBy.value = SearchByType.PATIENT_NAME
                    clearSuggestions()
                }
            }
        }
    }

    /**
     * Backgrounds are set only while the fragment has an activity.
     */
    private fun setSearchOptionSelection(selectedView: View?, unSelectedView: View?) {
        activity?.let {
            selectedView?.apply { background = ContextCompat.getDrawable(context, R.drawable.search_by_option_selected_bg) }
            unSelectedView?.apply { background = ContextCompat.getDrawable(context, R.drawable.search_by_option_unselected_bg)}
        }
    }

    /**
     * A null suggestion becomes an empty query. The flag keeps the following text change and any
     * keyboard search from treating the text as a new typed query.
     */
    override fun onSuggestionSelected(suggestion: String?) {
        searchViewModel.apply {
            isSuggestionSelected = true
            searchQuery.value = suggestion ?: ""
        }
        setSelectedSuggestion()
    }

    /**
     * Order matters: status becomes IN_PROGRESS before the text is set, so the field is collapsed
     * with the query kept, then the list is emptied and reloaded from offset 0 with the new search
     * parameters.
     */
    private fun setSelectedSuggestion() {
        when (searchViewModel.searchBy.value) {
            SearchByType.PATIENT_NAME -> publishEvents(SearchEvents.ECG_SELECTED_SUGGESTIONS_FOR_PATIENT_NAME.value)
            SearchByType.PATIENT_ID -> publishEvents(SearchEvents.ECG_SELECTED_SUGGESTIONS_FOR_PATIENT_ID.value)
            else -> {}
        }

        searchViewModel.searchStatus.value = SearchStatus.IN_PROGRESS
        binding?.searchEd?.let { it.setText(searchViewModel.searchQuery.value) }
        setUpSearchViews(true)
        showContentLoading()
        callGetEcgsApi(true)
    }

    /**
     * True or the default empties the adapter and shows the centre spinner; false or null only
     * hides that spinner. The bottom loader and empty view are hidden either way.
     */
    private fun showContentLoading(showLoader: Boolean? = true) {
        binding?.let { it.bottomProgress.visibility = View.GONE
            it.emptyView.visibility = View.GONE
        }
        if (showLoader == true) binding?.let {
            ecgsAdapter?.run {
                ecgs.clear()
                notifyDataSetChanged()
            }
            it.progressBar.visibility = View.VISIBLE
        } else binding?.progressBar?.visibility = View.GONE
    }

    /**
     * Scroll listener that fetches the next page of search suggestions
     */
    private val suggestionsScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Same end-of-list test as the ECG list, but on the view model's offset and pageItemLimit,
        // and paced by searchLoading instead of isApiCallInProgress.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) {
                val visibleItemCount = suggestionsLinearLayoutManager?.childCount
                val totalItemCount = suggestionsLinearLayoutManager?.itemCount
                val pastItemCount = suggestionsLinearLayoutManager?.findFirstVisibleItemPosition()

                // Assumes the suggestions layout manager exists; it is created in initializeViews
                // before this listener is attached.
                if (!searchViewModel.searchLoading && visibleItemCount?.let { it + pastItemCount!! }!! >= totalItemCount!!
                    && searchViewModel.offset <= totalItemCount && searchViewModel.offset % searchViewModel.pageItemLimit == 0) {
                    // The offset advances before the request; the error observer takes it back if
                    // the page fails.
                    searchViewModel.offset += searchViewModel.pageItemLimit
                    binding?.bottomProgress?.visibility = View.VISIBLE
                    val query = binding?.searchEd?.text
                    searchViewModel.getSuggestionsList(
                        false,
                        query.toString(),
                        this@EcgFragment
                    )
                }
            }
        }
    }

    /**
     * Keeps the clear button and search status in line with the typed text.
     */
    private val onSearchTextChangeWatcher = object: TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // The clear button shows only when there is non-blank text.
            binding?.clearSearchQuery?.isVisible = text.isNullOrBlank().not()
            // set search status to in progress if user starts typing something
            text?.let {
                if (text.isNotBlank())
                    searchViewModel.searchStatus.value = SearchStatus.IN_PROGRESS

                // reset the search views when the query is blank, shorter than 3 characters or a suggestion was selected
                if (text.isBlank() || text.length < 3 || searchViewModel.isSuggestionSelected) {
                    // Only removing one character at the start, such as deleting the last
                    // remaining character, resets the panel. The suggestion flag is cleared here,
                    // so it affects only this one text change.
                    if(start == 0 && before == 1) resetSearchView()
                    searchViewModel.isSuggestionSelected = false
                    return@let
                }
                // For queries of 3 or more characters, stale "no suggestions" and empty views are
                // hidden as the user types.
                binding?.apply {
                    noSuggestionView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }
            }

        }

        override fun afterTextChanged(s: Editable?) {}
    }
    
    /**
     * Registered as a property initializer, so it is in place before the fragment is created, as
     * the Activity Result API requires; only a RESULT_OK return applies filters.
     */
    private val filterActivityResults = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            applyFilters()
        }
    }
}
