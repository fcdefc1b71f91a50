/*
 * Concrete binding that draws a filter category row from its FilterCategoryItems value.
 * setFilterCategory sets dirty bit 0x1 and invalidateAll sets 0x2. executeBindings takes and
 * clears those bits under the lock and, when either is set, writes the title and passes the raw
 * isSelected value to the text color adapter. It shows the selection view only when isSelected
 * unboxes to true. Nothing is observed, so the row redraws only after the item is set again or the
 * binding is invalidated.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.BR;

public class FilterCategoryItemBindingImpl extends FilterCategoryItemBinding {

  /**
   * No includes and no id-only views, so all three bound views are found by their binding tags.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = null;
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
  // Dirty flags
  private  long mDirtyFlags = -1L;

  public FilterCategoryItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private FilterCategoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Zero local fields because no observable is watched. Slot 0 is the root layout, 1 the title
    // and 2 the selection view.
    super(bindingComponent, root, 0
      , (android.widget.TextView) bindings[1]
      , (android.view.View) bindings[2]
      );
    this.filterCategoryTitle.setTag(null);
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.selectedFilterCategoryView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the full-refresh bit; together with 0x1 it forms the 0x3 mask tested in
        // executeBindings.
        mDirtyFlags = 0x2L;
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Any id other than filterCategory is rejected.
    if (BR.filterCategory == variableId) {
      setFilterCategory((com.norvatra.cardionet.ui.filter.FilterOptionsDataItem.FilterCategoryItems) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setFilterCategory(@Nullable com.norvatra.cardionet.ui.filter.FilterOptionsDataItem.FilterCategoryItems FilterCategory) {
    this.mFilterCategory = FilterCategory;
    synchronized(this) {
        mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.filterCategory);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false, because no observable is registered whose changes could be routed here.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.norvatra.cardionet.ui.filter.FilterOptionsDataItem.FilterCategoryItems filterCategory = mFilterCategory;
    java.lang.String filterCategoryTitle = null;
    java.lang.Boolean filterCategoryIsSelected = null;
    boolean filterCategoryIsSelectedBoolean = false;
    int selectedFilterCategoryViewVISIBLEViewGONE = 0;


    if ((dirtyFlags & 0x3L) != 0) {



                if (filterCategory != null) {
                    // read FilterCategory.title
                    filterCategoryTitle = filterCategory.getTitle();
                    // read FilterCategory.isSelected
                    filterCategoryIsSelected = filterCategory.isSelected();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(FilterCategory.isSelected)
                filterCategoryIsSelectedBoolean = androidx.databinding.ViewDataBinding.safeUnbox(filterCategoryIsSelected);
            // 0x8 and 0x4 record the branch only in the local copy and do not change which views
            // are written.
            if((dirtyFlags & 0x3L) != 0) {
                if(filterCategoryIsSelectedBoolean) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // read androidx.databinding.ViewDataBinding.safeUnbox(FilterCategory.isSelected) ? View.VISIBLE : View.GONE
                selectedFilterCategoryViewVISIBLEViewGONE = ((filterCategoryIsSelectedBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
    // Example: an isSelected of null gives safeUnbox false, so the marker is GONE, while
    // setTextColor still receives the null Boolean itself.
    if ((dirtyFlags & 0x3L) != 0) {

        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.filterCategoryTitle, filterCategoryTitle);
        com.norvatra.cardionet.ui.filter.FilterOptionsBindingAdapter.setTextColor(this.filterCategoryTitle, filterCategoryIsSelected);
        this.selectedFilterCategoryView.setVisibility(selectedFilterCategoryViewVISIBLEViewGONE);
    }
  }
}
