package com.solvivex.toolkitx.core.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import c.c.a.a.a.c_2
import c.g.b.a.h.a.zx1
import c.g.d.l.d_2

import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp

import common.app.toolkit.core.AdsManager
import common.app.toolkit.core.BannerAdListener
import common.app.toolkit.core.BillingHandler
import common.app.toolkit.core.R
import common.app.toolkit.core.RateDialogListener
import common.app.toolkit.core.analytics.Analytics
import common.app.toolkit.core.navigation.AppsRepository
import common.app.toolkit.core.navigation.MenuActions
import common.app.toolkit.core.wrapper.BaseContextWrapper

import f.b.k.u
import f.o.s

import java.io.IOException
import java.util.Date

import org.json.JSONException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Base for screens that share the drawer, toolbar, billing, rate dialog and banner ad set up in
 * onCreate; subclasses supply layoutId and activityName.
 */
abstract class StandardActivity : AppCompatActivity(), NavigationView.b {
    var billingProcessor: c_2? = null
        private set
    var remoteConfig: d_2? = null
        private set

    val mDrawerLayout: DrawerLayout by lazy {
        findViewById<DrawerLayout>(drawerLayoutId)
    }
    val mNavigationView: NavigationView by lazy {
        findViewById<NavigationView>(navigationViewId)
    }

    val drawerLayoutId: Int
        get() = R.id.drawer_layout

    val navigationViewId: Int
        get() = R.id.navigation
    val toolbarId: Int
        get() = R.id.toolbar

    abstract val layoutId: Int
    open val licenseKey: String
        get() = ""

    abstract val activityName: String

