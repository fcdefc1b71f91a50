/*
 * Sealed set of filter list rows, each with a fixed integer type: 0 for category rows, 1 and 2 for
 * the two option row variants, where the second also carries a centre id.
 */
package com.norvatra.cardionet.ui.filter

sealed class FilterOptionsDataItem {

    /**
     * Declared var, so a row's type code can be changed after construction.
     */
    abstract var type: Int
    class FilterOptionsItem1 (var isSelected : Boolean? =null, var optionType: FilterOptionType?, var title:String? =null): FilterOptionsDataItem(){
        override var type: Int = 1
    }

    class FilterOptionsItem2 (var isSelected : Boolean? =null, var optionType: FilterOptionType?, var title:String? =null, var centreId:Int? =null): FilterOptionsDataItem(){
        override var type: Int = 2
    }

    class FilterCategoryItems (var title:String, var isSelected : Boolean? =null, var value:String? = null, val optionType: FilterOptionType? = null): FilterOptionsDataItem(){
        override var type: Int = 0
    }
}
