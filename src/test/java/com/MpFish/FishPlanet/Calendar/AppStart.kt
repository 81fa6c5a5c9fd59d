/*
 * Builds the launcher MainActivity under Robolectric on a tall screen and drains the main looper.
 * It then prints a text dump of what is shown: the title, the visible drawer items, the toolbar
 * options and every non-empty visible text in the content tree.
 */
package com.MpFish.FishPlanet.Calendar

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.vellevo.fishplanet.calendar.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/**
 * The host's part of a start: runs the app's own Application and its launcher activity under
 * Robolectric and prints what the screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs tasks posted during setup, so the dump shows the views after those updates.
        shadowOf(Looper.getMainLooper()).idle()
        show(activity)
    }

    private fun show(activity: AppCompatActivity) {
        println("== ${activity.javaClass.name}: ${activity.title}")
        val navigation = activity.findViewById<NavigationView?>(common.app.toolkit.core.R.id.navigation)
        // The navigation view may be missing from the layout, and then no drawer lines are
        // printed.
        navigation?.menu?.let { menu ->
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.isVisible) println("drawer: ${item.title}")
            }
        }
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(common.app.toolkit.core.R.id.toolbar)
        // The toolbar, unlike the navigation view, is looked up as non-null. Its items are printed
        // whether visible or not.
        toolbar.menu.let { menu ->
            for (i in 0 until menu.size()) println("option: ${menu.getItem(i).title}")
        }
        print(activity.findViewById<ViewGroup>(android.R.id.content), "")
    }

    private fun print(view: View, indent: String) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here.
        if (view.visibility != View.VISIBLE) return
        // RecyclerView is matched before ViewGroup, so each laid-out row is prefixed with one more
        // "- " per level. Views that are neither text nor groups print nothing.
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.text}")
            is RecyclerView -> for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent- ")
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        }
    }
}
