/*
 * Connects the case-search screen to a SearchViewModel by watching the model's search-activated
 * ObservableBoolean and setting view visibility and background from it. Setting the model, or a
 * change to that flag, sets bits in mDirtyFlags and schedules a rebind. executeBindings then
 * recomputes only the groups whose mask overlaps those bits and re-registers the flag's listeners.
 * The flag is watched in two local slots, 0 and 1, one per group of dependent views, and each slot
 * sets its own dirty bit. The hint text is set only on a full invalidation, from a fixed search
 * type.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.bindingAdapter.ListBindingAdapter;
import com.norvatra.cardionet.ui.search.SearchByType;
import com.norvatra.cardionet.ui.search.SearchViewModel;

public class FragmentCaseBindingImpl extends FragmentCaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the ids of views that have no binding expression to their indexes 6 to 19 in the
     * bindings array; indexes 0 to 5 are the root and the five views whose tags the constructor
     * clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.searchLayout, 6);
        sViewsWithIds.put(R.id.filterIv, 7);
        sViewsWithIds.put(R.id.filtersActiveIndicator, 8);
        sViewsWithIds.put(R.id.searchEd, 9);
        sViewsWithIds.put(R.id.clearSearchQuery, 10);
        sViewsWithIds.put(R.id.selectSuggestionLabelTv, 11);
        sViewsWithIds.put(R.id.suggestionsRV, 12);
        sViewsWithIds.put(R.id.noSuggestionView, 13);
        sViewsWithIds.put(R.id.casesRV, 14);
        sViewsWithIds.put(R.id.bottomProgress, 15);
        sViewsWithIds.put(R.id.empty_view, 16);
        sViewsWithIds.put(R.id.no_case_image, 17);
        sViewsWithIds.put(R.id.no_case_found, 18);
        sViewsWithIds.put(R.id.progressbar, 19);
    }
    @NonNull
    private final RelativeLayout mboundView0;

    public FragmentCaseBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 20 slots cover indexes 0 through 19: the mapped views plus the expression-bound
        // ones.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private FragmentCaseBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 2 reserves the two observable slots used by onFieldChange and
        // updateRegistration.
        super(bindingComponent, root, 2
            , (ProgressBar) bindings[15]
            , (RecyclerView) bindings[14]
            , (ImageView) bindings[10]
            , (ConstraintLayout) bindings[16]
            , (ImageView) bindings[2]
            , (ImageView) bindings[7]
            , (ImageView) bindings[8]
            , (TextView) bindings[18]
            , (ImageView) bindings[17]
            , (TextView) bindings[13]
            , (ProgressBar) bindings[19]
            , (TextView) bindings[4]
            , (EditText) bindings[9]
            , (ConstraintLayout) bindings[6]
            , (ConstraintLayout) bindings[1]
            , (TextView) bindings[11]
            , (ConstraintLayout) bindings[3]
            , (RecyclerView) bindings[12]
            , (SwipeRefreshLayout) bindings[5]
            );
        this.exitSearch.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.searchByHintTv.setTag(null);
        this.searchView.setTag(null);
        this.suggestionsLayout.setTag(null);
        this.swipeToRefresh.setTag(null);
        setRootTag(root);
        // invalidateAll sets 0x10, which every mask in executeBindings includes, so the first pass
        // fills all bound views even when there is no view model.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.searchModel == variableId) {
            // Any other variable id returns false so other variables can be set elsewhere.
            setSearchModel((SearchViewModel) variable);
        }
        else if (BR.searchBy == variableId) {
            setSearchBy((SearchByType) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSearchModel(@Nullable SearchViewModel SearchModel) {
        this.mSearchModel = SearchModel;
        synchronized(this) {
            // 0x4 lies in both 0x15 and 0x16, so both view groups recompute and move their
            // listeners to the new model's flag.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.searchModel);
        super.requestRebind();
    }
    /**
     * Sets no dirty bit and calls neither notifyPropertyChanged nor requestRebind, so listeners on
     * BR.searchBy are not told of the change.
     */
    public void setSearchBy(@Nullable SearchByType SearchBy) {
        this.mSearchBy = SearchBy;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 feeds the suggestions and refresh visibility group, and slot 1 feeds the exit
        // button and background group; any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeSearchModelIsSearchViewActivated((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeSearchModelIsSearchViewActivated1((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSearchModelIsSearchViewActivated(ObservableBoolean SearchModelIsSearchViewActivated, int fieldId) {
        // _all means every property of the observable changed
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Flag 0x1 is in mask 0x15 only, so only suggestionsLayout and swipeToRefresh
                    // are recomputed; returning true asks for a rebind.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSearchModelIsSearchViewActivated1(ObservableBoolean SearchModelIsSearchViewActivated, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Flag 0x2 is in mask 0x16 only, which updates exitSearch and the searchView
                    // background.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear under the lock, so bits set while this pass runs wait for the next
            // one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // searchModel
        SearchViewModel searchModel = mSearchModel;
        // searchModel.isSearchViewActivated().get() ? View.VISIBLE : View.GONE, for exitSearch
        int exitSearchVisibility = 0;
        // searchModel.isSearchViewActivated().get() ? View.VISIBLE : View.GONE, for suggestionsLayout
        int suggestionsLayoutVisibility = 0;
        // searchModel.isSearchViewActivated().get() ? View.GONE : View.VISIBLE, for swipeToRefresh
        int swipeToRefreshVisibility = 0;
        // searchModel.isSearchViewActivated().get()
        boolean searchModelIsSearchViewActivatedGet = false;
        // SearchByType.PATIENT_NAME.getSearchByHintSuggestion()
        String searchByHintSuggestion = null;

        // 0x17 is the union of every bit that can change the two visibility groups: 0x1, 0x2, 0x4
        // and 0x10.
        if ((dirtyFlags & 0x17L) != 0) {

            if ((dirtyFlags & 0x15L) != 0) {
                ObservableBoolean searchModelIsSearchViewActivated = null;
                if (searchModel != null) {
                    // read searchModel.isSearchViewActivated()
                    searchModelIsSearchViewActivated = searchModel.isSearchViewActivated();
                }
                // Registers the current flag in slot 0 and replaces any flag from an earlier
                // model; given null, it drops the old listener.
                updateRegistration(0, searchModelIsSearchViewActivated);

                boolean searchViewActivated = false;
                // A null model or a null flag counts as not activated, so suggestions are gone and
                // the refresh list is visible.
                if (searchModelIsSearchViewActivated != null) {
                    // read searchModel.isSearchViewActivated().get()
                    searchViewActivated = searchModelIsSearchViewActivated.get();
                }
                if(searchViewActivated) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x200L;
                }
                    suggestionsLayoutVisibility = ((searchViewActivated) ? (View.VISIBLE) : (View.GONE));
                    swipeToRefreshVisibility = ((searchViewActivated) ? (View.GONE) : (View.VISIBLE));
            }
            if ((dirtyFlags & 0x16L) != 0) {
                ObservableBoolean searchModelIsSearchViewActivated = null;
                if (searchModel != null) {
                    // read searchModel.isSearchViewActivated()
                    searchModelIsSearchViewActivated = searchModel.isSearchViewActivated();
                }
                // The same flag gets its own slot, so a change to it also sets 0x2 and this group
                // reruns independently of slot 0.
                updateRegistration(1, searchModelIsSearchViewActivated);

                if (searchModelIsSearchViewActivated != null) {
                    // read searchModel.isSearchViewActivated().get()
                    searchModelIsSearchViewActivatedGet = searchModelIsSearchViewActivated.get();
                }
                if(searchModelIsSearchViewActivatedGet) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
                // Example: with the flag true, exitSearch gets View.VISIBLE and
                // setSearchBackground gets true; with a null model both take the false case,
                // View.GONE and false.
                exitSearchVisibility = ((searchModelIsSearchViewActivatedGet) ? (View.VISIBLE) : (View.GONE));
            }
        }
        // Only the 0x10 bit from invalidateAll reaches this, so setting a model or toggling the
        // flag leaves the hint text unchanged.
        if ((dirtyFlags & 0x10L) != 0) {
            // read SearchByType.PATIENT_NAME.getSearchByHintSuggestion()
            searchByHintSuggestion = SearchByType.PATIENT_NAME.getSearchByHintSuggestion();
        }
        // Example: toggling the flag on fires both slots and gives 0x3. Then 0x3 & 0x16 = 0x2 runs
        // this block, 0x3 & 0x15 = 0x1 runs the 0x15 block too, and 0x3 & 0x10 = 0 skips the hint.
        if ((dirtyFlags & 0x16L) != 0) {

            this.exitSearch.setVisibility(exitSearchVisibility);
            ListBindingAdapter.setSearchBackground(this.searchView, searchModelIsSearchViewActivatedGet);
        }
        if ((dirtyFlags & 0x10L) != 0) {

            TextViewBindingAdapter.setText(this.searchByHintTv, searchByHintSuggestion);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            // Both views are set from the same boolean in opposite ways, so exactly one of them is
            // VISIBLE.
            this.suggestionsLayout.setVisibility(suggestionsLayoutVisibility);
            this.swipeToRefresh.setVisibility(swipeToRefreshVisibility);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): searchModel.isSearchViewActivated()
        flag 1 (0x2L): searchModel.isSearchViewActivated()
        flag 2 (0x4L): searchModel
        flag 4 (0x10L): null
    flag mapping end*/
}
