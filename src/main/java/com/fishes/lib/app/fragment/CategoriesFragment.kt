/*
 * Builds a plain ListView of the database's categories; a tap goes through the adapter's select to
 * the hosting activity, which must implement Listener.
 */
package com.fishes.lib.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.fishes.lib.app.data.CategoryAdapter
import com.toolkit.lib.core.fragment.BaseFragment
import com.vellevo.android.core.MpFishApplication

/** The fish browser's first page: the categories; a click calls onCategorySelected. */
class CategoriesFragment : BaseFragment() {
    interface Listener : CategoryAdapter.Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // The !! throws when the activity does not implement Listener, so any other host crashes
        // on view creation.
        val adapter = CategoryAdapter(inflater.context, MpFishApplication.database.categories(), listener<Listener>()!!)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> adapter.select(position) }
        return list
    }

    companion object {
        fun newInstance() = CategoriesFragment()
    }
}
