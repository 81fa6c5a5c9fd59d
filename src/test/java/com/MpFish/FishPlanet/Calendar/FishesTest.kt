/*
 * Tests FishesActivity as MainActivity opens it for a result. chooser clicks the selection button,
 * checks request code 10532 and starts the activity the intent resolves to. list waits for the
 * fragment's ListView, and names reads the labels from its adapter. The tests cover category
 * navigation, recreation, trimmed search, checking fishes across two categories, toggling
 * FishSelection, and the packages dialog with and without a licence key.
 */
package com.MpFish.FishPlanet.Calendar

import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.fishes.lib.app.data.FishSelection
import com.fishes.lib.app.fragment.FishCategoryFragment
import com.vellevo.android.core.FishesActivity
import com.vellevo.fishplanet.calendar.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The fish browser and chooser with its packs, opened as the main screen opens it. */
class FishesTest : AppTest() {
    /**
     * The intent comes from nextStartedActivityForResult, so the click must have asked for a
     * result. Passing an existing MainActivity reuses it instead of starting another.
     */
    private fun chooser(main: MainActivity = start(MainActivity::class.java)): FishesActivity {
        main.onClickSelection(View(main))
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(10532, request.requestCode)
        return startResolved(request.intent) as FishesActivity
    }

    private fun list(activity: FishesActivity): ListView {
        // The fragment's view may not be a ListView at first, so waitFor polls for up to ten
        // seconds.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragments)?.view is ListView }
        return activity.supportFragmentManager.findFragmentById(R.id.fragments)!!.view as ListView
    }

    /**
     * Each item's toString is taken as the name the list shows.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /**
     * Types into the first EditText found in the search dialog and confirms. The final idle runs
     * the fragment changes the search causes before the caller reads them.
     */
    private fun search(activity: FishesActivity, text: String) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.app_menu_search))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null.
     */
    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEdit(group.getChildAt(it)) } }

    @Test
    fun categoriesOpenTheirFishes() {
        val activity = chooser()
        assertEquals(listOf("Predators", "Carp family", "Cold-water fish"), names(list(activity)))
        // Position 2 is "Cold-water fish", so its three fishes must replace the categories.
        list(activity).performItemClick(null, 2, 2)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragments) is FishCategoryFragment }
        waitFor { list(activity).adapter.count > 0 }
        assertEquals(listOf("Brown trout", "Grayling", "Burbot"), names(list(activity)))
    }

    @Test
    fun recreatingKeepsOneScreen() {
        val main = start(MainActivity::class.java)
        main.onClickSelection(View(main))
        // Keeping the controller, not just the activity, is what allows the screen to be recreated
        // below.
        val fishes = controller(FishesActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        list(fishes.get())
        fishes.recreate()
        // The sleep and idle let work from the recreated screen settle. Exactly one fragment means
        // recreation did not add a second one.
        Thread.sleep(500)
        idle()
        assertEquals(1, fishes.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun searchShowsMatchesOfTheTrimmedTextAndBlankClearsThem() {
        val activity = chooser()
        list(activity)
        // A blank query keeps the categories. The query "  carp " is trimmed and matches only
        // Common carp, shown in a fragment tagged "fishes". A blank query again removes that
        // fragment.
        search(activity, "   ")
        assertEquals(listOf("Predators", "Carp family", "Cold-water fish"), names(list(activity)))
        search(activity, "  carp ")
        waitFor { activity.supportFragmentManager.findFragmentByTag("fishes")?.view != null }
        assertEquals(listOf("Common carp"), names(activity.supportFragmentManager.findFragmentByTag("fishes")!!.view as ListView))
        search(activity, "   ")
        assertNull(activity.supportFragmentManager.findFragmentByTag("fishes"))
        assertEquals(listOf("Predators", "Carp family", "Cold-water fish"), names(list(activity)))
    }

    @Test
    fun checkingFishesInTwoCategoriesReturnsAllTheirIdsAndDoneListsThemOnTheMainScreen() {
        // The main screen is kept as a controller so it can later be paused and resumed to reload
        // its list.
        val main = controller(MainActivity::class.java)
        val activity = chooser(main.get())
        // Position 0 opens Predators, which has four fishes; its first two rows are checked next.
        list(activity).performItemClick(null, 0, 0)
        waitFor { list(activity).adapter.count == 4 }
        list(activity).performItemClick(null, 0, 0)
        list(activity).performItemClick(null, 1, 1)
        // a fish of a pack that is not owned can't be checked
        assertFalse(list(activity).adapter.isEnabled(2))
        // Back returns to the categories. There, position 1 opens Carp family with five fishes,
        // and its rows 0 and 3 are checked.
        activity.onBackPressed()
        waitFor { names(list(activity)).contains("Carp family") }
        list(activity).performItemClick(null, 1, 1)
        waitFor { list(activity).adapter.count == 5 }
        list(activity).performItemClick(null, 0, 0)
        list(activity).performItemClick(null, 3, 3)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result lists ids 1, 2, 5 and 8 in that order. The same set is stored, as a new
        // FishSelection reading it shows.
        assertEquals(arrayListOf(1, 2, 5, 8), shadowOf(activity).resultIntent.getIntegerArrayListExtra("fishes"))
        assertEquals(setOf(1, 2, 5, 8), FishSelection(app).checkedFishes)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.app_menu_done))
        assertTrue(activity.isFinishing)
        // Pausing and resuming makes the main screen show the selection: a header and four fish
        // rows, read at positions 1 to 4.
        main.pause().resume()
        val rows = rows(main.get(), 5)
        assertEquals(setOf("Pike", "Perch", "Common carp", "Tench"), (1..4).map { text(row(rows, it), R.id.forecast_name) }.toSet())
    }

    @Test
    fun selectionTogglesFishesOff() {
        val selection = FishSelection(app)
        // Toggling 5 on, 7 on and then 5 off must leave only 7 in the stored set, read through a
        // fresh instance.
        selection.toggle(app, 5, true)
        selection.toggle(app, 7, true)
        selection.toggle(app, 5, false)
        assertEquals(setOf(7), FishSelection(app).checkedFishes)
    }

    @Test
    fun packagesNeedABillingProcessorAndBuyingStaysUnpaid() {
        // Without a licence key in the meta-data, the packages item opens no dialog.
        chooser().onOptionsItemSelected(RoboMenuItem(R.id.app_menu_packages))
        assertNull(ShadowDialog.getLatestDialog())
        supplyLicenceKey()
        val activity = chooser()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.app_menu_packages))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With the key, the dialog lists two packages. Choosing the first must leave the stored
        // "purchases" set empty.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 0, 0)
        assertTrue(prefs.getStringSet("purchases", emptySet())!!.isEmpty())
    }
}
