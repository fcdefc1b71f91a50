/*
 * Declares the binding for one filter category row in filter_category_item: a title TextView, a
 * view marking the selected category, and one bindable FilterOptionsDataItem.FilterCategoryItems
 * value. The static inflate and bind factories pass R.layout.filter_category_item to
 * ViewDataBinding and return the subclass registered for that layout. The item is read through the
 * getter and written through the abstract setter, which schedules the rebind.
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
import com.norvatra.cardionet.ui.filter.FilterOptionsDataItem;

public abstract class FilterCategoryItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView filterCategoryTitle;

  @NonNull
  public final View selectedFilterCategoryView;

  /**
   * Set through setFilterCategory; assigning the field directly does not mark the binding dirty.
   */
  @Bindable
  protected FilterOptionsDataItem.FilterCategoryItems mFilterCategory;

  protected FilterCategoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView filterCategoryTitle, View selectedFilterCategoryView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.filterCategoryTitle = filterCategoryTitle;
    this.selectedFilterCategoryView = selectedFilterCategoryView;
  }

  /**
   * Null is accepted and renders as no title with the selection marker hidden.
   */
  public abstract void setFilterCategory(@Nullable FilterOptionsDataItem.FilterCategoryItems filterCategory);

  @Nullable
  public FilterOptionsDataItem.FilterCategoryItems getFilterCategory() {
    return mFilterCategory;
  }

  /**
   * With a parent and attachToRoot false, the row takes layout parameters from the parent without
   * being attached to it.
   */
  @NonNull
  public static FilterCategoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterCategoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FilterCategoryItemBinding>inflateInternal(inflater, R.layout.filter_category_item, root, attachToRoot, component);
  }

  @NonNull
  public static FilterCategoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterCategoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FilterCategoryItemBinding>inflateInternal(inflater, R.layout.filter_category_item, null, false, component);
  }

  /**
   * Wraps a row view that was already inflated, using the default component.
   */
  @NonNull
  public static FilterCategoryItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterCategoryItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (FilterCategoryItemBinding)bind(component, view, R.layout.filter_category_item);
  }
}
