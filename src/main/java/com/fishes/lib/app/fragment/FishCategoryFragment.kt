/*
 * Lists the fishes of one category or one search, read through a Loader, in the choice mode passed
 * in the arguments. The newInstance factories set the arguments and onCreateView reads them.
 * onActivityCreated then starts the loader, whose result refills the adapter and restores the
 * checks from checkedFishes. The host can seed that set with setCheckedFishes before the load
 * finishes. In multiple mode each tap updates the set and reports it; in single mode a tap reports
 * the fish.
 */
package com.fishes.lib.app.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.fishes.lib.app.data.Fish
import com.toolkit.lib.core.fragment.BaseFragment
import com.vellevo.android.core.MpFishApplication

/**
 * The fishes of a category (0: all) or of a search, in the chooser's choice mode. Fishes of packs
 * not owned show disabled. A check calls onFishChecked with all checked ids, those of other lists too.
 */
class FishCategoryFragment : BaseFragment(), LoaderManager.LoaderCallbacks<List<Fish>> {
    interface Listener {
        fun onFishSelected(selectedFishSpecies: Fish)
        fun onFishChecked(item: Fish, isChecked: Boolean, checkedItems: Set<Int>)
    }

    /**
     * Read by onCreateLoader, so it must be set before the loader is created.
     */
    var currentCategory = 0
    var searchFilter: String? = null
    val loaderId = 0
    /**
     * With CHOICE_MODE_NONE, onClick ignores taps.
     */
    private var choiceMode = ListView.CHOICE_MODE_NONE
    private var checkedFishes: Set<Int> = emptySet()
    private lateinit var list: ListView
    private lateinit var adapter: ArrayAdapter<Fish>

    fun setCheckedFishes(ids: Set<Int>) {
        checkedFishes = ids
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        currentCategory = args.getInt(ARG_CATEGORY)
        searchFilter = args.getString(ARG_SEARCH)
        choiceMode = args.getInt(ARG_CHOICE_MODE)
        // Any choice mode, single included, gets the multiple-choice row layout.
        val row = if (choiceMode == ListView.CHOICE_MODE_NONE) android.R.layout.simple_list_item_1
        else android.R.layout.simple_list_item_multiple_choice
        adapter = object : ArrayAdapter<Fish>(inflater.context, row) {
            // Rows of fishes whose available is false are disabled and get no clicks.
            override fun isEnabled(position: Int) = getItem(position)!!.available
        }
        list = ListView(inflater.context)
        list.choiceMode = choiceMode
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> onClick(position) }
        return list
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a loader already registered under loaderId; otherwise it calls
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(loaderId, null, this)
    }

    private fun onClick(position: Int) {
        val fish = adapter.getItem(position)!!
        when (choiceMode) {
            ListView.CHOICE_MODE_SINGLE -> listener<Listener>()?.onFishSelected(fish)
            ListView.CHOICE_MODE_MULTIPLE -> {
                val positions = list.checkedItemPositions
                // checkedItemPositions already reflects this tap, so its value at the position is
                // the new state; e.g. checking fish 7 turns {3} into {3, 7}.
                checkedFishes = if (positions[position]) checkedFishes + fish.id else checkedFishes - fish.id
                listener<Listener>()?.onFishChecked(fish, positions[position], checkedFishes)
            }
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Fish>> =
        FishLoader(requireContext(), currentCategory, searchFilter)

    override fun onLoadFinished(loader: Loader<List<Fish>>, data: List<Fish>) {
        adapter.clear()
        adapter.addAll(data)
        // Checks are restored by position after the refill, because the new list may hold other
        // fishes or order them differently.
        data.forEachIndexed { position, fish -> list.setItemChecked(position, fish.id in checkedFishes) }
    }

    override fun onLoaderReset(loader: Loader<List<Fish>>) {
        adapter.clear()
    }

    /** Reads the fishes from the database when started. */
    class FishLoader(context: Context, private val category: Int, private val filter: String?) : Loader<List<Fish>>(context) {
        override fun onStartLoading() {
            // Reads synchronously and delivers at once with no caching, so each start reads the
            // database again.
            deliverResult(MpFishApplication.database.fishes(context, category, filter))
        }

        override fun onForceLoad() {
            onStartLoading()
        }
    }

    companion object {
        private const val ARG_CATEGORY = "category"
        private const val ARG_SEARCH = "search"
        private const val ARG_CHOICE_MODE = "choiceMode"

        /**
         * A category fragment leaves ARG_SEARCH unset, so its searchFilter is null.
         */
        fun newInstance(category: Int, choiceMode: Int) = create(Bundle().apply { putInt(ARG_CATEGORY, category) }, choiceMode)

        fun newInstance(search: String, choiceMode: Int) = create(Bundle().apply { putString(ARG_SEARCH, search) }, choiceMode)

        private fun create(args: Bundle, choiceMode: Int) = FishCategoryFragment().apply {
            // Put into the caller's bundle, so both factories supply every argument onCreateView
            // reads.
            args.putInt(ARG_CHOICE_MODE, choiceMode)
            arguments = args
        }
    }
}
