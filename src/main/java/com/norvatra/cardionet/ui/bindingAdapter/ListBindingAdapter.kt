/*
 * Swaps a ConstraintLayout's background between the focused and unfocused search drawables, based
 * on the boolean bound through setViewBackground.
 */
package com.norvatra.cardionet.ui.bindingAdapter

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.norvatra.cardionet.R

object ListBindingAdapter {

    /**
     * JvmStatic exposes this as a static method, as data binding requires; a null view is ignored.
     */
    @JvmStatic
    @BindingAdapter("app:setViewBackground")
    fun setSearchBackground(view: ConstraintLayout?, isSearchActivated: Boolean) {
        view?.let {
            view.background = if (isSearchActivated) {
                ContextCompat.getDrawable(it.context, R.drawable.search_view_background_focused)
            } else {
                ContextCompat.getDrawable(it.context, R.drawable.search_view_background_unfocused)
            }
        }
    }
}
