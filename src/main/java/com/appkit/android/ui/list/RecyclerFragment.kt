/*
 * Builds the fragment's whole view in code: one RecyclerView with a grid layout whose span count
 * comes from getColumnCount(), fed by the adapter the subclass creates.
 */
package com.appkit.android.ui.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A fragment showing a RecyclerView in getColumnCount() columns with the adapter it creates. */
abstract class RecyclerFragment : Fragment() {
    abstract fun createFastAdapter(): RecyclerView.Adapter<*>

    abstract fun getLogTag(): String

    open fun getColumnCount() = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        // The framework's list id lets findRecyclerView() look the view up later; it returns null
        // before onCreateView or after the view is destroyed.
        recyclerView.id = android.R.id.list
        recyclerView.layoutManager = GridLayoutManager(inflater.context, getColumnCount())
        recyclerView.adapter = createFastAdapter()
        return recyclerView
    }

    fun findRecyclerView(): RecyclerView? = view?.findViewById(android.R.id.list)
}
