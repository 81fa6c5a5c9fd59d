package com.MpFish.FishPlanet.Calendar

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.appkit.android.location.LocationLiveData
import com.fishes.lib.app.billing.BillingProtection
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.toolkit.lib.core.Ads
import com.vellevo.fishplanet.calendar.MainActivity
import common.app.toolkit.core.navigation.AppsRepository
import hotchemi.android.rate.AppRate
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app under Robolectric: its own Application, started activities and shared state reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun resetSharedState() {
        LocationLiveData.instance = null
        // the rate library keeps the first test's context
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Ads.interstitialAd = null
        // a list delivered in an earlier test stays in the shared repository
        AppsRepository::class.java.getDeclaredField("apps").apply { isAccessible = true }
            .set(AppsRepository.getInstance(), MutableLiveData<List<AppsRepository.App>>())
        FirebaseRemoteConfig.getInstance().setServerValues(emptyMap())
        FirebaseRemoteConfig.getInstance().activate()
        // an earlier test's indefinite snackbar stays current, so a new one waits weakly held and may be collected
        val snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        val manager = snackbars.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (name in listOf("currentSnackbar", "nextSnackbar"))
            snackbars.getDeclaredField(name).apply { isAccessible = true }.set(manager, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> controller(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = controller(type, intent).get()

    /** Lets the app's background work and main thread run until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met" }
            Thread.sleep(10)
        }
    }

    /** The main screen's forecast list once its rows (the header included) are laid out. */
    fun rows(activity: MainActivity, count: Int = 13): RecyclerView {
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(count - 1) != null }
        return list
    }

    fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts the app's activity that the intent resolves to, as the system would. */
    fun startResolved(intent: Intent): Activity {
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(name) as Class<Activity>, intent)
    }

    /** What a test may supply: a licence key in the app's meta-data, so that a billing processor exists. */
    fun supplyLicenceKey() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString(BillingProtection.LICENSE_KEY, "test-key")
    }

    /** Makes an installed app answer the intent. */
    fun answer(intent: Intent) {
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "other.app"; name = "Other" }
        })
    }
}
