/*
 * Connects the module's data-binding layouts to their binding classes. getDataBinder turns a
 * layout resource id into a small internal number through INTERNAL_LAYOUT_ID_LOOKUP, checks the
 * root view's tag and builds the matching binding. getLayoutId and convertBrIdToString do the
 * reverse lookups, from a tag to a layout id and from a property id to its name.
 * collectDependencies adds the base adapters mapper so that its layouts resolve through the same
 * chain.
 */
package com.norvatra.cardionet;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvatra.cardionet.databinding.DateRangeFilterItemBindingImpl;
import com.norvatra.cardionet.databinding.DateTimeProjectorViewBindingImpl;
import com.norvatra.cardionet.databinding.FilterActivityBindingImpl;
import com.norvatra.cardionet.databinding.FilterCategoryItemBindingImpl;
import com.norvatra.cardionet.databinding.FilterOptionItemWithCheckboxBindingImpl;
import com.norvatra.cardionet.databinding.FilterOptionItemWithRadioButtonBindingImpl;
import com.norvatra.cardionet.databinding.FragmentCaseBindingImpl;
import com.norvatra.cardionet.databinding.FragmentEcgsBindingImpl;
import com.norvatra.cardionet.databinding.SearchResultSuggestionItemBindingImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The internal numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * has to mean that the layout does not belong to this mapper.
   */
  private static final int LAYOUT_DATERANGEFILTERITEM = 1;
  private static final int LAYOUT_DATETIMEPROJECTORVIEW = 2;
  private static final int LAYOUT_FILTERACTIVITY = 3;
  private static final int LAYOUT_FILTERCATEGORYITEM = 4;
  private static final int LAYOUT_FILTEROPTIONITEMWITHCHECKBOX = 5;
  private static final int LAYOUT_FILTEROPTIONITEMWITHRADIOBUTTON = 6;
  private static final int LAYOUT_FRAGMENTCASE = 7;
  private static final int LAYOUT_FRAGMENTECGS = 8;
  private static final int LAYOUT_SEARCHRESULTSUGGESTIONITEM = 9;
  /**
   * Sized for the nine layouts put into it by the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

  static {
    // Keys are the generated R.layout ids, which are not consecutive, so they are mapped onto the
    // dense numbers 1 to 9 for the switch.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.date_range_filter_item, LAYOUT_DATERANGEFILTERITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.date_time_projector_view, LAYOUT_DATETIMEPROJECTORVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.filter_activity, LAYOUT_FILTERACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.filter_category_item, LAYOUT_FILTERCATEGORYITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.filter_option_item_with_checkbox, LAYOUT_FILTEROPTIONITEMWITHCHECKBOX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.filter_option_item_with_radio_button, LAYOUT_FILTEROPTIONITEMWITHRADIOBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.fragment_case, LAYOUT_FRAGMENTCASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.fragment_ecgs, LAYOUT_FRAGMENTECGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.norvatra.cardionet.R.layout.search_result_suggestion_item, LAYOUT_SEARCHRESULTSUGGESTIONITEM);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout from another module this yields 0 and the method returns null, leaving the
    // merged mapper to ask its other mappers.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view of each of these layouts carries a tag of the form "layout/<name>_0", naming
      // its layout and variant.
      final Object tag = view.getTag();
      if(tag == null) {
        // A view without a tag cannot be matched to a layout variant, so the method fails instead
        // of returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DATERANGEFILTERITEM: {
          // Only variant 0 exists for each layout. A view whose tag names another layout or
          // variant is rejected, even when the layout id matched.
          if ("layout/date_range_filter_item_0".equals(tag)) {
            return new DateRangeFilterItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for date_range_filter_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DATETIMEPROJECTORVIEW: {
          if ("layout/date_time_projector_view_0".equals(tag)) {
            return new DateTimeProjectorViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for date_time_projector_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FILTERACTIVITY: {
          if ("layout/filter_activity_0".equals(tag)) {
            return new FilterActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for filter_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_FILTERCATEGORYITEM: {
          if ("layout/filter_category_item_0".equals(tag)) {
            return new FilterCategoryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for filter_category_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FILTEROPTIONITEMWITHCHECKBOX: {
          if ("layout/filter_option_item_with_checkbox_0".equals(tag)) {
            return new FilterOptionItemWithCheckboxBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for filter_option_item_with_checkbox is invalid. Received: " + tag);
        }
        case  LAYOUT_FILTEROPTIONITEMWITHRADIOBUTTON: {
          if ("layout/filter_option_item_with_radio_button_0".equals(tag)) {
            return new FilterOptionItemWithRadioButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for filter_option_item_with_radio_button is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCASE: {
          if ("layout/fragment_case_0".equals(tag)) {
            return new FragmentCaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_case is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTECGS: {
          if ("layout/fragment_ecgs_0".equals(tag)) {
            return new FragmentEcgsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_ecgs is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCHRESULTSUGGESTIONITEM: {
          if ("layout/search_result_suggestion_item_0".equals(tag)) {
            return new SearchResultSuggestionItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for search_result_suggestion_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of these layouts has a <merge> root, so no binding spans several views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Kept in a nested class so that the map is built only on first use. Java initialises a class
   * when it is first accessed, so the static block runs at the first conversion.
   */
  private static class InnerBrLookup {
    /**
     * Mirrors the constants in BR, from _all = 0 to viewModel = 8.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "filterCategory");
      sKeys.put(2, "filterOptionData");
      sKeys.put(3, "filterViewModel");
      sKeys.put(4, "optionItem");
      sKeys.put(5, "searchBy");
      sKeys.put(6, "searchModel");
      sKeys.put(7, "suggestion");
      sKeys.put(8, "viewModel");
    }
  }

  /**
   * Inverse of INTERNAL_LAYOUT_ID_LOOKUP in effect: it maps a view tag to the R.layout id. Like
   * InnerBrLookup, it is filled on first use.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(9);

    static {
      sKeys.put("layout/date_range_filter_item_0", com.norvatra.cardionet.R.layout.date_range_filter_item);
      sKeys.put("layout/date_time_projector_view_0", com.norvatra.cardionet.R.layout.date_time_projector_view);
      sKeys.put("layout/filter_activity_0", com.norvatra.cardionet.R.layout.filter_activity);
      sKeys.put("layout/filter_category_item_0", com.norvatra.cardionet.R.layout.filter_category_item);
      sKeys.put("layout/filter_option_item_with_checkbox_0", com.norvatra.cardionet.R.layout.filter_option_item_with_checkbox);
      sKeys.put("layout/filter_option_item_with_radio_button_0", com.norvatra.cardionet.R.layout.filter_option_item_with_radio_button);
      sKeys.put("layout/fragment_case_0", com.norvatra.cardionet.R.layout.fragment_case);
      sKeys.put("layout/fragment_ecgs_0", com.norvatra.cardionet.R.layout.fragment_ecgs);
      sKeys.put("layout/search_result_suggestion_item_0", com.norvatra.cardionet.R.layout.search_result_suggestion_item);
    }
  }
}
