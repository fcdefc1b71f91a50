/*
 * Shows a paged list of cases loaded from the server, lets the user accept or reject a case, and
 * offers a patient-name search with paged suggestions. Case pages are requested through
 * NetworkClient with a limit/offset path built from the shared offset, the FilterUtils filter
 * params and the SearchViewModel search params, and every reply comes back to successResponse or
 * failureResponse, told apart by its API id. Downward scrolling advances the offset by LIMIT,
 * while isApiCallInProgress keeps refresh, filter and paging from overlapping a running request.
 * Every fresh load resets the offset to 0, which tells successResponse to drop the old rows first.
 * Search text, focus and the ViewModel's searchStatus LiveData switch the screen between the case
 * list and the suggestion list, and picking a suggestion reloads the cases from the first page.
 */
package com.norvatra.cardionet.fragment

import android.app.Activity
import android.app.Dialog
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
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.CaseActivity
import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.adapter.CasesAdapter
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Cases
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.databinding.FragmentCaseBinding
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
import com.norvatra.cardionet.utils.CaseListEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.SearchEvents
import com.norvatra.cardionet.utils.Utils

// Request ids passed to NetworkClient and matched in the callbacks
private const val API_ID_CASES = 5613
private const val API_ID_REJECT = 5615
private const val API_ID_ACCEPT = 5616
private const val API_ID_GET_SEARCH_SUGGESTIONS = 5629

/**
 * The fragment is its own network CallBack, its adapter's click listener and the suggestion tap
 * listener, so every reply and tap is handled by this instance.
 */
