/*
 * Declares the binding for a radio-button filter option row. It holds the RadioButton from the
 * layout and the bindable option item, and leaves setOptionItem to the concrete class. Static
 * inflate and bind factories are tied to the filter_option_item_with_radio_button layout.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem;

public abstract class FilterOptionItemWithRadioButtonBinding extends ViewDataBinding {
  @NonNull
  public final RadioButton radioSelection;

  /**
   * Read back by getOptionItem; the concrete setter writes it before scheduling a rebind.
   */
  @Bindable
  protected FilterOptionsDataItem.FilterOptionsItem1 mOptionItem;

  protected FilterOptionItemWithRadioButtonBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RadioButton radioSelection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.radioSelection = radioSelection;
  }

  public abstract void setOptionItem(@Nullable FilterOptionsDataItem.FilterOptionsItem1 optionItem);

  @Nullable
  public FilterOptionsDataItem.FilterOptionsItem1 getOptionItem() {
    return mOptionItem;
  }

  @NonNull
  public static FilterOptionItemWithRadioButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The non-deprecated overloads pass DataBindingUtil's default component to the deprecated ones
    // that take a component explicitly.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FilterOptionItemWithRadioButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FilterOptionItemWithRadioButtonBinding>inflateInternal(inflater, R.layout.filter_option_item_with_radio_button, root, attachToRoot, component);
  }

  @NonNull
  public static FilterOptionItemWithRadioButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FilterOptionItemWithRadioButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, so the caller must add the returned root view to a
    // hierarchy itself.
    return ViewDataBinding.<FilterOptionItemWithRadioButtonBinding>inflateInternal(inflater, R.layout.filter_option_item_with_radio_button, null, false, component);
  }

  public static FilterOptionItemWithRadioButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FilterOptionItemWithRadioButtonBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for this layout id on the given view and casts it to this type.
    return (FilterOptionItemWithRadioButtonBinding)bind(component, view, R.layout.filter_option_item_with_radio_button);
  }
}
