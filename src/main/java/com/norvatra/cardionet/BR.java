/*
 * Integer ids of the bindable properties; 0 stands for all properties, and the mapper's
 * InnerBrLookup turns each id back into its name.
 */
package com.norvatra.cardionet;

public class BR {
  public static final int _all = 0;

  public static final int filterCategory = 1;

  public static final int filterOptionData = 2;

  public static final int filterViewModel = 3;

  public static final int optionItem = 4;

  public static final int searchBy = 5;

  public static final int searchModel = 6;

  public static final int suggestion = 7;

  public static final int viewModel = 8;
}