class CaseFragment : Fragment(),
    CallBack,
    CasesAdapter.CasesItemClickListener,
    SuggestionOptionClickListener {

    private var binding: FragmentCaseBinding? = null
    private var progressDialog: Dialog? = null
    var linearLayoutManager: LinearLayoutManager? = null
    private var suggestionsLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Start index of the last requested page. It moves in steps of LIMIT, and a value of 0 marks a
     * fresh load, which successResponse answers by clearing the list.
     */
    private var offset = 0
    /**
     * Request code for the case screen, matched in onActivityResult.
     */
    private val REQUEST_VIEW_CASE = 560
    /**
     * Page size. It is used in the query, as the scroll step, and to spot the last page: a page
     * with fewer rows than this is the end.
     */
    private val LIMIT = 30
    private var casesAdapter: CasesAdapter? = null
    /**
     * Read once when the fragment is built and passed with every request.
     */
    private var userBean: UserBean? = AppPreference.getUserProfile()
    /**
     * Set before an accept or reject request so that the callbacks and the analytics bundle know
     * which case was tapped. It is never cleared afterwards.
     */
    private var selectedCase: Case? = null
    private var selectedPosition: Int? = null
    /**
     * Set by callGetCasesApi and cleared only in updateUiElementsVisibility, which runs when a
     * cases request succeeds or fails. Swipe refresh, the filter button and scroll paging all
     * check it.
     */
    var isApiCallInProgress = false
    private var searchSuggestionsAdapter: SearchSuggestionAdapter? = null
    private lateinit var searchViewModel: SearchViewModel

    /**
     * Reloads from the first page when a Utils.KEY_NEW_CASE broadcast arrives. The receiver is
     * registered in onAttach and unregistered in onDetach.
     */
    private val onNewCaseReferredEvent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callGetCasesApi(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCaseBinding.inflate(inflater, container, false)
        // The ViewModel has to exist before the setup calls below, because they all read the
        // lateinit searchViewModel. setObservers also needs viewLifecycleOwner, which is only
        // valid from this point.
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        searchViewModel.tabType.value = TabTypes.CASES

        initializeViews()
        setListeners()
        setObservers()
        binding?.searchModel = searchViewModel
        searchViewModel.searchBy.value = SearchByType.PATIENT_NAME
        binding?.executePendingBindings()
        // First load, from offset 0.
        callGetCasesApi(true)
        return binding?.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val intentFilterNewCase = IntentFilter()
        intentFilterNewCase.addAction(Utils.KEY_NEW_CASE)
        // From API level 33 the receiver is registered with an explicit RECEIVER_EXPORTED flag.
        // Older levels use the two-argument form, which has no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                onNewCaseReferredEvent,
                intentFilterNewCase,
                Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(onNewCaseReferredEvent, intentFilterNewCase)
        }
    }

    override fun onDetach() {
        super.onDetach()
        context?.unregisterReceiver(onNewCaseReferredEvent)
    }

    private fun initializeViews() {
        // The progress dialog and the adapter are only built when an activity is present. The
        // dialog is not cancelable, so it stays up until the accept or reject callback dismisses
        // it.
        activity?.apply {
            progressDialog =
                Utils.getProgressLoader(this, getString(R.string.loading), getString(R.string.pleaseWait))
            progressDialog?.setCancelable(false)
            casesAdapter = CasesAdapter(ArrayList(), this)
        }

        linearLayoutManager = LinearLayoutManager(context)
        binding?.casesRV?.apply {
            layoutManager = linearLayoutManager
            adapter = casesAdapter
            // This listener drives paging of the case list.
            addOnScrollListener(scrollListener)
        }

        casesAdapter?.setCasesClickListener(this)

        binding?.suggestionsRV?.apply {
            suggestionsLinearLayoutManager = LinearLayoutManager(activity)
            layoutManager = suggestionsLinearLayoutManager
            searchSuggestionsAdapter = SearchSuggestionAdapter(listOf())
            this.addOnScrollListener(suggestionsScrollListener)
            // The class implements SuggestionOptionClickListener, so this check holds and taps on
            // suggestions reach onSuggestionSelected.
            if (this@CaseFragment is SuggestionOptionClickListener) {
                searchSuggestionsAdapter?.setOnSuggestionItemClickListener(this@CaseFragment)
            }
            adapter = searchSuggestionsAdapter
        }
    }

    private fun setListeners() {
        // A refresh during a running request is ignored. The spinner still stops once that request
        // ends, because updateUiElementsVisibility clears it.
        binding?.swipeToRefresh?.setOnRefreshListener {
            if (!isApiCallInProgress) {
                callGetCasesApi(true)
            }
        }

        // The result from FilterActivity goes to filterActivityResults, which calls applyFilters
        // only on RESULT_OK.
        binding?.filterIv?.setOnClickListener {
            if (isApiCallInProgress) {
                return@setOnClickListener
            }

            val intent = Intent(activity, FilterActivity::class.java)
            intent.putExtra("tabType", TabTypes.CASES)
            filterActivityResults.launch(intent)
        }

        binding?.searchEd?.apply {
            setOnClickListener {
                // Taps only open search when there are rows or a query is already set. On an empty
                // first page, successResponse makes the box non-focusable, so taps do nothing.
                if ((casesAdapter?.cases.isNullOrEmpty()).not() || searchViewModel.searchQuery.value.isNullOrEmpty().not()) {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isLongClickable = true

                    // With the default argument, setUpSearchViews enters search mode: it gives the
                    // box focus and shows the keyboard.
                    if (!isFocused) {
                        setUpSearchViews()
                    }
                    FirebaseAnalyticsManager.publishEvents(SearchEvents.CASE_SEARCH_CLICK.value)
                }
            }

            // Gaining focus enters search mode and losing focus leaves it. isSearchViewActivated
            // mirrors the focus and is read by the clear button and by onResume.
            setOnFocusChangeListener { _, hasFocus ->
                binding?.noSuggestionView?.isVisible = false
                setUpSearchViews(!hasFocus)
                searchViewModel.isSearchViewActivated.set(hasFocus)
                if (hasFocus) {
                    FirebaseAnalyticsManager.publishEvents(SearchEvents.CASE_SEARCH_CLICK.value)
                }
            }


            addTextChangedListener(onSearchTextChangeWatcher)
            // The listener always returns true, so the search action is consumed. For example,
            // "ab" shows the error toast and "abc" asks for the first page of suggestions. The
            // keyboard is hidden in every case. The length is checked on the untrimmed text, but
            // the trimmed text is what gets sent.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    text?.toString()?.also {
                        if (it.isNotBlank() && it.length >= 3 && !searchViewModel.isSuggestionSelected) {
                            FirebaseAnalyticsManager.publishEvents(SearchEvents.CASE_SEARCH_BY_PATIENT_NAME_SEARCH_BUTTON_CLICK.value)

                            binding?.searchByHintTv?.isVisible = false
                            binding?.progressbar?.isVisible = true
                            searchViewModel.getSuggestionsList(
                                doFetchListFromFirst = true,
                                it.trim(),
                                this@CaseFragment
                            )
                        } else if (it.isNotBlank() && it.length < 3) {
                            activity?.apply {
                                Utils.showErrorToast(
                                    this,
                                    getString(R.string.invalid_search_input_error_text)
                                )
                            }
                        }
                        activity?.hideKeyboard(this)
                    }
                }
                true
            }
        }

        binding?.exitSearch?.setOnClickListener {
            exitSearch()
        }

        // The stored query is only reset when the status is not IN_PROGRESS. After that, search
        // mode either has its views reset or is opened again by a simulated tap.
        binding?.clearSearchQuery?.setOnClickListener {
            binding?.searchEd?.text?.clear()

            if (searchViewModel.searchStatus.value != SearchStatus.IN_PROGRESS)
                searchViewModel.searchQuery.value = ""

            if (searchViewModel.isSearchViewActivated.get()) {
                resetSearchView()
            } else {
                binding?.searchEd?.callOnClick()
            }
        }
    }

    /**
     * Empty text shows the hint and drops all suggestions. Non-blank text only hides the empty and
     * no-suggestion views. Text made only of spaces matches neither branch, so only emptyView is
     * hidden.
     */
    private fun resetSearchView() {
        binding?.emptyView?.isVisible = false
        binding?.searchEd?.text?.apply {
            if (isEmpty()) {
                binding?.selectSuggestionLabelTv?.isVisible = false
                binding?.noSuggestionView?.isVisible = false
                binding?.searchByHintTv?.isVisible = true
                searchSuggestionsAdapter?.removeAllSuggestion()
            } else if (binding?.searchEd?.text.isNullOrBlank().not()) {
                binding?.emptyView?.isVisible = false
                binding?.noSuggestionView?.isVisible = false
            }
        }
    }

    /**
     * A true argument leaves search mode: the box is made non-focusable, its text is cleared only
     * when no query has been committed, and the keyboard is hidden. If a cases request is running,
     * the loader is shown, which also clears the rows. Any other value, including null, enters
     * search mode.
     */
    fun setUpSearchViews(shouldExit: Boolean? = false) {
        if (shouldExit == true) {
            activity?.apply {
                binding?.searchEd?.apply {
                    isFocusable = false
                    isLongClickable = false

                    if (searchViewModel.searchQuery.value.isNullOrEmpty()) {
                        text.clear()
                    }

                    this@CaseFragment.context?.hideKeyboard(this)
                }

                if (isApiCallInProgress) {
                    showContentLoading()
                }
            }
        } else {
            showContentLoading(false)
            resetSearchView()
            activity?.apply {
                binding?.searchEd?.apply {
                    requestFocus()
                    this@CaseFragment.context?.showKeyboard(this)
                }
            }
        }
    }

    /**
     * Reports search as active while the box has focus or the status is IN_PROGRESS.
     */
    fun isSearchViewActive(): Boolean = binding?.searchEd?.isFocused == true || searchViewModel.searchStatus.value == SearchStatus.IN_PROGRESS

    private fun setObservers() {
        searchViewModel.searchBy.observe(viewLifecycleOwner) {
            binding?.setSearchBy(it)
        }

        // When isFetchFromFirst is true, the suggestions are replaced; otherwise the page is
        // appended. The no-suggestion view only appears when the new page and the adapter are both
        // empty. For example, 20 suggestions followed by an empty next page keep the list of 20
        // visible.
        searchViewModel.searchResponse.observe(viewLifecycleOwner) {
            binding?.bottomProgress?.isVisible = false
            binding?.progressbar?.isVisible = false
            binding?.searchByHintTv?.isVisible = false
            binding?.noSuggestionView?.isVisible = false
            searchViewModel.searchLoading = false

            if (searchViewModel.isFetchFromFirst == true) {
                searchSuggestionsAdapter?.removeAllSuggestion()
                searchSuggestionsAdapter?.suggestionList = it
            } else {
                it?.let { suggestions ->
                    searchSuggestionsAdapter?.addSuggestions(suggestions)
                }
            }

            if (it.isEmpty() && searchSuggestionsAdapter?.itemCount == 0) {
                binding?.suggestionsRV?.isVisible = false
                binding?.selectSuggestionLabelTv?.isVisible = false
                binding?.noSuggestionView?.isVisible = true
                FirebaseAnalyticsManager.publishEvents(SearchEvents.CASE_NO_SUGGESTIONS_FOUND_FOR_PATIENT_NAME.value)
            } else {
                binding?.suggestionsRV?.isVisible = true
                binding?.noSuggestionView?.isVisible = false
                binding?.selectSuggestionLabelTv?.isVisible = true
                binding?.searchByHintTv?.isVisible = false
            }
        }

        searchViewModel.errorFetchSearchResponse.observe(viewLifecycleOwner) {
            // Clearing searchLoading lets the suggestion scroll listener ask again.
            searchViewModel.searchLoading = false
            // A failed next page gives its offset back, so the next scroll asks for that page again.
            if (searchViewModel.offset > 0) searchViewModel.offset -= searchViewModel.pageItemLimit
            binding?.apply {
                bottomProgress.isVisible = false
                progressbar.isVisible = false
                activity?.apply {
                    hideKeyboard(root)
                }
            }
        }

        // STOP, which exitSearch sets, takes the screen out of search mode. Every other status is
        // ignored here.
        searchViewModel.searchStatus.observe(viewLifecycleOwner) {
            it?.let {
                when (it) {
                    SearchStatus.STOP -> {
                        binding?.apply {
                            setUpSearchViews(true)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * When a query was committed, it is cleared before the reload is issued, and the whole list is
     * then loaded again from the first page.
     */
    fun exitSearch() {
        searchViewModel.searchStatus.value = SearchStatus.STOP
        if (searchViewModel.searchQuery.value.isNullOrEmpty().not()) {
            binding?.searchEd?.text?.clear()
            searchViewModel.searchQuery.value = ""
            showContentLoading()
            callGetCasesApi(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen leaves any active search. The filter dot is refreshed because
        // the filters may have changed in FilterActivity.
        if (searchViewModel.isSearchViewActivated.get()) {
            exitSearch()
        }
        updateFilterIconStatus()
    }

    /**
     * Reloads only when FilterUtils reports a change for the cases tab, so an unchanged OK result
     * costs no request.
     */
    private fun applyFilters() {
        if (FilterUtils.getInstance()?.isFiltersChanged(TabTypes.CASES) == true) {
            showContentLoading()
            callGetCasesApi(true)
        }
    }


    private fun updateFilterIconStatus() {
        binding?.filtersActiveIndicator?.isVisible =
            FilterUtils.getInstance()?.isFiltersNotEmpty(TabTypes.CASES) == true
    }

    /**
     * Builds a path such as "cases?limit=30&offset=60", followed by the filter and search strings,
     * and asks for the reply as Cases. The busy flag is set before the request goes out.
     */
    private fun callGetCasesApi(resetOffset: Boolean) {
        if (resetOffset)
            offset = 0
        isApiCallInProgress = true
        NetworkClient.getMethod(
            context,
            this,
            "cases?limit=" + LIMIT + "&offset=" + offset + FilterUtils.getInstance()
                ?.getFilterParams(TabTypes.CASES) +
                searchViewModel.getSearchParams().let { if (it.isBlank()) "" else it },
            API_ID_CASES,
            userBean,
            Cases::class.java
        )
    }

    override fun onCaseClicked(case: Case, position: Int) {
        startCase(case, position)
    }

    /**
     * The case travels as Gson JSON together with its list position. The accepted flag is only
     * added when it is true.
     */
    private fun startCase(case: Case, position: Int, caseAccepted: Boolean = false) {
        val intent = Intent(activity, CaseActivity::class.java)
        intent.putExtra(Utils.KEY_CASE, Gson().toJson(case))
        intent.putExtra(Utils.KEY_OPENED_CASE_POSITION, position)
        if (caseAccepted) {
            intent.putExtra(Utils.KEY_CASE_ACCEPTED, caseAccepted);
        }
        startActivityForResult(intent, REQUEST_VIEW_CASE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The case screen ends with RESULT_OK when the user left the case: the list is loaded again.
        if (requestCode == REQUEST_VIEW_CASE && resultCode == Activity.RESULT_OK) callGetCasesApi(true)
    }

    /**
     * The case has to be stored first, because getAnalyticsBundle reads selectedCase. The PUT is
     * sent with no body, and the dialog stays up until the accept callback.
     */
    override fun onAcceptClicked(case: Case, position: Int) {
        selectedCase = case
        selectedPosition = position
        progressDialog?.show()
        NetworkClient.putMethod(
            activity,
            this,
            null,
            "cases/" + case.caseid + "/status/accept",
            API_ID_ACCEPT,
            userBean,
            Response::class.java
        )
        FirebaseAnalyticsManager.publishEvents(CaseListEvents.CASE_ACCEPTED.value,getAnalyticsBundle())
    }

    /**
     * Opens a dialog that asks for a reason. The Reject button looks enabled only while the reason
     * is non-empty. A tap on Reject with an empty reason does nothing; otherwise the reason is
     * sent as the "reason" parameter.
     */
    override fun onRejectClicked(case: Case, position: Int) {
        selectedCase = case
        selectedPosition = position
        val dialog = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.dialog_case_reject)

        dialog?.findViewById<Button>(R.id.actionCancel)?.apply {
            setOnClickListener {
                FirebaseAnalyticsManager.publishEvents(CaseListEvents.CASE_REJECT_ON_CANCEL_POP_UP.value, getAnalyticsBundle())
                dialog.dismiss()
            }
        }

        dialog?.findViewById<EditText>(R.id.caseRejectionTV)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (dialog?.findViewById<EditText>(R.id.caseRejectionTV)?.text.toString()
                        .isEmpty()
                ) {
                    dialog?.findViewById<Button>(R.id.actionReject)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.button_disabled)
                } else {
                    dialog?.findViewById<Button>(R.id.actionReject)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.button_enabled)
                }
            }
        })

        dialog?.findViewById<Button>(R.id.actionReject)?.setOnClickListener {
            if (dialog?.findViewById<EditText>(R.id.caseRejectionTV)?.text.toString().isNotEmpty()) {
                dialog.dismiss()
                val params = RequestParams()
                params.put(
                    "reason",
                    dialog.findViewById<EditText>(R.id.caseRejectionTV)?.text.toString()
                )
                progressDialog!!.show()
                NetworkClient.putMethod(
                    activity,
                    this,
                    params,
                    "cases/" + case.caseid + "/status/reject",
                    API_ID_REJECT,
                    userBean,
                    Response::class.java
                )
                FirebaseAnalyticsManager.publishEvents(CaseListEvents.CASE_REJECT_ON_REJECT_POP_UP.value, getAnalyticsBundle())
            }
        }
        dialog?.show()
    }

    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        // Replies that arrive once the fragment has no activity are dropped.
        if (activity == null)
            return
        when (apiId) {
            API_ID_CASES -> {
                // Clears the busy flag and the loaders before the rows change. Because it also
                // hides emptyView, the checks below can show it again.
                updateUiElementsVisibility()
                val cases: Cases = responseObject as Cases
                // An offset of 0 means a fresh load, such as a refresh, filter, search, accept or reject.
                // The old rows are dropped before the new page is added.
                if (offset == 0) {
                    casesAdapter?.cases?.clear()
                    casesAdapter?.notifyDataSetChanged()
                }
                // With 45 cases, the page at offset 0 holds 30 rows and the page at 30 holds 15.
                // Since 15 is less than LIMIT, modifyLastCase marks the end, unless a date-time
                // filter is applied.
                if (cases.cases.size > 0) {
                    for (caseObj in cases.cases) {
                        casesAdapter?.addCase(caseObj)
                    }
                    if (cases.cases.size < LIMIT) {
                        val appliedFilters = FilterUtils.getInstance()?.getAppliedFilters(
                            TabTypes.CASES
                        )
                        if (appliedFilters?.dateTimeFilter == null)
                            casesAdapter?.modifyLastCase()
                    }
                    binding?.searchEd?.isFocusable = true
                    binding?.searchEd?.isFocusableInTouchMode = true
                    casesAdapter?.notifyDataSetChanged()
                } else if (offset == 0) {
                    casesAdapter?.cases?.clear()
                    casesAdapter?.notifyDataSetChanged()
                    binding?.apply {
                        emptyView.isVisible = true
                        noSuggestionView.isVisible = false

                        if (searchViewModel.searchQuery.value.isNullOrEmpty()) {
                            searchEd.isFocusable = false
                        }
                    }
                } else {
                    // An empty page at a later offset, for example exactly 60 cases with a request
                    // at 60, marks the last row that is already shown.
                    val appliedFilters =
                        FilterUtils.getInstance()?.getAppliedFilters(TabTypes.CASES)
                    if (appliedFilters?.dateTimeFilter == null)
                        casesAdapter?.modifyLastCase()
                }
                // Catches an empty adapter on any path above.
                if (casesAdapter != null && casesAdapter?.itemCount == 0) {
                    binding?.apply {
                        emptyView.isVisible = true
                        noSuggestionView.isVisible = false

                        if (searchViewModel.searchQuery.value.isNullOrEmpty()) {
                            searchEd.isFocusable = false
                        }
                    }
                }
            }
            // The status is set on the stored object, the list is reloaded from the start, and the
            // accepted case is opened with the accepted flag.
            API_ID_ACCEPT -> {
                progressDialog!!.dismiss()
                selectedCase?.participationstatus = "ACCEPTED"
                casesAdapter?.notifyDataSetChanged()
                callGetCasesApi(true)

                selectedCase?.let {
                    if (selectedPosition != null) {
                        startCase(it, selectedPosition!!, true)
                    }
                }
            }
            API_ID_REJECT -> {
                progressDialog!!.dismiss()
                selectedCase?.participationstatus = "REJECTED"
                casesAdapter?.notifyDataSetChanged()
                // After a reject the list is reloaded from offset 0, as after an accept.
                callGetCasesApi(true)
            }
            API_ID_GET_SEARCH_SUGGESTIONS -> {
                // Only String elements are kept. A reply that is not a list is passed on as null.
                searchViewModel.searchResponse.value =
                    if (responseObject is ArrayList<*>) responseObject.filterIsInstance<String>() else null
            }
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        val activity = activity ?: return
        // Every failure shows a toast. A failed suggestion request shows the server text for 400,
        // 404 and 500 and a generic message otherwise, then reports the error to the observer and
        // returns.
        if (apiId != API_ID_GET_SEARCH_SUGGESTIONS) {
            Utils.showErrorToast(activity, jsonResponse)
        } else {
            if (statusCode == 400 || statusCode == 404 || statusCode == 500) {
                Utils.showErrorToast(activity, jsonResponse)
            } else {
                Utils.showErrorToast(activity, getString(R.string.error_something_went_wrong))
            }
            searchViewModel.errorFetchSearchResponse.value = jsonResponse
            return
        }
        when (apiId) {
            API_ID_REJECT, API_ID_ACCEPT -> {
                // Accept and reject only close the blocking dialog. The list is left as it was.
                progressDialog!!.dismiss()
            }
            else -> {
                // A failed cases request clears the busy flag so the user can refresh or scroll
                // again.
                updateUiElementsVisibility()
                // A failed next page gives its offset back, so the next scroll asks for that page
                // again.
                if (offset > 0) offset -= LIMIT
            }
        }
    }

    /**
     * Each downward scroll checks whether the last row is visible.
     */
    private var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    // Recycle view scrolling downwards...
                    // this if statement detects when user reaches the end of recycle view....
                    val visibleItemCount = linearLayoutManager?.childCount!!
                    val totalItemCount = linearLayoutManager?.itemCount!!
                    val firstVisibleItemPosition =
                        linearLayoutManager?.findFirstVisibleItemPosition()!!
                    if (!isApiCallInProgress) {
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            // The next page is asked for while the offset is at most the row count
                            // and a multiple of LIMIT. With 45 rows and offset 30, one more
                            // request goes to offset 60; it returns nothing, and after that 60 >
                            // 45 stops further requests.
                            if (offset <= totalItemCount && offset % LIMIT == 0) {
                                isApiCallInProgress = true
                                offset += LIMIT
                                binding?.bottomProgress?.visibility = View.VISIBLE
                                val bundle = Bundle()
                                bundle.putInt("offset",offset)
                                FirebaseAnalyticsManager.publishEvents(CaseListEvents.CASE_LIST_SCROLL.value,bundle)
                                callGetCasesApi(false)
                            }
                        }
                    }
                }
            }
        }

    /**
     * Pages the suggestions by the same rule, using the ViewModel's offset and pageItemLimit. The
     * trimmed text of the box is sent with doFetchListFromFirst false, so the page is appended.
     */
    private var suggestionsScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val visibleItemCount = suggestionsLinearLayoutManager?.childCount!!
                    val totalItemCount = suggestionsLinearLayoutManager?.itemCount!!
                    val firstVisibleItemPosition =
                        suggestionsLinearLayoutManager?.findFirstVisibleItemPosition()!!
                    if (!searchViewModel.searchLoading) {
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (searchViewModel.offset <= totalItemCount && searchViewModel.offset % searchViewModel.pageItemLimit == 0) {
                                searchViewModel.offset += searchViewModel.pageItemLimit
                                binding?.bottomProgress?.visibility = View.VISIBLE
                                searchViewModel.getSuggestionsList(
                                    doFetchListFromFirst = false,
                                    binding?.searchEd?.text.toString().trim(),
                                    this@CaseFragment
                                )
                            }
                        }
                    }
                }
            }
        }

    /**
     * Follows the search text as the user types.
     */
    private var onSearchTextChangeWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Non-blank text shows the clear button and marks the search IN_PROGRESS.
            binding?.clearSearchQuery?.isVisible = !s.isNullOrBlank()
            s ?: return
            if (s.isNullOrBlank().not()) {
                searchViewModel.searchStatus.value = SearchStatus.IN_PROGRESS
            }
            if (!s.isNullOrBlank()) {
                // Typed text of 3 or more characters hides the empty views and returns early. A
                // change that follows onSuggestionSelected skips this branch and clears the flag
                // below, so only that one change is exempt.
                if (s.length >= 3 && !searchViewModel.isSuggestionSelected) {
                    binding?.apply {
                        emptyView.isVisible = false
                        noSuggestionView.isVisible = false
                    }
                    return
                }
            }
            // Runs when a single character at the start is removed, for example when the only
            // remaining character is deleted.
            if (start == 0 && before == 1) {
                resetSearchView()
            }
            searchViewModel.isSuggestionSelected = false
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    private val filterActivityResults = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            applyFilters()
        }
    }

    /**
     * Hides the loading indicators and the empty view once a cases request has finished
     */
    private fun updateUiElementsVisibility() {
        // Clearing the flag lets refresh, filtering and paging start again.
        isApiCallInProgress = false
        binding?.apply {

            if (progressbar.isVisible) {
                progressbar.isVisible = false
            }

            if (bottomProgress.isVisible) {
                bottomProgress.isVisible = false
            }

            if (swipeToRefresh.isRefreshing) {
                swipeToRefresh.isRefreshing = false
            }
            if (emptyView.isVisible) {
                emptyView.isVisible = false
            }
        }
    }

    override fun onSuggestionSelected(suggestion: String?) {
        searchViewModel.apply {
            isSuggestionSelected = true
            // A null suggestion is stored as an empty query.
            searchQuery.value = suggestion ?: ""
        }
        setSelectedSuggestion()
    }

    private fun setSelectedSuggestion() {
        FirebaseAnalyticsManager.publishEvents(SearchEvents.CASE_SELECTED_SUGGESTIONS_FOR_PATIENT_NAME.value)
        // The query is set before setUpSearchViews(true), so leaving search mode keeps the text.
        // showContentLoading then clears the rows before the first filtered page is requested.
        searchViewModel.searchStatus.value = SearchStatus.IN_PROGRESS
        binding?.searchEd?.setText(searchViewModel.searchQuery.value)
        setUpSearchViews(true)
        showContentLoading()
        callGetCasesApi(true)
    }

    private fun getAnalyticsBundle(): Bundle{
        // Reads selectedCase, so the bundle only holds a center id after an accept or reject has
        // stored a case.
        val bundle = Bundle()
        bundle.putString("center_id",selectedCase?.origincenterid)
        return bundle
    }

    /**
     * Both branches hide the bottom progress and the empty view. Loading also clears the rows and
     * shows the main progress bar. Null counts as not loading.
     */
    private fun showContentLoading(isLoading: Boolean? = true) {
        binding?.apply {
            bottomProgress.isVisible = false
            emptyView.isVisible = false
        }

        if (isLoading == true) {
            binding?.apply {
                casesAdapter?.cases?.clear()
                casesAdapter?.notifyDataSetChanged()
                progressbar.isVisible = true
            }
        } else {
            binding?.progressbar?.isVisible = false
        }
    }

    companion object {
        /**
         * Returns a new fragment that has no arguments.
         */
        fun newInstance(): Fragment = CaseFragment()
    }
}
