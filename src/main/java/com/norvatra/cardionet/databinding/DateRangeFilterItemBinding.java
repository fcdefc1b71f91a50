/*
 * Holds the views of the date-range filter layout, its two included date displays and the
 * FilterViewModel slot, plus static factories that create the binding. Each inflate overload
 * without a component passes DataBindingUtil's default component on, and both component-taking
 * inflate overloads end in inflateInternal with the date_range_filter_item layout id. bind works
 * on a view already inflated from that layout. The concrete subclass supplies the views in its
 * constructor and implements setViewModel.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.FilterViewModel;

/**
 * The view fields are final and set once from the constructor, so the set of views cannot change
 * after the binding is built.
 */
public abstract class DateRangeFilterItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout dateTimeViewContainer;

  @NonNull
  public final View fromToViewDivider;

  /**
   * Include binding for the start side of the custom range; toView below is the end side, and each
   * carries its own DateTimeData view model.
   */
  @NonNull
  public final DateTimeProjectorViewBinding fromView;

  @NonNull
  public final RadioButton rbCustom;

  @NonNull
  public final RadioButton rbLast15Days;

  @NonNull
  public final RadioButton rbLast30Days;

  @NonNull
  public final RadioButton rbLast7Days;

  @NonNull
  public final RadioGroup timeDateRgSelection;

  @NonNull
  public final DateTimeProjectorViewBinding toView;

  /**
   * Stays null until setViewModel is called, so getViewModel may return null.
   */
  @Bindable
  protected FilterViewModel mViewModel;

  protected DateRangeFilterItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout dateTimeViewContainer, View fromToViewDivider,
      DateTimeProjectorViewBinding fromView, RadioButton rbCustom, RadioButton rbLast15Days,
      RadioButton rbLast30Days, RadioButton rbLast7Days, RadioGroup timeDateRgSelection,
      DateTimeProjectorViewBinding toView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dateTimeViewContainer = dateTimeViewContainer;
    this.fromToViewDivider = fromToViewDivider;
    this.fromView = fromView;
    this.rbCustom = rbCustom;
    this.rbLast15Days = rbLast15Days;
    this.rbLast30Days = rbLast30Days;
    this.rbLast7Days = rbLast7Days;
    this.timeDateRgSelection = timeDateRgSelection;
    this.toView = toView;
  }

  /**
   * Assigning mViewModel directly would skip the dirty marking and the rebind that the subclass
   * implementation performs.
   */
  public abstract void setViewModel(@Nullable FilterViewModel viewModel);

  @Nullable
  public FilterViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static DateRangeFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DateRangeFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DateRangeFilterItemBinding>inflateInternal(inflater, R.layout.date_range_filter_item, root, attachToRoot, component);
  }

  @NonNull
  public static DateRangeFilterItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DateRangeFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the returned root is not attached anywhere.
    return ViewDataBinding.<DateRangeFilterItemBinding>inflateInternal(inflater, R.layout.date_range_filter_item, null, false, component);
  }

  public static DateRangeFilterItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DateRangeFilterItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (DateRangeFilterItemBinding)bind(component, view, R.layout.date_range_filter_item);
  }
}
