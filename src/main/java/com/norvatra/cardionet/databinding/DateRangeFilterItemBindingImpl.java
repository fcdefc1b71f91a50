/*
 * Keeps the date-range filter views in step with a FilterViewModel in both directions. A new view
 * model, or a change to its option type, custom start or custom end live data, sets bits in
 * mDirtyFlags. requestRebind later runs executeBindings, which reads only the values whose bits
 * are set and writes the radio checks, the container visibility and the two included date views.
 * Radio clicks go through four click listeners into _internalCallbackOnClick, which calls
 * setDateTimeOptionSelected, while two inverse listeners copy a DateTimeData set on an include
 * back into the matching live data. After construction, every access to mDirtyFlags is inside
 * synchronized(this).
 */
package com.norvatra.cardionet.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.norvatra.cardionet.BR;
import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.DateTimeData;
import com.norvatra.cardionet.ui.filter.FilterViewModel;

/**
 * Implements the callback Listener interface so the four click listeners created in the
 * constructor can call back into _internalCallbackOnClick with their ids.
 */
public class DateRangeFilterItemBindingImpl extends DateRangeFilterItemBinding implements com.norvatra.cardionet.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Ten binding slots; view 5, the date container, holds the two includes of
        // date_time_projector_view in slots 6 and 7, which become fromView and toView.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(5, 
            new String[] {"date_time_projector_view", "date_time_projector_view"},
            new int[] {6, 7},
            new int[] {com.norvatra.cardionet.R.layout.date_time_projector_view,
                com.norvatra.cardionet.R.layout.date_time_projector_view});
        // Views found only by id rather than by binding tag: the radio group goes to slot 8 and
        // the divider to slot 9.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.time_date_rg_selection, 8);
        sViewsWithIds.put(R.id.fromToViewDivider, 9);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Click listeners 1 to 4 go to rbLast7Days, rbLast15Days, rbLast30Days and rbCustom
     * respectively, as attached in executeBindings.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // listeners
    private ViewDataBinding.PropertyChangedInverseListener fromViewviewModel = new ViewDataBinding.PropertyChangedInverseListener(BR.viewModel) {
        @Override
        public void onChange() {
            // Inverse of viewModel.customStartDateTime.getValue()
            DateTimeData viewModelCustomStartDateTimeGetValue = fromView.getViewModel();
            FilterViewModel viewModel = mViewModel;
            boolean viewModelJavaLangObjectNull = false;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);
            // viewModel.customStartDateTime
            MutableLiveData<DateTimeData> viewModelCustomStartDateTime = null;
            if (viewModelJavaLangObjectNull) {
                // viewModel.customStartDateTime != null
                boolean viewModelCustomStartDateTimeJavaLangObjectNull = false;
                // viewModel.customStartDateTime
                viewModelCustomStartDateTime = viewModel.getCustomStartDateTime();

                viewModelCustomStartDateTimeJavaLangObjectNull = (viewModelCustomStartDateTime) != (null);
                if (viewModelCustomStartDateTimeJavaLangObjectNull) {



                    // LiveData.setValue must run on the main thread, so the include's setViewModel
                    // has to be called there for this copy to succeed.
                    viewModelCustomStartDateTime.setValue(viewModelCustomStartDateTimeGetValue);
                }
            }
        }
    };
    /**
     * Same as fromViewviewModel, but copies toView's DateTimeData into customEndDateTime.
     */
    private ViewDataBinding.PropertyChangedInverseListener toViewviewModel = new ViewDataBinding.PropertyChangedInverseListener(BR.viewModel) {
        @Override
        public void onChange() {
            // Inverse of viewModel.customEndDateTime.getValue()
            DateTimeData viewModelCustomEndDateTimeGetValue = toView.getViewModel();
            FilterViewModel viewModel = mViewModel;
            boolean viewModelJavaLangObjectNull = false;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);
            // viewModel.customEndDateTime
            MutableLiveData<DateTimeData> viewModelCustomEndDateTime = null;
            if (viewModelJavaLangObjectNull) {
                // viewModel.customEndDateTime != null
                boolean viewModelCustomEndDateTimeJavaLangObjectNull = false;
                // viewModel.customEndDateTime
                viewModelCustomEndDateTime = viewModel.getCustomEndDateTime();

                viewModelCustomEndDateTimeJavaLangObjectNull = (viewModelCustomEndDateTime) != (null);
                if (viewModelCustomEndDateTimeJavaLangObjectNull) {



                    viewModelCustomEndDateTime.setValue(viewModelCustomEndDateTimeGetValue);
                }
            }
        }
    };
    /**
     * Last inverse listener registered on each include, null before the first full pass;
     * setBindingInverseListener is given it so the old registration is replaced rather than added
     * to.
     */
    private androidx.databinding.InverseBindingListener mOldEventViewModel981588701 = null;
    private androidx.databinding.InverseBindingListener mOldEventViewModel1360738250 = null;
    /**
     * Dirty bits: 0x1 option type live data, 0x2 toView, 0x4 custom start live data, 0x8 fromView,
     * 0x10 custom end live data, 0x20 a new view model, 0x40 full invalidation. The initial
     * all-ones value is replaced by 0x40 when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public DateRangeFilterItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills a 10-element array using the include and
        // id tables from the static block.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private DateRangeFilterItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 5 reserves ids 0 to 4, the same ids onFieldChange switches on.
        // The array index decides which view each field gets, e.g. index 1 becomes rbLast7Days and
        // index 4 rbCustom.
        super(bindingComponent, root, 5
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.view.View) bindings[9]
            , (com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding) bindings[6]
            , (android.widget.RadioButton) bindings[4]
            , (android.widget.RadioButton) bindings[2]
            , (android.widget.RadioButton) bindings[3]
            , (android.widget.RadioButton) bindings[1]
            , (android.widget.RadioGroup) bindings[8]
            , (com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding) bindings[7]
            );
        // Tags used to locate the views during mapping are cleared once the views are held in
        // fields.
        this.dateTimeViewContainer.setTag(null);
        // Marks this binding as the include's container, so a rebind requested by the include is
        // handled through this binding.
        setContainedBinding(this.fromView);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.rbCustom.setTag(null);
        this.rbLast15Days.setTag(null);
        this.rbLast30Days.setTag(null);
        this.rbLast7Days.setTag(null);
        setContainedBinding(this.toView);
        setRootTag(root);
        // listeners
        mCallback4 = new com.norvatra.cardionet.generated.callback.OnClickListener(this, 4);
        mCallback2 = new com.norvatra.cardionet.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.norvatra.cardionet.generated.callback.OnClickListener(this, 3);
        mCallback1 = new com.norvatra.cardionet.generated.callback.OnClickListener(this, 1);
        // Sets 0x40 so the first executeBindings computes and writes every value and attaches all
        // listeners.
        invalidateAll();
    }

    /**
     * Overwrites any earlier bits with 0x40, which is part of every mask tested in
     * executeBindings, then invalidates both includes before scheduling the rebind.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 64L;
        }
        fromView.invalidateAll();
        toView.invalidateAll();
        requestRebind();
    }

    /**
     * Pending work in either include counts too, since executeBindings runs their bindings as part
     * of this one.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (fromView.hasPendingBindings()) {
            return true;
        }
        if (toView.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than viewModel is rejected with false.
        if (BR.viewModel == variableId) {
            setViewModel((FilterViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * 0x20 reruns the option, start and end blocks of executeBindings against the new view model.
     * A null argument leaves all radios unchecked, the container GONE and both includes with a
     * null DateTimeData.
     */
    public void setViewModel(@Nullable FilterViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * LiveData is observed for the lifecycle owner, so the same owner is handed to both includes.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        fromView.setLifecycleOwner(lifecycleOwner);
        toView.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Maps a change on an observed field to its dirty bit. Returning true makes the base class
     * request a rebind; any other fieldId or an unknown local id returns false and changes
     * nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelDataTimeFilterOptionType((androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType>) object, fieldId);
            case 1 :
                return onChangeToView((com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding) object, fieldId);
            case 2 :
                return onChangeViewModelCustomStartDateTime((androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData>) object, fieldId);
            case 3 :
                return onChangeFromView((com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding) object, fieldId);
            case 4 :
                return onChangeViewModelCustomEndDateTime((androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData>) object, fieldId);
        }
        return false;
    }
    /**
     * 0x1 is in mask 0x61, so only the radio states and the container visibility are recomputed.
     */
    private boolean onChangeViewModelDataTimeFilterOptionType(androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType> ViewModelDataTimeFilterOptionType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeToView(com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding ToView, int fieldId) {
        // fieldId _all means the whole included binding changed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // 0x2 here and 0x8 from onChangeFromView are in none of the masks
                    // executeBindings tests; they only make hasPendingBindings report true until
                    // the next pass clears them.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x4 is in mask 0x64, so only the start include's view model is refreshed.
     */
    private boolean onChangeViewModelCustomStartDateTime(androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData> ViewModelCustomStartDateTime, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFromView(com.norvatra.cardionet.databinding.DateTimeProjectorViewBinding FromView, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x10 is in mask 0x70, so only the end include's view model is refreshed.
     */
    private boolean onChangeViewModelCustomEndDateTime(androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData> ViewModelCustomEndDateTime, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    /**
     * The flags are copied and zeroed under the lock first, so a change arriving mid-pass sets a
     * new bit for the next pass instead of being lost. Values are read in one phase and views
     * written in a second, both guarded by the same masks.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what reach the views when the view model or a live value is null:
        // every radio unchecked and a null DateTimeData in both includes.
        int viewModelIsCustomVisibility = 0;
        com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = mViewModel;
        androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData> viewModelCustomStartDateTime = null;
        boolean viewModelIsCustom = false;
        boolean viewModelIsLast31 = false;
        boolean viewModelIsLast15 = false;
        com.norvatra.cardionet.ui.filter.DateTimeData viewModelCustomStartDateTimeGetValue = null;
        androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.DateTimeData> viewModelCustomEndDateTime = null;
        androidx.lifecycle.MutableLiveData<com.norvatra.cardionet.ui.filter.FilterOptionType> viewModelDataTimeFilterOptionType = null;
        boolean viewModelIsLast7 = false;
        com.norvatra.cardionet.ui.filter.DateTimeData viewModelCustomEndDateTimeGetValue = null;
        com.norvatra.cardionet.ui.filter.FilterOptionType viewModelDataTimeFilterOptionTypeGetValue = null;

        // 0x75 is the union of the option (0x61), start (0x64) and end (0x70) masks. For example,
        // after only the end date changes the flags are 0x10, so 0x75 and 0x70 match but 0x61 and
        // 0x64 do not, and only toView is updated.
        if ((dirtyFlags & 0x75L) != 0) {
            if ((dirtyFlags & 0x61L) != 0) {
                if (viewModel != null) {
                    // read viewModel.dataTimeFilterOptionType
                    viewModelDataTimeFilterOptionType = viewModel.getDataTimeFilterOptionType();
                }
                // Moves the id 0 observer to whatever live data the current view model returns,
                // releasing the previous one; with no view model, nothing stays observed.
                updateLiveDataRegistration(0, viewModelDataTimeFilterOptionType);

                if (viewModelDataTimeFilterOptionType != null) {
                    // read viewModel.dataTimeFilterOptionType.getValue()
                    viewModelDataTimeFilterOptionTypeGetValue = viewModelDataTimeFilterOptionType.getValue();
                }
                // With a null value all four stay false, so no radio is checked.
                if(viewModelDataTimeFilterOptionTypeGetValue != null) {
                    // read viewModel.dataTimeFilterOptionType.getValue().equals(FilterOptionType.LAST_31_DAYS)
                    viewModelIsLast31 = viewModelDataTimeFilterOptionTypeGetValue.equals(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_31_DAYS);
                    // read viewModel.dataTimeFilterOptionType.getValue().equals(FilterOptionType.LAST_15_DAYS)
                    viewModelIsLast15 = viewModelDataTimeFilterOptionTypeGetValue.equals(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_15_DAYS);
                    // read viewModel.dataTimeFilterOptionType.getValue().equals(FilterOptionType.LAST_7_DAYS)
                    viewModelIsLast7 = viewModelDataTimeFilterOptionTypeGetValue.equals(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_7_DAYS);
                    // read viewModel.dataTimeFilterOptionType.getValue().equals(FilterOptionType.CUSTOM)
                    viewModelIsCustom = viewModelDataTimeFilterOptionTypeGetValue.equals(com.norvatra.cardionet.ui.filter.FilterOptionType.CUSTOM);
                }
                if((dirtyFlags & 0x61L) != 0) {
                    if(viewModelIsCustom) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }

                // read viewModel.dataTimeFilterOptionType.getValue().equals(FilterOptionType.CUSTOM) ? View.VISIBLE : View.GONE
                viewModelIsCustomVisibility = ((viewModelIsCustom) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x64L) != 0) {
                if (viewModel != null) {
                    // read viewModel.customStartDateTime
                    viewModelCustomStartDateTime = viewModel.getCustomStartDateTime();
                }
                // Observer id 2 follows the current customStartDateTime live data, just as id 4
                // follows the end live data below.
                updateLiveDataRegistration(2, viewModelCustomStartDateTime);

                if (viewModelCustomStartDateTime != null) {
                    // read viewModel.customStartDateTime.getValue()
                    viewModelCustomStartDateTimeGetValue = viewModelCustomStartDateTime.getValue();
                }
            }
            if ((dirtyFlags & 0x70L) != 0) {
                if (viewModel != null) {
                    // read viewModel.customEndDateTime
                    viewModelCustomEndDateTime = viewModel.getCustomEndDateTime();
                }
                updateLiveDataRegistration(4, viewModelCustomEndDateTime);

                if (viewModelCustomEndDateTime != null) {
                    // read viewModel.customEndDateTime.getValue()
                    viewModelCustomEndDateTimeGetValue = viewModelCustomEndDateTime.getValue();
                }
            }
        }

        // All four radios are set in one step from the same value, so the one that matches is
        // checked and the others are unchecked.
        if ((dirtyFlags & 0x61L) != 0) {
            this.dateTimeViewContainer.setVisibility(viewModelIsCustomVisibility);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.rbCustom, viewModelIsCustom);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.rbLast15Days, viewModelIsLast15);
            // rbLast30Days is driven by LAST_31_DAYS, the same constant its click sends from case
            // 3.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.rbLast30Days, viewModelIsLast31);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.rbLast7Days, viewModelIsLast7);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            // A null start value is passed on as well, so the include's text views receive null.
            this.fromView.setViewModel(viewModelCustomStartDateTimeGetValue);
        }
        // 0x40 is set only by invalidateAll, so the listeners are attached on the first pass and
        // after each full invalidation; the listener objects are fields and never change.
        if ((dirtyFlags & 0x40L) != 0) {
            setBindingInverseListener(this.fromView, mOldEventViewModel981588701, fromViewviewModel);
            this.rbCustom.setOnClickListener(mCallback4);
            this.rbLast15Days.setOnClickListener(mCallback2);
            this.rbLast30Days.setOnClickListener(mCallback3);
            this.rbLast7Days.setOnClickListener(mCallback1);
            setBindingInverseListener(this.toView, mOldEventViewModel1360738250, toViewviewModel);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            this.toView.setViewModel(viewModelCustomEndDateTimeGetValue);
        }
        // Stored only after both registrations above, so those calls still received the previous
        // listeners as the ones to replace.
        if((dirtyFlags & 0x40L) != 0) {
            mOldEventViewModel981588701 = fromViewviewModel;
            mOldEventViewModel1360738250 = toViewviewModel;
        }
        // Runs each include's pending bindings now, after its view model was set above, so its
        // text is updated in this same pass.
        executeBindingsOn(fromView);
        executeBindingsOn(toView);
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.setDateTimeOptionSelected(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_7_DAYS);
                }
                break;
            }
            case 2: {
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.setDateTimeOptionSelected(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_15_DAYS);
                }
                break;
            }
            case 3: {
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.setDateTimeOptionSelected(com.norvatra.cardionet.ui.filter.FilterOptionType.LAST_31_DAYS);
                }
                break;
            }
            case 4: {
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.norvatra.cardionet.ui.filter.FilterViewModel viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.setDateTimeOptionSelected(com.norvatra.cardionet.ui.filter.FilterOptionType.CUSTOM);
                }
                break;
            }
        }
    }
}
