/*
 * Declares the two text views and the DateTimeData slot of the date_time_projector_view layout,
 * with factories that inflate it or bind an existing view. Every inflate path ends in
 * inflateInternal with that layout id, and the overloads without a component use DataBindingUtil's
 * default one. The concrete subclass fills the views and implements setViewModel.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.DateTimeData;

public abstract class DateTimeProjectorViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView dateTv;

  @NonNull
  public final TextView fromToLabelTv;

  /**
   * Kept per include, so the start and end displays in the date-range layout each hold their own
   * DateTimeData; null until setViewModel is called.
   */
  @Bindable
  protected DateTimeData mViewModel;

  protected DateTimeProjectorViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView dateTv, TextView fromToLabelTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dateTv = dateTv;
    this.fromToLabelTv = fromToLabelTv;
  }

  /**
   * Setting it also notifies the viewModel property, which the enclosing date-range binding
   * listens to.
   */
  public abstract void setViewModel(@Nullable DateTimeData viewModel);

  @Nullable
  public DateTimeData getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static DateTimeProjectorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DateTimeProjectorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DateTimeProjectorViewBinding>inflateInternal(inflater, R.layout.date_time_projector_view, root, attachToRoot, component);
  }

  @NonNull
  public static DateTimeProjectorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DateTimeProjectorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false: the returned root is not attached.
    return ViewDataBinding.<DateTimeProjectorViewBinding>inflateInternal(inflater, R.layout.date_time_projector_view, null, false, component);
  }

  public static DateTimeProjectorViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DateTimeProjectorViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The lookup returns the base type, hence the cast to this binding.
    return (DateTimeProjectorViewBinding)bind(component, view, R.layout.date_time_projector_view);
  }
}
