/*
 * Keeps the ECG search screen's views in step with two inputs. A SearchViewModel's
 * isSearchViewActivated flag switches the screen between search mode and list mode, and a
 * SearchByType supplies the search hint text. Setters and change callbacks only set bits in
 * mDirtyFlags and ask for a rebind. executeBindings then copies and clears those bits under the
 * lock and updates only the views whose inputs changed. The same ObservableBoolean is watched
 * through two registrations, each with its own bit: one drives the swap between suggestions and
 * list, and the other drives the exit button, the extended search area and the search background.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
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

public class FragmentEcgsBindingImpl extends FragmentEcgsBinding {

    /**
     * No layouts are included. sViewsWithIds maps each plain view id to its slot in the bindings
     * array (slots 7 to 26), while slots 0 to 6 hold the root and the views that carry
     * expressions.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.searchLayout, 7);
        sViewsWithIds.put(R.id.filterIv, 8);
        sViewsWithIds.put(R.id.filtersActiveIndicator, 9);
        sViewsWithIds.put(R.id.searchEd, 10);
        sViewsWithIds.put(R.id.clearSearchQuery, 11);
        sViewsWithIds.put(R.id.searchByOptionsLayout, 12);
        sViewsWithIds.put(R.id.searchByTv, 13);
        sViewsWithIds.put(R.id.patientID, 14);
        sViewsWithIds.put(R.id.patientName, 15);
        sViewsWithIds.put(R.id.divider, 16);
        sViewsWithIds.put(R.id.guideline, 17);
        sViewsWithIds.put(R.id.selectSuggestionLabelTv, 18);
        sViewsWithIds.put(R.id.suggestionsRV, 19);
        sViewsWithIds.put(R.id.noSuggestionView, 20);
        sViewsWithIds.put(R.id.ecgRV, 21);
        sViewsWithIds.put(R.id.bottomProgress, 22);
        sViewsWithIds.put(R.id.empty_view, 23);
        sViewsWithIds.put(R.id.no_case_image, 24);
        sViewsWithIds.put(R.id.no_case_found, 25);
        sViewsWithIds.put(R.id.progress_bar, 26);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;

    /**
     * The base class calls this when a registered observable changes. localFieldId 0 and 1 are the
     * two registrations set up in executeBindings, and returning true marks that a rebind is
     * needed; any other id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSearchModelIsSearchViewActivated((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeSearchModelIsSearchViewActivated1((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSearchModelIsSearchViewActivated(ObservableBoolean SearchModelIsSearchViewActivated, int fieldId) {
        // fieldId _all means the whole observable changed; for an ObservableBoolean that is every
        // change of its value.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Works like the registration 0 handler but sets bit 0x2, so the exit button, the extended
     * layout and the background are refreshed instead of the list swap.
     */
    private boolean onChangeSearchModelIsSearchViewActivated1(ObservableBoolean SearchModelIsSearchViewActivated, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * 27 is the size of the bindings array, one slot for each view index from 0 to 26.
     */
    public FragmentEcgsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    /**
     * 2 reserves the two observable registrations. Each bindings index cast here must be the view
     * class named by the base constructor's parameter at that position.
     */
    private FragmentEcgsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (ProgressBar) bindings[22]
            , (ImageView) bindings[11]
            , (View) bindings[16]
            , (RecyclerView) bindings[21]
            , (ConstraintLayout) bindings[23]
            , (ImageView) bindings[2]
            , (ImageView) bindings[8]
            , (ImageView) bindings[9]
            , (Guideline) bindings[17]
            , (TextView) bindings[25]
            , (ImageView) bindings[24]
            , (TextView) bindings[20]
            , (AppCompatButton) bindings[14]
            , (AppCompatButton) bindings[15]
            , (ProgressBar) bindings[26]
            , (TextView) bindings[5]
            , (ConstraintLayout) bindings[12]
            , (TextView) bindings[13]
            , (EditText) bindings[10]
            , (ConstraintLayout) bindings[3]
            , (ConstraintLayout) bindings[7]
            , (ConstraintLayout) bindings[1]
            , (TextView) bindings[18]
            , (ConstraintLayout) bindings[4]
            , (RecyclerView) bindings[19]
            , (SwipeRefreshLayout) bindings[6]
            );
        // Tags on the views that carry expressions are cleared once they are mapped, and
        // setRootTag attaches this binding to the root view.
        this.exitSearch.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.searchByHintTv.setTag(null);
        this.searchExtendedLayout.setTag(null);
        this.searchView.setTag(null);
        this.suggestionsLayout.setTag(null);
        this.swipeToRefresh.setTag(null);
        setRootTag(root);
        // Starting with only the 0x10 bit still enters every block in executeBindings, so the
        // first pass sets all bound views.
        invalidateAll();
    }

    /**
     * 0x10 is part of every mask tested in executeBindings (0x15, 0x16, 0x17 and 0x18), so a full
     * invalidation recomputes everything.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit is waiting for executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids other than searchModel and searchBy are rejected with false so the caller can tell
        // the variable is not in this layout.
        if (BR.searchModel == variableId) {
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

    /**
     * Bit 0x4 falls in both 0x15 and 0x16 but not in 0x18. A new model therefore refreshes the
     * list swap and the exit-button views and re-registers the observable, but leaves the hint
     * alone.
     */
    public void setSearchModel(@Nullable SearchViewModel SearchModel) {
        this.mSearchModel = SearchModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.searchModel);
        super.requestRebind();
    }
    /**
     * Bit 0x8 only falls in mask 0x18, so changing searchBy touches only the hint text.
     */
    public void setSearchBy(@Nullable SearchByType SearchBy) {
        this.mSearchBy = SearchBy;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.searchBy);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock keeps bits set by a change that arrives mid-pass for
        // the next pass, instead of losing them.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SearchViewModel searchModel = mSearchModel;
        SearchByType searchBy = mSearchBy;
        // When searchModel or its flag is null, both booleans stay false, which gives suggestions
        // GONE, list VISIBLE and exit button GONE.
        int suggestionsLayoutVisibility = 0;
        int swipeToRefreshVisibility = 0;
        int exitSearchVisibility = 0;
        boolean searchModelIsSearchViewActivatedGet = false;
        boolean searchModelIsSearchViewActivated1Get = false;
        java.lang.String searchByGetSearchByHintSuggestion = null;

        if ((dirtyFlags & 0x17L) != 0) {

            // Example: when the flag flips to true, registration 0 sets 0x1. 0x1 & 0x15 is nonzero
            // and 0x1 & 0x16 is zero, so only this block runs, giving suggestions VISIBLE and the
            // list GONE.
            if ((dirtyFlags & 0x15L) != 0) {
                ObservableBoolean searchModelIsSearchViewActivated = null;
                if (searchModel != null) {
                    // read searchModel.isSearchViewActivated()
                    searchModelIsSearchViewActivated = searchModel.isSearchViewActivated();
                }
                // Re-points registration 0 at the model's current observable, or at none when the
                // model is null, so a replaced model stops triggering this binding.
                updateRegistration(0, searchModelIsSearchViewActivated);
                if (searchModelIsSearchViewActivated != null) {
                    searchModelIsSearchViewActivatedGet = searchModelIsSearchViewActivated.get();
                }
                if (searchModelIsSearchViewActivatedGet) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x200L;
                }

                // suggestions shown while searching, the ECG list otherwise
                suggestionsLayoutVisibility = ((searchModelIsSearchViewActivatedGet) ? (View.VISIBLE) : (View.GONE));
                swipeToRefreshVisibility = ((searchModelIsSearchViewActivatedGet) ? (View.GONE) : (View.VISIBLE));
            }
            // Reads the same flag a second time through registration 1, so a flip seen only
            // through bit 0x2 still recomputes the exit-button visibility.
            if ((dirtyFlags & 0x16L) != 0) {
                ObservableBoolean searchModelIsSearchViewActivated1 = null;
                if (searchModel != null) {
                    // read searchModel.isSearchViewActivated()
                    searchModelIsSearchViewActivated1 = searchModel.isSearchViewActivated();
                }
                updateRegistration(1, searchModelIsSearchViewActivated1);
                if (searchModelIsSearchViewActivated1 != null) {
                    searchModelIsSearchViewActivated1Get = searchModelIsSearchViewActivated1.get();
                }
                if (searchModelIsSearchViewActivated1Get) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }

                exitSearchVisibility = ((searchModelIsSearchViewActivated1Get) ? (View.VISIBLE) : (View.GONE));
            }
        }
        // When searchBy is null the hint stays null, and the TextView's text is set to null.
        if ((dirtyFlags & 0x18L) != 0) {
                if(searchBy != null) {
                    // read searchBy.getSearchByHintSuggestion()
                    searchByGetSearchByHintSuggestion = searchBy.getSearchByHintSuggestion();
                }
        }

        // Writes are gated by the same masks used to compute the values, so a view is written only
        // when its value was recomputed in this pass.
        if ((dirtyFlags & 0x16L) != 0) {
            this.exitSearch.setVisibility(exitSearchVisibility);
            this.searchExtendedLayout.setVisibility(exitSearchVisibility);
            // ListBindingAdapter chooses the search container's background from the same
            // activation flag.
            ListBindingAdapter.setSearchBackground(this.searchView, searchModelIsSearchViewActivated1Get);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            TextViewBindingAdapter.setText(this.searchByHintTv, searchByGetSearchByHintSuggestion);
        }
        if ((dirtyFlags & 0x15L) != 0) {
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
        flag 3 (0x8L): searchBy
        flag 4 (0x10L): null
    flag mapping end*/
}
