/*
 * Binds one suggestion row: setSuggestion stores the string, sets dirty bit 0x1 and requests a
 * rebind, and executeBindings then copies the suggestion into the row's TextView. No observables
 * are registered, so only setter calls and full invalidation trigger an update.
 */
package com.norvatra.cardionet.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.norvatra.cardionet.BR;

public class SearchResultSuggestionItemBindingImpl extends SearchResultSuggestionItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both views are found through binding tags rather than plain ids, so no id map is needed.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    /**
     * The bindings array has two slots: the root at 0 and the suggestion TextView at 1.
     */
    public SearchResultSuggestionItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private SearchResultSuggestionItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable registrations, so onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.suggestionTv.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x2 falls inside the 0x3 mask in executeBindings, so invalidation rewrites the text even if
     * setSuggestion was never called.
     */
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than suggestion returns false.
        if (BR.suggestion == variableId) {
            setSuggestion((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSuggestion(@Nullable java.lang.String Suggestion) {
        this.mSuggestion = Suggestion;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.suggestion);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock keeps a setSuggestion call made during this pass for
        // the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String suggestion = mSuggestion;

        // Example: after setSuggestion("abc") the flags are 0x1, 0x1 & 0x3 is nonzero, and the
        // text is set to "abc".
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.suggestionTv, suggestion);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): suggestion
        flag 1 (0x2L): null
    flag mapping end*/
}
