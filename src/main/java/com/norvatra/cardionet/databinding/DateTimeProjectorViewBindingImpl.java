/*
 * Shows a DateTimeData as two texts: its filter date in dateTv and the name of its type in
 * fromToLabelTv. setViewModel stores the object, sets dirty bit 0x1 and notifies the viewModel
 * property, then executeBindings reads both values and writes them. Nothing inside the
 * DateTimeData is observed, so a change to the same object's fields only shows after setViewModel
 * is called again or the binding is invalidated.
 */
package com.norvatra.cardionet.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.ui.filter.DateTimeData;
import com.norvatra.cardionet.ui.filter.DateTimeType;

public class DateTimeProjectorViewBindingImpl extends DateTimeProjectorViewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The layout has no includes and no views reached only by id.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public DateTimeProjectorViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: 0 the root layout, 1 the label and 2 the date text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private DateTimeProjectorViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observables are registered, which is why onFieldChange
        // always returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.dateTv.setTag(null);
        this.fromToLabelTv.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x2 marks a full refresh; it and 0x1 from setViewModel both fall in the 0x3 mask, so
            // either leads to the same two reads and writes.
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
        // The viewModel id is the same one the enclosing binding listens for.
        if (BR.viewModel == variableId) {
            setViewModel((DateTimeData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable DateTimeData ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifying viewModel is what makes the parent binding's inverse listener copy the new
        // value up.
        notifyPropertyChanged(BR.viewModel);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelFilterDate = null;
        DateTimeType viewModelType = null;
        java.lang.String viewModelTypeName = null;
        com.norvatra.cardionet.ui.filter.DateTimeData viewModel = mViewModel;

        // With a null view model or a null type, the text views are given null; otherwise the
        // label is name() of the type constant, so it shows the constant exactly as declared in
        // code.
        if ((dirtyFlags & 0x3L) != 0) {



                if (viewModel != null) {
                    // read viewModel.filterDate
                    viewModelFilterDate = viewModel.getFilterDate();
                    // read viewModel.type
                    viewModelType = viewModel.getType();
                }


                if (viewModelType != null) {
                    // read viewModel.type.name()
                    viewModelTypeName = viewModelType.name();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dateTv, viewModelFilterDate);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fromToLabelTv, viewModelTypeName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
