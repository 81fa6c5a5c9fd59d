/*
 * Tests FishDetailActivity using AppTest's start helpers. detail opens the screen for base id 1,
 * model fetches its view model, and find searches the view tree depth-first. The tests check the
 * title, the chart data, the monthly requests and the colours of the calendar days. They also
 * cover the deep link, the calendar-event and link intents, and a location update reaching the
 * request.
 */
package com.MpFish.FishPlanet.Calendar

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import com.fishes.lib.app.data.Fish
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.solvivex.toolkitx.maps.LocationManager
import com.vellevo.common.core.fish.FishItem
import com.vellevo.fishplanet.calendar.FishDetailActivity
import com.vellevo.fishplanet.calendar.model.FishDetailsStateViewModel
import common.app.toolkit.core.navigation.MenuActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.TextStyle
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The fish detail screen, opened as the forecast row and a deep link open it. */
class DetailTest : AppTest() {
    /**
     * The default intent carries baseId 1, which the first test expects to show as Pike.
     */
    private fun detail(intent: Intent = Intent(app, FishDetailActivity::class.java).putExtra("baseId", 1L)) =
        start(FishDetailActivity::class.java, intent)

    /**
     * ViewModelProviders.of gives the activity-scoped instance, so the test reads the same model
     * the screen observes.
     */
    private fun model(activity: FishDetailActivity) = ViewModelProviders.of(activity).get(FishDetailsStateViewModel::class.java)

