/*
 * Binds one filter option item to a layout whose root ConstraintLayout holds a single
 * AppCompatCheckBox, putting the item's title into the checkbox text and its selected state into
 * the checked state. Setters record what changed as bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under the object lock and pushes the values to
 * the view. The constructor calls invalidateAll, so the first pass runs even before any item is
 * set.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem;

public class FilterOptionItemWithCheckboxBindingImpl extends FilterOptionItemWithCheckboxBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final ConstraintLayout mboundView0;

    public FilterOptionItemWithCheckboxBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects the two bound views into an array: index 0 is the root
        // ConstraintLayout and index 1 is the checkbox handed to the base constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FilterOptionItemWithCheckboxBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable is watched, which is why onFieldChange
        // returns false.
        super(bindingComponent, root, 0
            , (AppCompatCheckBox) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.optionCheckBox.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, leaving only flag 0x2 set; executeBindings tests
                // 0x3, so the full pass still runs.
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

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.filterOptionData == variableId) {
            setFilterOptionData((FilterOptionsDataItem.FilterOptionsItem2) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFilterOptionData(@Nullable FilterOptionsDataItem.FilterOptionsItem2 FilterOptionData) {
        this.mFilterOptionData = FilterOptionData;
        synchronized(this) {
            // Flag 0x1 marks the item as changed and lies inside the 0x3 mask, so the next pass
            // rereads the title and the selection.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.filterOptionData);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing under the lock means a setter called during this pass sets fresh
            // bits for the next pass instead of having them lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // filterOptionData
        FilterOptionsDataItem.FilterOptionsItem2 filterOptionData = mFilterOptionData;
        // filterOptionData.title
        String filterOptionDataTitle = null;
        // filterOptionData.isSelected()
        Boolean filterOptionDataIsSelected = null;
        // filterOptionData.isSelected()
        boolean filterOptionDataIsSelectedGet = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item both reads are skipped, so safeUnbox turns the null Boolean
                // into false and the checkbox is shown unchecked with null text.
                if (filterOptionData != null) {
                    // read filterOptionData.title
                    filterOptionDataTitle = filterOptionData.getTitle();
                    // read filterOptionData.isSelected()
                    filterOptionDataIsSelected = filterOptionData.isSelected();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(filterOptionData.isSelected())
                filterOptionDataIsSelectedGet = ViewDataBinding.safeUnbox(filterOptionDataIsSelected);
        }
        // Example: after setFilterOptionData the flags are 0x1, and 0x1 & 0x3 is nonzero, so both
        // adapters run.
        if ((dirtyFlags & 0x3L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.optionCheckBox, filterOptionDataIsSelectedGet);
            TextViewBindingAdapter.setText(this.optionCheckBox, filterOptionDataTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): filterOptionData
        flag 1 (0x2L): null
    flag mapping end*/
}
