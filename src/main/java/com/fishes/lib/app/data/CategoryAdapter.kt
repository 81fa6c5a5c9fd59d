package com.fishes.lib.app.data

import android.content.Context
import android.widget.ArrayAdapter

/** The categories of the fish browser; selecting one tells the listener. */
class CategoryAdapter(context: Context, categories: List<Category>, private val listener: Listener) :
    ArrayAdapter<Category>(context, android.R.layout.simple_list_item_1, categories) {

    interface Listener {
        fun onCategorySelected(category: Category?)
    }

    fun select(position: Int) {
        listener.onCategorySelected(getItem(position))
    }
}
