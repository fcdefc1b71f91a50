/*
 * Declares the binding for one search_result_suggestion_item row, with a single TextView field and
 * a bindable suggestion string. The subclass implements setSuggestion to store the string and
 * schedule a rebind. The static inflate and bind overloads create instances for the default
 * component or a given one.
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

/**
 * Instances come only from inflate or bind, since the constructor is protected.
 */
public abstract class SearchResultSuggestionItemBinding extends ViewDataBinding {
  @Bindable
  protected String mSuggestion;

  @NonNull
  public final TextView suggestionTv;

  protected SearchResultSuggestionItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView suggestionTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.suggestionTv = suggestionTv;
  }

  /**
   * Null is accepted, and the row's TextView is then given null text.
   */
  public abstract void setSuggestion(@Nullable String suggestion);

  /**
   * Returns the last string given to setSuggestion, or null before any call.
   */
  @Nullable
  public String getSuggestion() {
    return mSuggestion;
  }

  /**
   * When attachToRoot is true the row view is added to root; otherwise root is used only for
   * layout parameters.
   */
  @NonNull
  public static SearchResultSuggestionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SearchResultSuggestionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SearchResultSuggestionItemBinding>inflateInternal(inflater, R.layout.search_result_suggestion_item, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so no parent layout parameters apply.
   */
  @NonNull
  public static SearchResultSuggestionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SearchResultSuggestionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SearchResultSuggestionItemBinding>inflateInternal(inflater, R.layout.search_result_suggestion_item, null, false, component);
  }

  public static SearchResultSuggestionItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from search_result_suggestion_item.
   */
  @Deprecated
  public static SearchResultSuggestionItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (SearchResultSuggestionItemBinding)bind(component, view, R.layout.search_result_suggestion_item);
  }
}