    /**
     * Returns the view itself when it matches. Otherwise it returns the first match among its
     * children in order, or null. The cast to T is unchecked.
     */
    private fun <T : View> find(view: View, match: (View) -> Boolean): T? = (if (match(view)) view else null) as T?
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find<T>(group.getChildAt(it), match) } }

    @Test
    fun showsTheFishWithItsChartAndRequestsEachMonthShown() {
        val activity = detail()
        assertEquals("Pike, Esox lucius", activity.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertTrue(activity.findViewById<android.widget.ImageView>(R.id.image).drawable != null)
        // The chart's data set is the second element of the pair, and it must hold 42 entries.
        val data = model(activity).fishingData().value!!.second!!
        assertEquals(42, data.entryCount)
        // weeks start on Sunday here: the request starts the day before the month's first
        val first = model(activity).request().value!!.dateTime.toLocalDate().plusDays(1)
        assertEquals(1, first.dayOfMonth)
        // Paging the calendar forward must post a request for the newly shown month; idle lets
        // that request reach the model.
        activity.findViewById<MaterialCalendarView>(R.id.calendarView).goToNext()
        idle()
        // Both sides are reduced to the first day of their month, so only the month is compared.
        assertEquals(first.plusMonths(1), model(activity).request().value!!.dateTime.toLocalDate().withDayOfMonth(1))
        // in Pike's season the calendar's title names the month and its days take their level's colour
        val calendar = activity.findViewById<MaterialCalendarView>(R.id.calendarView)
        // Pages forward until the shown month is September, October or November. The following
        // idleFor runs a second of posted work so that the decorators are applied.
        while (FishDetailActivity.localDate(calendar.currentDate.calendar).monthValue !in 9..11) calendar.goToNext()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val month = FishDetailActivity.localDate(calendar.currentDate.calendar)
        // The title must read the full US-English month name followed by the year.
        assertTrue(find<TextView>(calendar) { it is TextView && it.text == "${month.month.getDisplayName(TextStyle.FULL, Locale.US)} ${month.year}" } != null)
        val entries = model(activity).fishingData().value!!.second!!.let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it) } }
        // Maps each entry's x, taken as epoch seconds, to a local date in the default zone, and
        // keeps y as that day's value.
        val values = entries.associate { Instant.ofEpochSecond(it.x.toLong()).atZone(ZoneId.systemDefault()).toLocalDate() to it.y }
        val colours = app.resources.getIntArray(R.array.fish_day_levels)
        val dayView = Class.forName("com.prolificinteractive.materialcalendarview.DayView")
        val date = dayView.getMethod("getDate").apply { isAccessible = true }
        val background = dayView.getDeclaredField("customBackground").apply { isAccessible = true }
        val shown = mutableListOf<Int?>()
        // Only enabled DayViews are searched, and the one whose date equals this day of the month
        // is taken.
        for (day in 1..month.lengthOfMonth()) {
            val view = find<View>(calendar) { dayView.isInstance(it) && it.isEnabled &&
                    FishDetailActivity.localDate((date.invoke(it) as CalendarDay).calendar) == month.withDayOfMonth(day) }!!
            // The level is the index of the first threshold the value reaches. For example, 0.8
            // gives 0, 0.6 gives 1 and 0.3 gives 2. A value of 0.1 gives -1, so getOrNull expects
            // no custom background.
            val level = listOf(0.75, 0.5, 0.25).indexOfFirst { values[month.withDayOfMonth(day)]!! >= it }
            // customBackground is read directly; a null field means no colour was set for that
            // day.
            shown.add((background.get(view) as ColorDrawable?)?.color)
            assertEquals(colours.getOrNull(level), shown.last())
        }
        // Makes sure at least one day reached the top level, so the loop did not pass on lower
        // colours or empty backgrounds alone.
        assertTrue(colours[0] in shown)
    }

    @Test
    fun deepLinkOpensTheFishOfItsLastSegment() {
        // startResolved runs whichever app activity the URI resolves to; the last segment, 5, must
        // open Common carp.
        val activity = startResolved(Intent(Intent.ACTION_VIEW, Uri.parse("fishplanet://calendar/fish/5")))
        assertEquals("Common carp, Cyprinus carpio", activity.title)
    }

    @Test
    fun titleIsJustTheNameWhenBothNamesAreTheSame() {
        val activity = detail()
        (model(activity).fish() as MutableLiveData).value = FishItem(Fish(20, "Tilapia", "Tilapia", 2, 0, 5, 9, 4, 4, Fish.DAY))
        assertEquals("Tilapia", activity.title)
    }

    @Test
    fun tappingADayAddsACalendarEventOrLogsWithoutCalendarApp() {
        val activity = detail()
        // Day 15 is taken from the enabled cells, which belong to the shown month.
        val day = find<CheckedTextView>(activity.findViewById(R.id.calendarView)) { it is CheckedTextView && it.text == "15" && it.isEnabled }!!
        day.performClick()
        // With no app answering the calendar insert intent, the click starts nothing.
        assertNull(nextStarted())
        // Once a fake app answers the insert intent, the same click starts it. The fish name goes
        // into the description, and the title is "Fishing forecast" followed by a number.
        answer(Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI))
        day.performClick()
        val event = nextStarted()!!
        assertEquals("Pike", event.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertTrue(event.getStringExtra(CalendarContract.Events.TITLE)!!.matches(Regex("Fishing forecast \\d+")))
    }

    @Test
    fun linksFollowTheDetailsApp() {
        var activity = detail()
        // With no app answering DETAILS_ACTION, the names link stays gone, while the install and
        // photo links still start their intents.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.linkToFishPlanet).visibility)
        activity.findViewById<View>(R.id.linkToFishPlanetInstall).performClick()
        assertEquals("market://details?id=com.MpFish.FishPlanet", nextStarted()!!.dataString)
        activity.findViewById<View>(R.id.linkToFishPhotos).performClick()
        assertEquals(Intent.ACTION_WEB_SEARCH, nextStarted()!!.action)
        // After the handler is registered, a new detail screen is started, and its names link is
        // checked there.
        answer(Intent(MenuActions.DETAILS_ACTION))
        activity = detail()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linkToFishPlanetNames).visibility)
        activity.findViewById<View>(R.id.linkToFishPlanetNames).performClick()
        val names = nextStarted()!!
        assertEquals("names", names.getStringExtra(MenuActions.EXTRA_PAGE))
        // The names page receives the same baseId, 1, that opened the detail screen.
        assertEquals(1L, names.getLongExtra("baseId", 0))
    }

    @Test
    fun locationUpdateChangesTheRequest() {
        val activity = detail()
        // The update goes through the LocationManager singleton; after idle, the model's request
        // must carry the new latitude.
        LocationManager.getInstance(app).updateLocation(46.2, 6.1, false)
        idle()
        assertEquals(46.2, model(activity).request().value!!.place!!.latitude, 0.0)
    }
}
