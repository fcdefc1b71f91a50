/*
 * Declares the binding for the case-search screen layout. It exposes the progress bars, the cases
 * and suggestions lists, the search bar views, the empty-state views and the swipe-to-refresh
 * container as final fields, each set once by the constructor. It holds two bindable variables,
 * the search view model and the search type, and leaves their setters to the concrete class.
 * Static inflate and bind factories are tied to the fragment_case layout. The concrete class reads
 * the view model's search-activated flag to show either the suggestions panel or the refreshable
 * results.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvatra.cardionet.R;
import com.norvatra.cardionet.ui.search.SearchByType;
import com.norvatra.cardionet.ui.search.SearchViewModel;

public abstract class FragmentCaseBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar bottomProgress;

  @NonNull
  public final RecyclerView casesRV;

  @NonNull
  public final ImageView clearSearchQuery;

  @NonNull
  public final ConstraintLayout emptyView;

  /**
   * Visible only while search is activated, as set by the concrete binding.
   */
  @NonNull
  public final ImageView exitSearch;

  @NonNull
  public final ImageView filterIv;

  @NonNull
  public final ImageView filtersActiveIndicator;

  @NonNull
  public final TextView noCaseFound;

  @NonNull
  public final ImageView noCaseImage;

  @NonNull
  public final TextView noSuggestionView;

  @NonNull
  public final ProgressBar progressbar;

  @NonNull
  public final TextView searchByHintTv;

  @NonNull
  public final EditText searchEd;

  @NonNull
  public final ConstraintLayout searchLayout;

  /**
   * Its background is set from the search-activated flag through
   * ListBindingAdapter.setSearchBackground in the concrete binding.
   */
  @NonNull
  public final ConstraintLayout searchView;

  @NonNull
  public final TextView selectSuggestionLabelTv;

  /**
   * The concrete binding makes this visible while search is activated and gone otherwise.
   */
  @NonNull
  public final ConstraintLayout suggestionsLayout;

  @NonNull
  public final RecyclerView suggestionsRV;

  /**
   * Its visibility is the inverse of suggestionsLayout, so it is gone while search is activated.
   */
  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  /**
   * Setting this in the concrete class schedules a rebind that rereads its search-activated
   * observable.
   */
  @Bindable
  protected SearchViewModel mSearchModel;

  /**
   * Held for callers; FragmentCaseBindingImpl's setter does not trigger a rebind with it.
   */
  @Bindable
  protected SearchByType mSearchBy;

  /**
   * _localFieldCount is the number of observable slots the binding tracks; the concrete class
   * passes 2, one for each registration of the search-activated flag.
   */
  protected FragmentCaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar bottomProgress, RecyclerView casesRV, ImageView clearSearchQuery,
      ConstraintLayout emptyView, ImageView exitSearch, ImageView filterIv,
      ImageView filtersActiveIndicator, TextView noCaseFound, ImageView noCaseImage,
      TextView noSuggestionView, ProgressBar progressbar, TextView searchByHintTv,
      EditText searchEd, ConstraintLayout searchLayout, ConstraintLayout searchView,
      TextView selectSuggestionLabelTv, ConstraintLayout suggestionsLayout,
      RecyclerView suggestionsRV, SwipeRefreshLayout swipeToRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomProgress = bottomProgress;
    this.casesRV = casesRV;
    this.clearSearchQuery = clearSearchQuery;
    this.emptyView = emptyView;
    this.exitSearch = exitSearch;
    this.filterIv = filterIv;
    this.filtersActiveIndicator = filtersActiveIndicator;
    this.noCaseFound = noCaseFound;
    this.noCaseImage = noCaseImage;
    this.noSuggestionView = noSuggestionView;
    this.progressbar = progressbar;
    this.searchByHintTv = searchByHintTv;
    this.searchEd = searchEd;
    this.searchLayout = searchLayout;
    this.searchView = searchView;
    this.selectSuggestionLabelTv = selectSuggestionLabelTv;
    this.suggestionsLayout = suggestionsLayout;
    this.suggestionsRV = suggestionsRV;
    this.swipeToRefresh = swipeToRefresh;
  }

  public abstract void setSearchModel(@Nullable SearchViewModel searchModel);

  @Nullable
  public SearchViewModel getSearchModel() {
    return mSearchModel;
  }

  /**
   * FragmentCaseBindingImpl only stores the value; the hint text comes from a fixed constant
   * instead.
   */
  public abstract void setSearchBy(@Nullable SearchByType searchBy);

  @Nullable
  public SearchByType getSearchBy() {
    return mSearchBy;
  }

  @NonNull
  public static FragmentCaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, while the deprecated overload takes one
    // explicitly.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentCaseBinding>inflateInternal(inflater, R.layout.fragment_case, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, so the caller adds the root view itself.
    return ViewDataBinding.<FragmentCaseBinding>inflateInternal(inflater, R.layout.fragment_case, null, false, component);
  }

  public static FragmentCaseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCaseBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for the fragment_case layout on the given view and casts it to this
    // type.
    return (FragmentCaseBinding)bind(component, view, R.layout.fragment_case);
  }
}
