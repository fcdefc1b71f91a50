/*
 * Shows a filter list of category headers, radio-button options and checkbox options in one
 * RecyclerView, picking a row layout from each item's type. Radio rows remember the checked row's
 * adapter position, so a click can refresh and uncheck the row that was checked before. Checkbox
 * rows copy their checked state into three public lists (hub ids, unattended-case options and tag
 * options) that the owner can read. Clicks go to the optional callback listener. All holders share
 * the lists and the tracked position, and clearHubSelection and notifySeveritySelection reset them
 * from outside.
 */
package com.norvatra.cardionet.ui.filter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.norvatra.cardionet.databinding.FilterCategoryItemBinding
import com.norvatra.cardionet.databinding.FilterOptionItemWithCheckboxBinding
import com.norvatra.cardionet.databinding.FilterOptionItemWithRadioButtonBinding

/**
 * View-type ids returned by getItemViewType. onCreateViewHolder inflates the radio layout for 1
 * and the checkbox layout for any other non-zero value, including the -1 fallback.
 */
const val FILTER_CATEGORY_ITEM_VIEW_TYPE = 0
const val FILTER_OPTIONS_TYPE_ITEM_1 = 1
const val FILTER_OPTIONS_TYPE_ITEM_2 = 2

class FilterOptionsItemAdapter(val callBackListener: FilterOptionsActions? = null) :
    ListAdapter<FilterOptionsDataItem, RecyclerView.ViewHolder>(FILTER_OPTIONS_COMPARATOR) {
    // Adapter position of the currently selected radio option, or -1 if none is known
    private var selectedOptionPosition: Int = -1
    /**
     * Option types of checked unattended-case boxes. notifySelection adds each entry at most once.
     */
    var unattendedCaseSelectedStatus = mutableListOf<FilterOptionType>()
    /**
     * Option types of checked STEMI tag boxes, kept free of duplicates the same way.
     */
    var tagsOptionSelection = mutableListOf<FilterOptionType>()
    /**
     * Centre ids of checked hub boxes. bind also reads this list to restore each centre checkbox
     * when a row is bound again.
     */
    var selectedHubs = mutableListOf<Int>()

    /**
     * Rebinding every row after the clear makes bind set isSelected to false on each centre
     * option, because the list no longer holds its id.
     */
    fun clearHubSelection() {
        selectedHubs.clear()
        notifyDataSetChanged()
    }

    /**
     * Rebinds the tracked radio row and then forgets it. During that rebind, bind tracks a row
     * again only if its item still has isSelected set to true.
     */
    fun notifySeveritySelection() {
        if (selectedOptionPosition != -1) {
            notifyItemChanged(selectedOptionPosition)
        }
        selectedOptionPosition = -1
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            FILTER_CATEGORY_ITEM_VIEW_TYPE -> {
                val binding =
                    FilterCategoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                FilterCategoryViewHolder(binding)
            }

            FILTER_OPTIONS_TYPE_ITEM_1 -> {
                val binding =
                    FilterOptionItemWithRadioButtonBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                FilterOptionType1ViewHolder(binding)
            }

            else -> {
                val binding =
                    FilterOptionItemWithCheckboxBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                FilterOptionType2ViewHolder(binding)
            }
        }
    }

    companion object {
         /**
          * Both option kinds match by title and other items by equality. Content checks compare
          * only centreId for checkbox options and only isSelected for radio options, so a change
          * to any other field alone does not rebind the row.
          */
         private val FILTER_OPTIONS_COMPARATOR =
            object : DiffUtil.ItemCallback<FilterOptionsDataItem>() {
                override fun areItemsTheSame(
                    oldItem: FilterOptionsDataItem,
                    newItem: FilterOptionsDataItem,
                ): Boolean {
                    return if (oldItem is FilterOptionsDataItem.FilterOptionsItem2 && newItem is FilterOptionsDataItem.FilterOptionsItem2) {
                        oldItem.title == newItem.title
                    } else if (oldItem is FilterOptionsDataItem.FilterOptionsItem1 && newItem is FilterOptionsDataItem.FilterOptionsItem1) {
                        oldItem.title == newItem.title
                    } else oldItem == newItem
                }

                override fun areContentsTheSame(
                    oldItem: FilterOptionsDataItem,
                    newItem: FilterOptionsDataItem,
                ): Boolean {
                    return if (oldItem is FilterOptionsDataItem.FilterOptionsItem2 && newItem is FilterOptionsDataItem.FilterOptionsItem2) {
                        oldItem.centreId == newItem.centreId
                    } else if (oldItem is FilterOptionsDataItem.FilterOptionsItem1 && newItem is FilterOptionsDataItem.FilterOptionsItem1) {
                        oldItem.isSelected == newItem.isSelected
                    } else oldItem == newItem
                }
            }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FilterCategoryViewHolder -> {
                holder.bind(getItem(position) as FilterOptionsDataItem.FilterCategoryItems)
            }

            is FilterOptionType2ViewHolder -> {
                // Removes the listeners left over from the holder's previous row before bind
                // installs listeners for the new item.
                holder.setView()
                holder.bind(getItem(position) as FilterOptionsDataItem.FilterOptionsItem2)
            }

            is FilterOptionType1ViewHolder -> {
               holder.bind(getItem(position) as FilterOptionsDataItem.FilterOptionsItem1)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Items of any other type give -1, and onCreateViewHolder routes that to the checkbox
        // layout.
        return when (getItem(position)) {
            is FilterOptionsDataItem.FilterCategoryItems -> FILTER_CATEGORY_ITEM_VIEW_TYPE
            is FilterOptionsDataItem.FilterOptionsItem1 -> FILTER_OPTIONS_TYPE_ITEM_1
            is FilterOptionsDataItem.FilterOptionsItem2 -> FILTER_OPTIONS_TYPE_ITEM_2
            else -> -1
        }
    }

    inner class FilterOptionType1ViewHolder(private val binding: FilterOptionItemWithRadioButtonBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(dataItem: FilterOptionsDataItem.FilterOptionsItem1) {
            with(binding.radioSelection) {
                // The first bound row whose item is selected becomes the tracked row. For example,
                // if row 3 is selected and the user then taps row 5, row 3 is refreshed and 5
                // becomes the tracked position.
                if (selectedOptionPosition == -1 && dataItem.isSelected == true) {
                    selectedOptionPosition = absoluteAdapterPosition
                }

                // The callback is told first. Only after that is the old row refreshed and the
                // position updated, so a tap on the already-tracked row refreshes nothing.
                setOnClickListener {
                    callBackListener?.onRadioButtonOptionChecked(dataItem.optionType)

                    // Refresh the previously selected option so it gets unchecked
                    if (selectedOptionPosition != -1 &&
                        selectedOptionPosition != absoluteAdapterPosition
                    ) {
                        notifyItemChanged(selectedOptionPosition)
                    }
                    selectedOptionPosition = absoluteAdapterPosition
                }
            }

            // The new item is assigned after the listener is set. The listener captures this
            // dataItem and reads absoluteAdapterPosition at click time, not at bind time.
            binding.optionItem = dataItem
        }
    }

    inner class FilterOptionType2ViewHolder(private val binding: FilterOptionItemWithCheckboxBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun setView() {
            with(binding.optionCheckBox) {
                setOnCheckedChangeListener(null)
                setOnClickListener(null)
            }
        }

        fun bind(
            dataItem: FilterOptionsDataItem.FilterOptionsItem2
        ) {
            with(binding.optionCheckBox) {
                // For centre rows the checked state comes from selectedHubs and is written into
                // the item itself, so recycled rows follow the hub list and not a stale flag.
                if (dataItem.optionType == FilterOptionType.CENTERS) {
                        dataItem.isSelected = selectedHubs.contains(dataItem.centreId)
                }

                // A tap toggles the box, which fires the checked-change listener, and then fires
                // this click listener. The contains checks in notifySelection keep the lists free
                // of duplicates when both listeners run.
                setOnClickListener {
                    notifySelection(isChecked, dataItem)
                }

                setOnCheckedChangeListener { _, isChecked ->
                    notifySelection(isChecked, dataItem)
                }
            }

            binding.filterOptionData = dataItem
        }

        /**
         * Copies the checked state into the list that matches the option type. Other types change
         * no list but still reach the callback.
         */
        private fun notifySelection(
            isChecked: Boolean,
            dataItem: FilterOptionsDataItem.FilterOptionsItem2
        ) {
            when (dataItem.optionType) {
                FilterOptionType.CENTERS -> {
                    if (isChecked) {
                        // A null centreId is never added to selectedHubs.
                        dataItem.centreId?.let {
                            if (!selectedHubs.contains(it)) {
                                selectedHubs.add(it)
                            }
                        }
                    } else {
                        selectedHubs.remove(dataItem.centreId)
                    }
                }

                FilterOptionType.SHOW_UNATTENDED_CASES -> {
                    if (isChecked) {
                        dataItem.optionType?.let {
                            if (!unattendedCaseSelectedStatus.contains(dataItem.optionType)) {
                                unattendedCaseSelectedStatus.add(it)
                            }
                        }
                    } else {
                        unattendedCaseSelectedStatus.remove(dataItem.optionType)
                    }
                }

                FilterOptionType.STEMI -> {
                    if (isChecked) {
                        dataItem.optionType?.let {
                            if (!tagsOptionSelection.contains(dataItem.optionType)) {
                                tagsOptionSelection.add(it)
                            }
                        }
                    } else {
                        tagsOptionSelection.remove(dataItem.optionType)
                    }
                }

                else -> {
                }

            }

            // The callback runs after the list update, so the listener sees the lists already
            // holding the new state.
            callBackListener?.onFilterOptionChecked(dataItem.optionType)
        }
    }

    inner class FilterCategoryViewHolder(private val binding: FilterCategoryItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(dataItem: FilterOptionsDataItem.FilterCategoryItems) {
            binding.filterCategory = dataItem

            // The whole header row is clickable and passes its category item to the listener.
            binding.root.setOnClickListener {
                callBackListener?.onFilterOptionSelected(dataItem)
            }
        }
    }
}
