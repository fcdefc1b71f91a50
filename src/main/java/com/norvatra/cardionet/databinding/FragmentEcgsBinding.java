/*
 * Declares the binding type for the fragment_ecgs layout, which holds a search header, a
 * suggestion list and a swipe-to-refresh ECG list with empty and loading views. The constructor
 * receives every view already located by the concrete subclass and keeps each one in a public
 * final field, so callers reach views directly. Two bindable variables, a SearchViewModel and a
 * SearchByType, are written only through the abstract setters. The subclass implements those
 * setters to store the value and schedule a rebind, and the getters read back what was stored. The
 * static inflate and bind methods are the entry points that create an instance or attach one to an
 * existing view.
 */
package com.norvatra.cardionet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.search.SearchByType;
import com.norvatra.cardionet.ui.search.SearchViewModel;

/**
 * Callers hold this abstract type, but the instance comes from inflate or bind, because the
 * constructor is protected and needs the views already mapped.
 */
public abstract class FragmentEcgsBinding extends ViewDataBinding {
  /**
   * View fields are assigned once in the constructor and stay non-null for the life of the
   * binding.
   */
  @NonNull
  public final ProgressBar bottomProgress;

  @NonNull
  public final ImageView clearSearchQuery;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView ecgRV;

  @NonNull
  public final ConstraintLayout emptyView;

  @NonNull
  public final ImageView exitSearch;

  @NonNull
  public final ImageView filterIv;

  @NonNull
  public final ImageView filtersActiveIndicator;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TextView noCaseFound;

  @NonNull
  public final ImageView noCaseImage;

  @NonNull
  public final TextView noSuggestionView;

  @NonNull
  public final AppCompatButton patientID;

  @NonNull
  public final AppCompatButton patientName;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView searchByHintTv;

  @NonNull
  public final ConstraintLayout searchByOptionsLayout;

  @NonNull
  public final TextView searchByTv;

  @NonNull
  public final EditText searchEd;

  @NonNull
  public final ConstraintLayout searchExtendedLayout;

  @NonNull
  public final ConstraintLayout searchLayout;

  @NonNull
  public final ConstraintLayout searchView;

  @NonNull
  public final TextView selectSuggestionLabelTv;

  @NonNull
  public final ConstraintLayout suggestionsLayout;

  @NonNull
  public final RecyclerView suggestionsRV;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  /**
   * Backing fields for the two layout variables. They are protected so the subclass setters can
   * write them, and they stay null until a setter runs.
   */
  @Bindable
  protected SearchViewModel mSearchModel;

  @Bindable
  protected SearchByType mSearchBy;

  /**
   * _localFieldCount is the number of observable slots the base class tracks for this binding, and
   * the subclass passes 2. The subclass must pass the view arguments in this parameter order, each
   * cast from its slot in the mapped view array.
   */
  protected FragmentEcgsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar bottomProgress, ImageView clearSearchQuery, View divider, RecyclerView ecgRV,
      ConstraintLayout emptyView, ImageView exitSearch, ImageView filterIv,
      ImageView filtersActiveIndicator, Guideline guideline, TextView noCaseFound,
      ImageView noCaseImage, TextView noSuggestionView, AppCompatButton patientID,
      AppCompatButton patientName, ProgressBar progressBar, TextView searchByHintTv,
      ConstraintLayout searchByOptionsLayout, TextView searchByTv, EditText searchEd,
      ConstraintLayout searchExtendedLayout, ConstraintLayout searchLayout,
      ConstraintLayout searchView, TextView selectSuggestionLabelTv,
      ConstraintLayout suggestionsLayout, RecyclerView suggestionsRV,
      SwipeRefreshLayout swipeToRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomProgress = bottomProgress;
    this.clearSearchQuery = clearSearchQuery;
    this.divider = divider;
    this.ecgRV = ecgRV;
    this.emptyView = emptyView;
    this.exitSearch = exitSearch;
    this.filterIv = filterIv;
    this.filtersActiveIndicator = filtersActiveIndicator;
    this.guideline = guideline;
    this.noCaseFound = noCaseFound;
    this.noCaseImage = noCaseImage;
    this.noSuggestionView = noSuggestionView;
    this.patientID = patientID;
    this.patientName = patientName;
    this.progressBar = progressBar;
    this.searchByHintTv = searchByHintTv;
    this.searchByOptionsLayout = searchByOptionsLayout;
    this.searchByTv = searchByTv;
    this.searchEd = searchEd;
    this.searchExtendedLayout = searchExtendedLayout;
    this.searchLayout = searchLayout;
    this.searchView = searchView;
    this.selectSuggestionLabelTv = selectSuggestionLabelTv;
    this.suggestionsLayout = suggestionsLayout;
    this.suggestionsRV = suggestionsRV;
    this.swipeToRefresh = swipeToRefresh;
  }

  /**
   * A null value is accepted; the bound views then fall back to the inactive state, with no
   * suggestions, no exit button and the ECG list shown.
   */
  public abstract void setSearchModel(@Nullable SearchViewModel searchModel);

  /**
   * Returns the last value given to setSearchModel, or null before any call.
   */
  @Nullable
  public SearchViewModel getSearchModel() {
    return mSearchModel;
  }

  public abstract void setSearchBy(@Nullable SearchByType searchBy);

  @Nullable
  public SearchByType getSearchBy() {
    return mSearchBy;
  }

  /**
   * Inflates fragment_ecgs with the default binding component. When attachToRoot is true the
   * inflated view is added to root; otherwise root only supplies layout parameters.
   */
  @NonNull
  public static FragmentEcgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Routes through the base class, which inflates the layout and builds the matching concrete
   * binding for it.
   */
  @Deprecated
  @NonNull
  public static FragmentEcgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentEcgsBinding>inflateInternal(inflater, R.layout.fragment_ecgs, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the view is not attached and gets no parent layout parameters.
   */
  @NonNull
  public static FragmentEcgsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentEcgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentEcgsBinding>inflateInternal(inflater, R.layout.fragment_ecgs, null, false, component);
  }

  /**
   * Wraps an existing view tree that was inflated from fragment_ecgs, using the default component.
   */
  public static FragmentEcgsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentEcgsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the base class returned a binding for this same layout id.
    return (FragmentEcgsBinding)bind(component, view, R.layout.fragment_ecgs);
  }
}
