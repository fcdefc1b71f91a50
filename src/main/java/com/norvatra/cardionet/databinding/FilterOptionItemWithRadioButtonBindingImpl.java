/*
 * Binds a filter option item to a layout whose root ConstraintLayout holds one RadioButton,
 * putting the item's title in the button text and its selected flag in the checked state.
 * setOptionItem marks flag 0x1 dirty and requests a rebind, while invalidateAll marks 0x2.
 * executeBindings copies and clears the flags under the lock and updates the button when either
 * bit of 0x3 is set. No observables are registered, so a change inside the item is not picked up
 * until the item is set again or the binding is invalidated.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem;

public class FilterOptionItemWithRadioButtonBindingImpl extends FilterOptionItemWithRadioButtonBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final ConstraintLayout mboundView0;

    public FilterOptionItemWithRadioButtonBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // There are two bound views: index 0 is the root layout and index 1 is the RadioButton
        // given to the base class.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FilterOptionItemWithRadioButtonBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RadioButton) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.radioSelection.setTag(null);
        setRootTag(root);
        // The first pass must run even if no item is ever set, so the button starts unchecked with
        // null text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Any other id returns false, and a value of the wrong type makes the cast throw
        // ClassCastException.
        if (BR.optionItem == variableId) {
            setOptionItem((FilterOptionsDataItem.FilterOptionsItem1) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setOptionItem(@Nullable FilterOptionsDataItem.FilterOptionsItem1 OptionItem) {
        this.mOptionItem = OptionItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.optionItem);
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
            // Taking and clearing the flags under the lock keeps a flag set by a concurrent setter
            // for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // optionItem.isSelected()
        boolean optionItemIsSelectedGet = false;
        // optionItem.isSelected()
        Boolean optionItemIsSelected = null;
        // optionItem.title
        String optionItemTitle = null;
        // optionItem
        FilterOptionsDataItem.FilterOptionsItem1 optionItem = mOptionItem;



        if ((dirtyFlags & 0x3L) != 0) {



                // When the item is null both reads are skipped, and safeUnbox maps the null
                // Boolean to false, so the button is left unchecked.
                if (optionItem != null) {
                    // read optionItem.title
                    optionItemTitle = optionItem.getTitle();
                    // read optionItem.isSelected()
                    optionItemIsSelected = optionItem.isSelected();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(optionItem.isSelected())
                optionItemIsSelectedGet = ViewDataBinding.safeUnbox(optionItemIsSelected);
        }
        // Example: after invalidateAll the flags are 0x2, and 0x2 & 0x3 = 0x2, so both adapters
        // run.
        if ((dirtyFlags & 0x3L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.radioSelection, optionItemIsSelectedGet);
            TextViewBindingAdapter.setText(this.radioSelection, optionItemTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): optionItem
        flag 1 (0x2L): null
    flag mapping end*/
}