    /**
     * Leaves remoteConfig null when the FirebaseApp check returns null, so every later reader must
     * handle null and fall back to manifest values.
     */
    fun initRemoteConfig() {
        o.a.a.d.c("init remote configuration")

        if (FirebaseApp.a(applicationContext) == null)
            return

        remoteConfig = FirebaseApp.getInstance().a(c.g.d.l.k_2::class.java).a()
        val config = remoteConfig!!

        // read the default values from the bundled XML resource
        val defaultsXml = R.xml.remote_config_defaults
        val context = config.a
        val defaults = HashMap<String, String>()
        try {
            val resources = context.resources
            if (resources == null) {
                Log.e(
                    "FirebaseRemoteConfig",
                    "Could not find the resources of the current context while trying to set defaults from an XML."
                )
            } else {
                val xml = resources.getXml(defaultsXml)
                var eventType = xml.eventType
                var tagName: String? = null
                var key: String? = null
                var value: String? = null
                // Each entry needs both a key and a value, e.g. an entry with key "k" and value
                // "v" gives defaults["k"] = "v"; an entry missing either is logged and dropped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xml.name
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xml.name == "entry") {
                            if (key != null && value != null) {
                                defaults[key] = value
                            } else {
                                Log.w(
                                    "FirebaseRemoteConfig",
                                    "An entry in the defaults XML has an invalid key and/or value tag."
                                )
                            }
                            // Cleared at every entry end so a half-filled entry never carries into
                            // the next one.
                            key = null
                            value = null
                        }
                        // Reset on every end tag, so whitespace text between tags is not read as a
                        // key or value.
                        tagName = null
                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                        when (tagName) {
                            "key" -> key = xml.text
                            "value" -> value = xml.text
                            else -> Log.w(
                                "FirebaseRemoteConfig",
                                "Encountered an unexpected tag while parsing the defaults XML."
                            )
                        }
                    }
                    eventType = xml.next()
                }
            }
        } catch (e: XmlPullParserException) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
        } catch (e: IOException) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
        }
        // Runs even when parsing failed, in which case only the entries read before the failure
        // are applied.
        try {
            val builder = c.g.d.l.m.f_2.a()
            builder.a(defaults)
            val container = builder.a()
            val defaultsCache = config.f_4
            defaultsCache.b(container)
            defaultsCache.a(container, false)
        } catch (e: JSONException) {
            Log.e("FirebaseRemoteConfig", "The provided defaults map could not be processed.", e)
        }

        // The "no-config" extra skips only the fetch; the defaults above are already in place.
        if (intent != null && intent!!.getBooleanExtra("no-config", false)) {
            o.a.a.d.c("skip remote configuration on intent")
            return
        }
        remoteConfig!!.a()

        // fetch with the stored minimum interval, or without one in developer mode
        val fetchHandler = remoteConfig!!.g
        val minimumFetchInterval =
            fetchHandler.h.a.getLong("minimum_fetch_interval_in_seconds", c.g.d.l.m.j_2.j)
        // Developer mode fetches with a zero interval, so every launch fetches instead of waiting
        // for the stored minimum.
        val fetchInterval =
            if (fetchHandler.h.a.getBoolean("is_developer_mode_enabled", false)) 0L else minimumFetchInterval
        fetchHandler.f_4.b()
            .b(fetchHandler.c_4) { task -> c.g.d.l.m.j_2.a(fetchHandler, fetchInterval, task) }
            .a(c.g.d.l.c_2.a)
            .a(object : c.g.b.a.n.g_2<Void> {
                override fun onSuccess(aVoid: Void?) {
                    // Repeats the call made before the fetch once the fetch succeeds.
                    remoteConfig!!.a()
                }
            })
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase))
    }

    open fun createBillingListener(): c_2.c_3 {
        return BillingHandler(this)
    }

    open fun isDrawerEnabled(): Boolean {
        return false
    }

    fun isBackStackEmpty(): Boolean {
        return supportFragmentManager.b() == 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (billingProcessor != null) {
            try {
                // A result consumed by billing returns early; an IllegalStateException is logged
                // and reported, and the result still reaches super.
                if (billingProcessor!!.a(requestCode, resultCode, data)) {
                    return
                }
            } catch (ise: IllegalStateException) {
                o.a.a.a(ise)
                c.d.a.a.a(ise)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Only on the root screen with no drawer, so each back press there advances the ad counter
        // once.
        if (!isDrawerEnabled() && supportFragmentManager.b() == 0) {
            // check if ads interval happen exactly on first screen
            val rc = remoteConfig
            if (rc != null && AdsManager.isEnabled(this)) {
                o.a.a.d.c("processing ad screen for %s.adScreenInterval", packageName)
                val pref = PreferenceManager.getDefaultSharedPreferences(this)
                val counter = pref.getInt("adScreenCounter", 0)
                val interval = rc.a("$packageName.adScreenInterval")
                val offset = rc.a("$packageName.adScreenOffset")
                // An interval of 0 is treated as 10; with offset 2 and interval 5, counters 5, 10,
                // 15 force an ad and counters 0 to 2 never do.
                if (counter > offset && counter % (if (interval == 0L) 10L else interval) == 0L) {
                    AdsManager.forceNextAd()
                    AdsManager.processAd(this, rc)
                }
                // Incremented after the check, so the first press tests counter 0.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("adScreenCounter", counter + 1).apply()
            }
        }
        // With the drawer enabled and unlocked on the root screen, back is consumed here and does
        // not finish the activity.
        if (isDrawerEnabled() && isBackStackEmpty() && !mDrawerLayout.f(Gravity.START)
            && mDrawerLayout.c(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
        ) {
            mDrawerLayout.g(Gravity.START)
            return
        }
        super.onBackPressed()
    }

    fun initHook() {

    }

    override fun onCreate(bundle: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // or requestWindowFeature throws.
        if (intent.hasExtra("fullscreen")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            val flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = flags
        }
        if (intent.hasExtra("orientation")) {
            val orientation = intent.getStringExtra("orientation")
            // map the orientation extra to a screen orientation
            var requestedOrientation = -1
            when (orientation) {
                "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Assigns only on a change, so an orientation already in effect is not requested
            // again.
            if (this.requestedOrientation != requestedOrientation) {
                this.requestedOrientation = requestedOrientation
            }
        }
        super.onCreate(bundle)
        // Must run before configureMenu and the ad setup, which both read remoteConfig.
        initRemoteConfig()
        initHook()
        setContentView(layoutId)
        setTitle(R.string.app_title)
        // The default empty licenseKey leaves billingProcessor null; onActivityResult,
        // configureMenu and onDestroy all handle null.
        if (licenseKey.isNotEmpty()) {
            billingProcessor = c_2(this, licenseKey, createBillingListener())
        }
        val toolbar = findViewById<Toolbar>(toolbarId)
        setSupportActionBar(toolbar)
        mNavigationView.setNavigationItemSelectedListener(this)
        configureMenu(mNavigationView)
        val ab = supportActionBar
        if (ab != null) {
            if (isDrawerEnabled()) {
                val toggle = f.b.k.b(
                    this,
                    mDrawerLayout,
                    toolbar,
                    R.string.navigation_open,
                    R.string.navigation_close
                )
                // Set the drawer toggle as the DrawerListener
                mDrawerLayout.a(toggle)
                syncToggleState(toggle)
                val backStackListener = object : f.m.a.h_2.c_2 {
                    override fun a() {
                        syncToggleState(toggle)
                    }
                }
                val fragmentManager = supportFragmentManager as f.m.a.i_2
                // The listener list starts null and must be created before the first add.
                if (fragmentManager.r == null) {
                    fragmentManager.r = ArrayList()
                }
                fragmentManager.r.add(backStackListener)
                ab.c(true)
                ab.b(R.drawable.ic_menu_white_24dp)
            } else {
                ab.c(true)
            }
        }

        var debugMode = false
        try {
            val pi = packageManager.getPackageInfo(application.packageName, PackageManager.GET_CONFIGURATIONS)
            if (pi != null) {
                debugMode = pi.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        // The rate dialog is set up only in non-debuggable builds of screens with the drawer
        // enabled.
        if (!debugMode && isDrawerEnabled()) {
            // configure the criteria for showing the rate dialog
            val appRate = h.a.a.a.a(this as Context)
            appRate.c = resources.getInteger(R.integer.app_rate_days_limit)
            appRate.d = resources.getInteger(R.integer.app_rate_times_limit)
            appRate.b.a(RateDialogListener(activityName, this))
            // remember the install date on the first launch
            if (appRate.a.getSharedPreferences("android_rate_pref_file", 0)
                    .getLong("android_rate_install_date", 0L) == 0L
            ) {
                val editor = appRate.a.getSharedPreferences("android_rate_pref_file", 0).edit()
                editor.putLong("android_rate_install_date", Date().time)
                editor.apply()
            }
            // count this launch
            val rateContext = appRate.a
            // Counted on every onCreate, so a recreated activity also adds a launch.
            val launchTimes = c.g.b.b.b0.f_2.a(rateContext) + 1
            val launchEditor = rateContext.getSharedPreferences("android_rate_pref_file", 0).edit()
            launchEditor.putInt("android_rate_launch_times", launchTimes)
            launchEditor.apply()
            val instance = h.a.a.a.g
            val ratePrefs = instance.a.getSharedPreferences("android_rate_pref_file", 0)
            // The dialog shows only when the agree flag is unset or true, the launch count has
            // reached the times limit, and both date checks pass.
            if (!instance.f
                && ratePrefs.getBoolean("android_rate_is_agree_show_dialog", true)
                && c.g.b.b.b0.f_2.a(instance.a) >= instance.d
                && h.a.a.a.a(ratePrefs.getLong("android_rate_install_date", 0L), instance.c)
                && h.a.a.a.a(ratePrefs.getLong("android_rate_remind_interval", 0L), instance.e)
            ) {
                h.a.a.a.g.a(this)
            }
        }

        o.a.a.d.c("init AdMob configuration")
        // Everything below is skipped when ads are off, so setup that must always run belongs
        // above this return.
        if (!AdsManager.isEnabled(this)) {
            o.a.a.d.c("ads is disabled")
            return
        }
        // Without remote config, the ad factor falls to 0 and the banner IDs come from manifest
        // meta-data.
        if (remoteConfig == null) {
            val message = "firebaseRemoteConfig is not initialized, use manifest variables"
            o.a.a.d.b(message)
            c.d.a.a.o()
            c.d.a.a.p().k.a(String.format(message))
        }
        val key = "$packageName.${javaClass.simpleName}.adFactor"
        o.a.a.d.c("setting ad factor for %s", key)
        // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0; a missing config gives 0.
        val adFactor = remoteConfig?.a(key)?.toInt() ?: 0
        AdsManager.adFactor = adFactor
        if (adFactor > 100) {
            AdsManager.adFactor = 100
        }
        if (adFactor < 0) {
            AdsManager.adFactor = 0
        }

        val wcl = zx1.a()
        wcl.a(this, null, null)
        wcl.a(0.5f)

        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // Remote value first, then manifest meta-data, then the fixed ID.
        val bannerPrimary = remoteConfig?.b("$packageName.bannerPrimary")
            ?: metaData.getString("ADMOB_BANNER_PRIMARY", "ca-app-pub-3940256099942544/6300978111")
        val bannerFallback = remoteConfig?.b("$packageName.bannerFallback")
            ?: metaData.getString("ADMOB_BANNER_FALLBACK", "ca-app-pub-3940256099942544/6300978111")
        val adMobLayout = findViewById<ViewGroup>(R.id.adMob)
        val id = AdsManager.selectAdUnitId(bannerPrimary, bannerFallback)
        if (adMobLayout != null) {
            try {
                val bannerAdView = AdView(this)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                bannerAdView.layoutParams = params
                // The banner starts hidden while its container is made visible.
                bannerAdView.visibility = View.GONE
                bannerAdView.adUnitId = id
                bannerAdView.adSize = c.g.b.a.a.e_2.k
                adMobLayout.addView(bannerAdView)
                adMobLayout.visibility = View.VISIBLE
                val adRequestBuilder = c.g.b.a.a.d_2.a()
                adRequestBuilder.a.a("B3EEABB8EE11C2BE770B684D95219ECB")
                bannerAdView.a(adRequestBuilder.a())
                bannerAdView.adListener = BannerAdListener(bannerAdView)
            } catch (ex: Exception) {
                o.a.a.a(ex)
                c.d.a.a.a(ex)
            }

        }
        // Runs whether or not a banner container exists and even with a null remoteConfig.
        AdsManager.processAd(this, remoteConfig)
    }

    // updates the toggle's indicator to the current drawer state
    private fun syncToggleState(toggle: f.b.k.b) {
        // Position 1.0 draws the open-drawer state and 0.0 the closed one.
        if (toggle.b.e(Gravity.START)) {
            toggle.a(1.0f)
        } else {
            toggle.a(0.0f)
        }
        if (toggle.e) {
            val indicator = toggle.c
            val contentDescription = if (toggle.b.e(Gravity.START)) toggle.g else toggle.f
            if (!toggle.i && !toggle.a.a()) {
                Log.w(
                    "ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);"
                )
                // The flag keeps this warning to a single log per toggle.
                toggle.i = true
            }
            toggle.a.a(indicator, contentDescription)
        }
    }

    @SuppressLint("CheckResult")
    open fun configureMenu(navigationView: NavigationView) {
        val appsItem = navigationView.menu.findItem(R.id.app_menu_applications)
        if (appsItem != null && appsItem.hasSubMenu()) {
            // The menu is refilled whenever the list is delivered; it is loaded only when
            // remoteConfig exists.
            AppsRepository.getInstance().apps.a(this, s { list ->
                AppsRepository.fillMenu(this, appsItem, list)
                navigationView.invalidate()
                navigationView.refreshDrawableState()
            })
            remoteConfig?.let {
                val apps = AppsRepository.getInstance()
                apps.load(applicationContext, it.b("apps"))
            }
        }
        val adsItem = navigationView.menu.findItem(R.id.app_menu_ads)
        if (adsItem != null) {
            var hasItems = false
            if (billingProcessor != null && !PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .getBoolean("purchaser", false)
            ) {
                hasItems = true
                adsItem.setOnMenuItemClickListener(MenuClickHandler(0, this))
            }
            // If both conditions hold, this listener replaces the billing one, so the paid-app
            // link wins; with neither, the item is hidden.
            if (resources.getBoolean(R.bool.adMob) && getString(R.string.app_package_paid).isNotEmpty()) {
                hasItems = true
                adsItem.setOnMenuItemClickListener(MenuClickHandler(1, this))
            }
            u.a(adsItem, f.h.f.a.b(this, R.color.danger_selector))
            adsItem.isVisible = hasItems
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options, menu)
        return true
    }

    override fun onDestroy() {
        val processor = billingProcessor
        if (processor != null) {
            // release the billing service connection
            if (processor.c()) {
                val connection = processor.i
                if (connection != null) {
                    try {
                        processor.a_4.unbindService(connection)
                    } catch (e: Exception) {
                        Log.e("iabv3", "Error in release", e)
                    }
                    processor.b = null
                }
            }
        }
        super.onDestroy()
    }

    // extends standard onKeyDown by opening actionbar's drawer when MENU is pressed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // MENU is always consumed, even when the drawer is locked and nothing opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mDrawerLayout.f(Gravity.START) &&
                mDrawerLayout.c(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
            ) {
                mDrawerLayout.g(Gravity.START)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home at the root with an unlocked drawer goes to the drawer; otherwise it goes
                // back and then still reaches MenuActions.
                if (isDrawerEnabled() && isBackStackEmpty() &&
                    mDrawerLayout.c(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
                ) {
                    mDrawerLayout.g(Gravity.START)
                    return true
                }
                onBackPressed()
            }
        }
        return (MenuActions.handle(this, item.itemId, "from menu at $activityName")
                || super.onOptionsItemSelected(item))
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreen(applicationContext, activityName)
    }

    override fun a(item: MenuItem): Boolean {
        // close the drawer when it is unlocked
        if (mDrawerLayout.c(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
        ) {
            mDrawerLayout.a(Gravity.START)
        }

        // support navigation back
        if (!isDrawerEnabled() && item.itemId == android.R.id.home) {
            finish()
        }
        return MenuActions.handle(this, item.itemId, "from nav at $activityName")
    }
}
