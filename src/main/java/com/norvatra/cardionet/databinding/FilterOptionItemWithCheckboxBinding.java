/*
 * Declares the binding for filter_option_item_with_checkbox, a row holding one AppCompatCheckBox
 * and one bindable FilterOptionsDataItem.FilterOptionsItem2 value. The static inflate and bind
 * factories pass that layout to ViewDataBinding and return the subclass registered for it. That
 * subclass implements the setter, and code reads the current item through getFilterOptionData.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem;

public abstract class FilterOptionItemWithCheckboxBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatCheckBox optionCheckBox;

  /**
   * Returned by getFilterOptionData. This class declares no write path of its own, leaving that to
   * setFilterOptionData in a subclass.
   */
  @Bindable
  protected FilterOptionsDataItem.FilterOptionsItem2 mFilterOptionData;

  protected FilterOptionItemWithCheckboxBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatCheckBox optionCheckBox) {
    super(_bindingComponent, _root, _localFieldCount);
    this.optionCheckBox = optionCheckBox;
  }

  /**
   * Accepts null, as the annotation states; what the row then shows is up to the implementing
   * subclass.
   */
  public abstract void setFilterOptionData(@Nullable FilterOptionsDataItem.FilterOptionsItem2 filterOptionData);

  @Nullable
  public FilterOptionsDataItem.FilterOptionsItem2 getFilterOptionData() {
    return mFilterOptionData;
  }

  @NonNull
  public static FilterOptionItemWithCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterOptionItemWithCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The deprecated overloads take an explicit binding component, while the others pass
    // DataBindingUtil.getDefaultComponent().
    return ViewDataBinding.<FilterOptionItemWithCheckboxBinding>inflateInternal(inflater, R.layout.filter_option_item_with_checkbox, root, attachToRoot, component);
  }

  @NonNull
  public static FilterOptionItemWithCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterOptionItemWithCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must attach the returned root
    // itself.
    return ViewDataBinding.<FilterOptionItemWithCheckboxBinding>inflateInternal(inflater, R.layout.filter_option_item_with_checkbox, null, false, component);
  }

  @NonNull
  public static FilterOptionItemWithCheckboxBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterOptionItemWithCheckboxBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Obtains the binding for a view already inflated from this layout, then narrows it to this
    // type.
    return (FilterOptionItemWithCheckboxBinding)bind(component, view, R.layout.filter_option_item_with_checkbox);
  }
}
