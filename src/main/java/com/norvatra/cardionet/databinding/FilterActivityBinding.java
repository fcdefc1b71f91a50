/*
 * Declares the binding for the filter_activity layout. It has one final field for each view the
 * layout gives an id, one of which is the binding of an included date range layout. It also holds
 * two bindable variables: a FilterOptionType category and a FilterViewModel. Callers create it
 * through the static inflate or bind factories, which pass R.layout.filter_activity to
 * ViewDataBinding and return the concrete subclass registered for that layout. Code reads the
 * variables through the getters here and writes them through the abstract setters, which the
 * subclass implements to mark its dirty state and schedule a rebind.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.filter.FilterOptionType;
import com.norvatra.cardionet.ui.filter.FilterViewModel;

public abstract class FilterActivityBinding extends ViewDataBinding {
  @NonNull
  public final Button applyFilterBtn;

  @NonNull
  public final View bottomLine;

  @NonNull
  public final CircularProgressIndicator bottomProgress;

  @NonNull
  public final Button clearFilterBtn;

  @NonNull
  public final ImageView clearSearchQuery;

  @NonNull
  public final ImageView closeBtn;

  /**
   * This is the binding object of the included date range layout, not a plain view. The subclass
   * forwards the view model, lifecycle owner, invalidations and pending bindings into it.
   */
  @NonNull
  public final DateRangeFilterItemBinding dateRangeFilterOptions;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final RecyclerView filterCategoryRv;

  @NonNull
  public final RecyclerView filterTypeOptionsRv;

  @NonNull
  public final Guideline guidelineHz2;

  @NonNull
  public final Guideline guidelineVt;

  @NonNull
  public final CircularProgressIndicator hubFetchProgressBar;

  @NonNull
  public final EditText hubSearch;

  @NonNull
  public final AppCompatButton reloadBtn;

  @NonNull
  public final View view2;

  @NonNull
  public final ConstraintLayout viewParent;

  /**
   * Written by setFilterCategory in the subclass, which pairs the write with a dirty flag and a
   * rebind request; assigning the field directly refreshes no view.
   */
  @Bindable
  protected FilterOptionType mFilterCategory;

  /**
   * Written by setFilterViewModel in the subclass, which also notifies BR.filterViewModel and
   * requests a rebind.
   */
  @Bindable
  protected FilterViewModel mFilterViewModel;

  /**
   * Receives each view already resolved from the layout's binding array. _localFieldCount is the
   * number of observable slots the superclass tracks for this layout.
   */
  protected FilterActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button applyFilterBtn, View bottomLine, CircularProgressIndicator bottomProgress,
      Button clearFilterBtn, ImageView clearSearchQuery, ImageView closeBtn,
      DateRangeFilterItemBinding dateRangeFilterOptions, TextView emptyView,
      RecyclerView filterCategoryRv, RecyclerView filterTypeOptionsRv, Guideline guidelineHz2,
      Guideline guidelineVt, CircularProgressIndicator hubFetchProgressBar, EditText hubSearch,
      AppCompatButton reloadBtn, View view2, ConstraintLayout viewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.applyFilterBtn = applyFilterBtn;
    this.bottomLine = bottomLine;
    this.bottomProgress = bottomProgress;
    this.clearFilterBtn = clearFilterBtn;
    this.clearSearchQuery = clearSearchQuery;
    this.closeBtn = closeBtn;
    this.dateRangeFilterOptions = dateRangeFilterOptions;
    this.emptyView = emptyView;
    this.filterCategoryRv = filterCategoryRv;
    this.filterTypeOptionsRv = filterTypeOptionsRv;
    this.guidelineHz2 = guidelineHz2;
    this.guidelineVt = guidelineVt;
    this.hubFetchProgressBar = hubFetchProgressBar;
    this.hubSearch = hubSearch;
    this.reloadBtn = reloadBtn;
    this.view2 = view2;
    this.viewParent = viewParent;
  }

  /**
   * Abstract so the concrete binding can mark which bindings depend on the category before
   * rebinding; null is accepted.
   */
  public abstract void setFilterCategory(@Nullable FilterOptionType filterCategory);

  @Nullable
  public FilterOptionType getFilterCategory() {
    return mFilterCategory;
  }

  public abstract void setFilterViewModel(@Nullable FilterViewModel filterViewModel);

  @Nullable
  public FilterViewModel getFilterViewModel() {
    return mFilterViewModel;
  }

  /**
   * Uses the default DataBindingComponent. root and attachToRoot keep their LayoutInflater
   * meaning: with attachToRoot false, root only supplies layout parameters.
   */
  @NonNull
  public static FilterActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FilterActivityBinding>inflateInternal(inflater, R.layout.filter_activity, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the returned root is not attached and gets no parent layout
   * parameters.
   */
  @NonNull
  public static FilterActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FilterActivityBinding>inflateInternal(inflater, R.layout.filter_activity, null, false, component);
  }

  @NonNull
  public static FilterActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterActivityBinding bind(@NonNull View view, @Nullable Object component) {
    // bind(Object, View, int) is the ViewDataBinding lookup that produces the binding for a view
    // already inflated from this layout; the cast narrows its result to this type.
    return (FilterActivityBinding)bind(component, view, R.layout.filter_activity);
  }
}
