/*
 * Concrete binding for filter_activity that keeps its views in step with two variables and with
 * two LiveData fields of the view model. Each setter or observed change ORs a bit into mDirtyFlags
 * and requests a rebind. executeBindings then snapshots and clears those bits under the object's
 * lock and refreshes only the views whose inputs changed: the header text from the tab type, the
 * option list from the selected category, and the visibility of the date range block and hub
 * search from filterCategory. The included date range binding shares the view model both ways:
 * setViewModel pushes it in on rebind, and an inverse listener feeds it back into
 * setFilterViewModel.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.FilterOptionType;

public class FilterActivityBindingImpl extends FilterActivityBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Tells mapBindings that slot 2 contains an include whose root goes into slot 5 as a
    // date_range_filter_item binding; 19 is the total slot count.
    sIncludes = new ViewDataBinding.IncludedLayouts(19);
    sIncludes.setIncludes(2, 
            new String[] {"date_range_filter_item"},
            new int[] {5},
            new int[] {R.layout.date_range_filter_item});
    // Maps views located only by id to slots 6 through 18. Slots 0 to 4 are views the layout tags
    // for binding expressions, and slot 5 is the include.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.close_btn, 6);
    sViewsWithIds.put(R.id.guidelineVt, 7);
    sViewsWithIds.put(R.id.apply_filter_btn, 8);
    sViewsWithIds.put(R.id.clear_filter_btn, 9);
    sViewsWithIds.put(R.id.bottom_line, 10);
    sViewsWithIds.put(R.id.filterCategoryRv, 11);
    sViewsWithIds.put(R.id.guidelineHz2, 12);
    sViewsWithIds.put(R.id.view2, 13);
    sViewsWithIds.put(R.id.clearSearchQuery, 14);
    sViewsWithIds.put(R.id.emptyView, 15);
    sViewsWithIds.put(R.id.reloadBtn, 16);
    sViewsWithIds.put(R.id.bottomProgress, 17);
    sViewsWithIds.put(R.id.hubFetchProgressBar, 18);
  }
  // views
  @NonNull
  private final android.widget.TextView mboundView1;
  /**
   * Container of the included date range layout, per the include table above.
   */
  @NonNull
  private final android.widget.RelativeLayout mboundView2;
  // listeners
  private ViewDataBinding.PropertyChangedInverseListener dateRangeFilterOptionsviewModel = new ViewDataBinding.PropertyChangedInverseListener(BR.viewModel) {
      // Fired by the included binding when its viewModel property changes, once
      // setBindingInverseListener has installed it during a full rebind.
      @Override
      public void onChange() {
          // Pushes the included layout's view model back into this binding
          com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = dateRangeFilterOptions.getViewModel();
          setFilterViewModel(viewModel);
      }
  };
  /**
   * Listener installed on the last full rebind, handed back to setBindingInverseListener so the
   * earlier registration is replaced rather than added to.
   */
  private InverseBindingListener mOldEventViewModel569427748;
  // Dirty flags
  private  long mDirtyFlags = -1L;

  public FilterActivityBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the inflated tree and fills a 19-slot array using sIncludes and
    // sViewsWithIds; the private constructor then casts each slot.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
  }
  private FilterActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 3 is the number of observable slots: 0 for the included binding, 1 for the view model's
    // tabType and 2 for its filterCategorySelected, matching the cases in onFieldChange. The slot
    // indices cast here must agree with the two tables above.
    super(bindingComponent, root, 3
      , (Button) bindings[8]
      , (android.view.View) bindings[10]
      , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[17]
      , (Button) bindings[9]
      , (android.widget.ImageView) bindings[14]
      , (android.widget.ImageView) bindings[6]
      , (com.norvatra.cardionet.databinding.DateRangeFilterItemBinding) bindings[5]
      , (android.widget.TextView) bindings[15]
      , (androidx.recyclerview.widget.RecyclerView) bindings[11]
      , (androidx.recyclerview.widget.RecyclerView) bindings[3]
      , (androidx.constraintlayout.widget.Guideline) bindings[12]
      , (androidx.constraintlayout.widget.Guideline) bindings[7]
      , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[18]
      , (android.widget.EditText) bindings[4]
      , (androidx.appcompat.widget.AppCompatButton) bindings[16]
      , (android.view.View) bindings[13]
      , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
      );
    // Registers the included binding in local field 0, so its property changes reach
    // onFieldChange.
    setContainedBinding(this.dateRangeFilterOptions);
    // Clears the tags mapBindings used to locate these views.
    this.filterTypeOptionsRv.setTag(null);
    this.hubSearch.setTag(null);
    this.mboundView1 = (android.widget.TextView) bindings[1];
    this.mboundView1.setTag(null);
    this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
    this.mboundView2.setTag(null);
    this.viewParent.setTag(null);
    setRootTag(root);
    // Marks everything dirty and schedules the first executeBindings pass.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x20 is the full-refresh bit. Every mask tested in executeBindings contains it, so one
        // full pass updates every view and reinstalls the inverse listener.
        mDirtyFlags = 0x20L;
    }
    // The included layout keeps separate dirty flags, so it must be invalidated on its own.
    dateRangeFilterOptions.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // A pending change in the included layout also counts, because executeBindings runs it through
    // executeBindingsOn.
    if (dateRangeFilterOptions.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Any id other than filterViewModel and filterCategory returns false.
    if (BR.filterViewModel == variableId) {
      setFilterViewModel((com.norvatra.cardionet.ui.filter.FilterViewModel) variable);
    }
    else if (BR.filterCategory == variableId) {
      setFilterCategory((com.norvatra.cardionet.ui.filter.FilterOptionType) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setFilterViewModel(@Nullable com.norvatra.cardionet.ui.filter.FilterViewModel FilterViewModel) {
    this.mFilterViewModel = FilterViewModel;
    synchronized(this) {
        // 0x8 matches the masks 0x2e, 0x2a, 0x2c and 0x28. A new view model therefore re-reads
        // both LiveData fields, re-registers their observers and passes the view model to the
        // included layout. It leaves the visibility block alone, since that block needs 0x10 or
        // 0x20.
        mDirtyFlags |= 0x8L;
    }
    // Notifying filterViewModel lets observers and inverse bindings see the new view model.
    notifyPropertyChanged(BR.filterViewModel);
    super.requestRebind();
  }
  public void setFilterCategory(@Nullable com.norvatra.cardionet.ui.filter.FilterOptionType FilterCategory) {
    this.mFilterCategory = FilterCategory;
    synchronized(this) {
        // 0x10 only matches the 0x30 mask. For example, setting DATE_RANGE gives dirtyFlags 0x10,
        // which skips the view model reads and recomputes just the two visibilities.
        mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.filterCategory);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // Forwarded so the included layout's LiveData bindings observe with the same lifecycle owner.
    dateRangeFilterOptions.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Dirty bits per input: 0x1 included binding, 0x2 tabType, 0x4 filterCategorySelected, 0x8
    // filterViewModel, 0x10 filterCategory, 0x20 full refresh. Returning true tells the superclass
    // a rebind is needed.
    switch (localFieldId) {
      case 0 :
        return onChangeDateRangeFilterOptions((com.norvatra.cardionet.databinding.DateRangeFilterItemBinding) object, fieldId);
      case 1 :
        return onChangeFilterViewModelTabType((androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.activity.TabTypes>) object, fieldId);
      case 2 :
        return onChangeFilterViewModelFilterCategorySelected((androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeDateRangeFilterOptions(com.norvatra.cardionet.databinding.DateRangeFilterItemBinding DateRangeFilterOptions, int fieldId) {
    // Only a whole-object change (BR._all) is taken; any other field id returns false and causes
    // no rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeFilterViewModelTabType(androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.activity.TabTypes> FilterViewModelTabType, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeFilterViewModelFilterCategorySelected(androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType> FilterViewModelFilterCategorySelected, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // Copying and zeroing the flags inside the lock means changes that arrive while views are
    // being updated set fresh bits for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.norvatra.cardionet.ui.filter.FilterViewModel filterViewModel = mFilterViewModel;
    java.lang.String filterViewModelTabTypeFilterHeaders = null;
    int hubSearchVisibility = 0;
    int dateRangeFilterOptionsVisibility = 0;
    androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.activity.TabTypes> filterViewModelTabType = null;
    androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType> filterViewModelFilterCategorySelected = null;
    com.norvatra.cardionet.activity.TabTypes filterViewModelTabTypeGetValue = null;
    com.norvatra.cardionet.ui.filter.FilterOptionType filterViewModelFilterCategorySelectedGetValue = null;
    java.lang.Boolean filterCategoryEqualsCenters = null;
    java.lang.Boolean filterCategoryEqualsDateRange = null;
    com.norvatra.cardionet.ui.filter.FilterOptionType filterCategory = mFilterCategory;
    boolean filterCategoryIsCenters = false;
    boolean filterCategoryIsDateRange = false;

    // 0x2e covers every input that feeds the two LiveData reads; each inner block reads and
    // re-registers only the LiveData its own mask names.
    if ((dirtyFlags & 0x2eL) != 0) {


            if ((dirtyFlags & 0x2aL) != 0) {

                if (filterViewModel != null) {
                    // read FilterViewModel.tabType
                    filterViewModelTabType = filterViewModel.getTabType();
                }
                // Re-registers slot 1 on the current LiveData. With a null view model the argument
                // is null, which drops any earlier registration for that slot and leaves the
                // header text null.
                updateLiveDataRegistration(1, filterViewModelTabType);


                if (filterViewModelTabType != null) {
                    // read FilterViewModel.tabType.getValue()
                    filterViewModelTabTypeGetValue = filterViewModelTabType.getValue();
                }

                if (filterViewModelTabTypeGetValue != null) {
                    // read FilterViewModel.tabType.getValue().getFilterHeaders()
                    filterViewModelTabTypeFilterHeaders = filterViewModelTabTypeGetValue.getFilterHeaders();
                }
            }
            if ((dirtyFlags & 0x2cL) != 0) {


                if (filterViewModel != null) {
                    // read FilterViewModel.filterCategorySelected
                    filterViewModelFilterCategorySelected = filterViewModel.getFilterCategorySelected();
                }
                // Same for slot 2; a null LiveData or a null value passes null to
                // setFilterVisibility below.
                updateLiveDataRegistration(2, filterViewModelFilterCategorySelected);


                if (filterViewModelFilterCategorySelected != null) {
                    // read FilterViewModel.filterCategorySelected.getValue()
                    filterViewModelFilterCategorySelectedGetValue = filterViewModelFilterCategorySelected.getValue();
                }
            }
    }

    // safeUnbox turns a null comparison result into false, so a null category hides both the date
    // range block and the search field.
    if ((dirtyFlags & 0x30L) != 0) {



                if (filterCategory != null) {
                    // read FilterCategory.equals(FilterOptionType.DATE_RANGE)
                    filterCategoryEqualsDateRange = filterCategory.equals(FilterOptionType.DATE_RANGE);
                    // read FilterCategory.equals(FilterOptionType.CENTERS)
                    filterCategoryEqualsCenters = filterCategory.equals(FilterOptionType.CENTERS);
                }


                // read FilterCategory.equals(FilterOptionType.DATE_RANGE)
                filterCategoryIsDateRange = ViewDataBinding.safeUnbox(filterCategoryEqualsDateRange);
                // read FilterCategory.equals(FilterOptionType.CENTERS)
                filterCategoryIsCenters = ViewDataBinding.safeUnbox(filterCategoryEqualsCenters);
            // Branch bits 0x200/0x100 for the date range test and 0x80/0x40 for the centers test
            // go only into the local copy and never reach mDirtyFlags.
            if((dirtyFlags & 0x30L) != 0) {
                if(filterCategoryIsDateRange) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(filterCategoryIsCenters) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }

                // read FilterCategory.equals(FilterOptionType.DATE_RANGE) ? View.VISIBLE : View.GONE
                dateRangeFilterOptionsVisibility = ((filterCategoryIsDateRange) ? (View.VISIBLE) : (View.GONE));
                // read FilterCategory.equals(FilterOptionType.CENTERS) ? View.VISIBLE : View.GONE
                hubSearchVisibility = ((filterCategoryIsCenters) ? (View.VISIBLE) : (View.GONE));
        }

    // Example: CENTERS makes the date range root GONE and hubSearch VISIBLE, DATE_RANGE does the
    // reverse, and any other value hides both.
    if ((dirtyFlags & 0x30L) != 0) {

        this.dateRangeFilterOptions.getRoot().setVisibility(dateRangeFilterOptionsVisibility);
        this.hubSearch.setVisibility(hubSearchVisibility);
    }
    // Pushes the view model into the included layout when it changes or on a full refresh; the
    // inverse listener carries changes the other way.
    if ((dirtyFlags & 0x28L) != 0) {

        this.dateRangeFilterOptions.setViewModel(filterViewModel);
    }
    if ((dirtyFlags & 0x20L) != 0) {

        // Installed only when 0x20 is set, which includes the first pass after construction.
        setBindingInverseListener(this.dateRangeFilterOptions, mOldEventViewModel569427748, dateRangeFilterOptionsviewModel);
    }
    // Runs when the view model or its selected category changes; the adapter receives the current
    // value, which may be null.
    if ((dirtyFlags & 0x2cL) != 0) {

        com.norvatra.cardionet.ui.filter.FilterOptionsBindingAdapter.setFilterVisibility(this.filterTypeOptionsRv, filterViewModelFilterCategorySelectedGetValue);
    }
    // The header text comes from getFilterHeaders on tabType's current value, and is null if the
    // view model, the LiveData or its value is null.
    if ((dirtyFlags & 0x2aL) != 0) {

        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, filterViewModelTabTypeFilterHeaders);
    }
    // Recorded after installation so the next full refresh can replace this listener.
    if ((dirtyFlags & 0x20L) != 0) {
        mOldEventViewModel569427748 = dateRangeFilterOptionsviewModel;
    }
    // Runs the included layout's pending bindings last, after its view model was set above, so
    // both layouts update in the same pass.
    executeBindingsOn(dateRangeFilterOptions);
  }
}
