/*
 * Base activity whose onCreate applies window and orientation extras, sets up Firebase Remote
 * Config, installs the layout with toolbar and optional navigation drawer, and adds in-app
 * billing, a rate dialog and AdMob banners. The steps run in a fixed order: remote config comes
 * first because the menu, the back-press ad counter and the ad setup all read remoteConfig. The
 * billing processor is created before configureMenu so that the ads menu item can see it.
 * Subclasses supply layoutId and activityName and may override licenseKey, isDrawerEnabled,
 * configureMenu and createBillingListener. Back, MENU key, home and navigation events either move
 * the drawer or are passed to MenuActions.
 */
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

import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.tasks.OnSuccessListener
import com.crashlytics.android.Crashlytics
import hotchemi.android.rate.AppRate
import timber.log.Timber
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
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

import androidx.core.view.MenuItemCompat
import androidx.lifecycle.Observer

import java.io.IOException
import java.util.Date

import org.json.JSONException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

abstract class StandardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Stays null unless licenseKey is non-empty. It is created in onCreate, read by configureMenu,
     * onActivityResult and MenuClickHandler, and released in onDestroy.
     */
    var billingProcessor: BillingProcessor? = null
        private set
    /**
     * Stays null when Firebase cannot be initialized. Every reader null-checks it and falls back
     * to defaults or manifest values.
     */
    var remoteConfig: FirebaseRemoteConfig? = null
        private set

    /**
     * The lookup runs once, on first access, and its result is kept. It must not be read before
     * setContentView has installed a layout that contains these ids.
     */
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
    /**
     * The empty default means no BillingProcessor is created and the ads item is offered only
     * through the paid-app branch.
     */
    open val licenseKey: String
        get() = ""

    abstract val activityName: String

    fun initRemoteConfig() {
        Timber.d("init remote configuration")

        // When Firebase cannot be initialized, remoteConfig stays null and the rest of setup runs
        // without remote values.
        if (FirebaseApp.initializeApp(applicationContext) == null)
            return

        remoteConfig = FirebaseRemoteConfig.getInstance()
        val config = remoteConfig!!

        // read the default values from the bundled XML resource
        val defaults = HashMap<String, String>()
        try {
            val resources = applicationContext.resources
            if (resources == null) {
                Log.e(
                    "FirebaseRemoteConfig",
                    "Could not find the resources of the current context while trying to set defaults from an XML."
                )
            } else {
                val xml = resources.getXml(R.xml.remote_config_defaults)
                var eventType = xml.eventType
                var tagName: String? = null
                var key: String? = null
                var value: String? = null
                // Works as a small state machine. START_TAG records the tag name, TEXT is stored
                // into key or value, and the END_TAG of entry commits the pair and resets it.
                // Clearing tagName on every END_TAG means whitespace between tags is ignored. For
                // example, <entry><key>a</key><value>b</value></entry> yields defaults["a"] = "b".
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xml.name
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xml.name == "entry") {
                            if (key != null && value != null) {
                                // A key that appears again overwrites the earlier value. An entry
                                // that lacks a key or a value is dropped with a warning.
                                defaults[key] = value
                            } else {
                                Log.w(
                                    "FirebaseRemoteConfig",
                                    "An entry in the defaults XML has an invalid key and/or value tag."
                                )
                            }
                            key = null
                            value = null
                        }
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
        try {
            // Defaults are set before any activate or fetch, so getters return the XML values for
            // keys that were never fetched.
            config.setDefaultsAsync(defaults)
        } catch (e: JSONException) {
            Log.e("FirebaseRemoteConfig", "The provided defaults map could not be processed.", e)
        }

        // With the no-config extra the defaults are still installed, but nothing that was fetched
        // earlier is activated and no new fetch starts.
        if (intent != null && intent.getBooleanExtra("no-config", false)) {
            Timber.d("skip remote configuration on intent")
            return
        }
        // Applies values from a previous fetch right away. Newly fetched values take effect only
        // when the success listener activates them again, so the current screen may still see the
        // older set.
        config.activate()

        // fetch with the stored minimum interval, or without one in developer mode
        val configSettings = config.info.configSettings
        val minimumFetchInterval =
            configSettings.minimumFetchIntervalInSeconds
        // Developer mode uses an interval of 0, so every launch fetches. Otherwise the stored
        // minimum interval throttles fetches.
        val fetchInterval =
            if (configSettings.isDeveloperModeEnabled) 0L else minimumFetchInterval
        config.fetch(fetchInterval)
            .addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(aVoid: Void?) {
                    config.activate()
                }
            })
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase))
    }

    /**
     * Called only from onCreate, and only when licenseKey is non-empty.
     */
    protected open fun createBillingListener(): BillingProcessor.IBillingHandler {
        return BillingHandler(this)
    }

    open fun isDrawerEnabled(): Boolean {
        return false
    }

    fun isBackStackEmpty(): Boolean {
        return supportFragmentManager.backStackEntryCount == 0
    }

    /**
     * The billing processor gets the first look at results. When it consumes a result, super is
     * skipped. An IllegalStateException from it is logged and the result still goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (billingProcessor != null) {
            try {
                if (billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
                    return
                }
            } catch (ise: IllegalStateException) {
                Timber.e(ise)
                Crashlytics.logException(ise)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Counts back presses that leave the root screen while the drawer is disabled, and only
        // when remote config exists and ads are enabled.
        if (!isDrawerEnabled() && supportFragmentManager.backStackEntryCount == 0) {
            // check if ads interval happen exactly on first screen
            val rc = remoteConfig
            if (rc != null && AdsManager.isEnabled(this)) {
                Timber.d("processing ad screen for %s.adScreenInterval", packageName)
                val pref = PreferenceManager.getDefaultSharedPreferences(this)
                val counter = pref.getInt("adScreenCounter", 0)
                val interval = rc.getLong("$packageName.adScreenInterval")
                val offset = rc.getLong("$packageName.adScreenOffset")
                // An interval of 0 is treated as 10. For example, with offset 2 and interval 0, a
                // forced ad is shown when the stored counter is 10, 20, 30 and so on. The check
                // uses the value before the increment on the next line.
                if (counter > offset && counter % (if (interval == 0L) 10L else interval) == 0L) {
                    AdsManager.forceNextAd()
                    AdsManager.processAd(this, rc)
                }
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("adScreenCounter", counter + 1).apply()
            }
        }
        // With the drawer enabled, a back press at the root first opens a closed, unlocked drawer.
        // Another back press then falls through to super.
        if (isDrawerEnabled() && isBackStackEmpty() && !mDrawerLayout.isDrawerOpen(Gravity.START)
            && mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
        ) {
            mDrawerLayout.openDrawer(Gravity.START)
            return
        }
        super.onBackPressed()
    }

    fun initHook() {

    }

    /**
     * Window features and orientation are applied before super.onCreate and setContentView,
     * because requestWindowFeature must be called before content is added.
     */
    override fun onCreate(bundle: Bundle?) {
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
            var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Any value other than landscape or portrait maps to UNSPECIFIED. The orientation is
            // assigned only when it differs from the current one.
            when (orientation) {
                "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            if (this.requestedOrientation != requestedOrientation) {
                this.requestedOrientation = requestedOrientation
            }
        }
        super.onCreate(bundle)
        // Must come before configureMenu and the ad setup below, because both read remoteConfig.
        initRemoteConfig()
        initHook()
        // Must come before the toolbar lookup and before the first use of mNavigationView and
        // mDrawerLayout.
        setContentView(layoutId)
        setTitle(R.string.app_title)
        if (licenseKey.isNotEmpty()) {
            // Created before configureMenu so the ads item can offer the purchase action.
            billingProcessor = BillingProcessor(this, licenseKey, createBillingListener())
        }
        val toolbar = findViewById<Toolbar>(toolbarId)
        setSupportActionBar(toolbar)
        mNavigationView.setNavigationItemSelectedListener(this)
        configureMenu(mNavigationView)
        val ab = supportActionBar
        if (ab != null) {
            // The ActionBarDrawerToggle is registered as a drawer listener and kept in sync
            // whenever the fragment back stack changes. It uses its own menu icon as the up
            // indicator.
            if (isDrawerEnabled()) {
                val toggle = ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    toolbar,
                    R.string.navigation_open,
                    R.string.navigation_close
                )
                // Set the drawer toggle as the DrawerListener
                mDrawerLayout.addDrawerListener(toggle)
                syncToggleState(toggle)
                val backStackListener = object : FragmentManager.OnBackStackChangedListener {
                    override fun onBackStackChanged() {
                        syncToggleState(toggle)
                    }
                }
                supportFragmentManager.addOnBackStackChangedListener(backStackListener)
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
            } else {
                ab.setDisplayHomeAsUpEnabled(true)
            }
        }

        var debugMode = false
        try {
            val pi = packageManager.getPackageInfo(application.packageName, PackageManager.GET_CONFIGURATIONS)
            if (pi != null) {
                // Reads the debuggable flag of the installed package. If the lookup fails, the app
                // is treated as a release build.
                debugMode = pi.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        // The rate dialog is handled only in non-debuggable builds that use the drawer.
        if (!debugMode && isDrawerEnabled()) {
            // configure the criteria for showing the rate dialog
            val appRate = AppRate.with(this)
            appRate.setInstallDays(resources.getInteger(R.integer.app_rate_days_limit))
            appRate.setLaunchTimes(resources.getInteger(R.integer.app_rate_times_limit))
            appRate.setOnClickButtonListener(RateDialogListener(activityName, this))
            val ratePrefs = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
            // remember the install date on the first launch
            if (ratePrefs.getLong("android_rate_install_date", 0L) == 0L) {
                val editor = ratePrefs.edit()
                editor.putLong("android_rate_install_date", Date().time)
                editor.apply()
            }
            // count this launch
            // Counted on every onCreate, so a recreated activity also adds a launch.
            val launchTimes = ratePrefs.getInt("android_rate_launch_times", 0) + 1
            val launchEditor = ratePrefs.edit()
            launchEditor.putInt("android_rate_launch_times", launchTimes)
            launchEditor.apply()
            // The dialog is shown only when AppRate is not in debug mode and the agree flag is
            // true (true when the flag is absent), and only when shouldShowRateDialog agrees.
            if (!appRate.isDebug
                && ratePrefs.getBoolean("android_rate_is_agree_show_dialog", true)
                && appRate.shouldShowRateDialog()
            ) {
                appRate.showRateDialog(this)
            }
        }

        Timber.d("init AdMob configuration")
        // When ads are disabled, the ad factor, MobileAds setup, banner and processAd below are
        // all skipped.
        if (!AdsManager.isEnabled(this)) {
            Timber.d("ads is disabled")
            return
        }
        if (remoteConfig == null) {
            val message = "firebaseRemoteConfig is not initialized, use manifest variables"
            Timber.w(message)
            Crashlytics.log(message)
        }
        // The key depends on the package and on the concrete subclass, for example
        // <package>.MainActivity.adFactor, so each screen can have its own factor.
        val key = "$packageName.${javaClass.simpleName}.adFactor"
        Timber.d("setting ad factor for %s", key)
        // AdsManager.adFactor is shared state that each activity's onCreate overwrites. It is
        // clamped to 0..100: 150 becomes 100, -5 becomes 0, and a null remoteConfig gives 0.
        val adFactor = remoteConfig?.getLong(key)?.toInt() ?: 0
        AdsManager.adFactor = adFactor
        if (adFactor > 100) {
            AdsManager.adFactor = 100
        }
        if (adFactor < 0) {
            AdsManager.adFactor = 0
        }

        MobileAds.initialize(this)
        MobileAds.setAppVolume(0.5f)

        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // FirebaseRemoteConfig.getString returns a string even for a missing key, so the manifest
        // meta-data is used only when remoteConfig is null.
        val bannerPrimary = remoteConfig?.getString("$packageName.bannerPrimary")
            ?: metaData.getString("ADMOB_BANNER_PRIMARY", "ca-app-pub-3940256099942544/6300978111")
        val bannerFallback = remoteConfig?.getString("$packageName.bannerFallback")
            ?: metaData.getString("ADMOB_BANNER_FALLBACK", "ca-app-pub-3940256099942544/6300978111")
        val adMobLayout = findViewById<ViewGroup>(R.id.adMob)
        val id = AdsManager.selectAdUnitId(bannerPrimary, bannerFallback)
        // A banner is added only when the layout has an adMob container. The ad view starts GONE
        // while its container is shown. Setup errors are logged, and the screen carries on without
        // a banner.
        if (adMobLayout != null) {
            try {
                val bannerAdView = AdView(this)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                bannerAdView.layoutParams = params
                bannerAdView.visibility = View.GONE
                bannerAdView.adUnitId = id
                bannerAdView.adSize = AdSize.SMART_BANNER
                adMobLayout.addView(bannerAdView)
                adMobLayout.visibility = View.VISIBLE
                val adRequestBuilder = AdRequest.Builder()
                adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                bannerAdView.loadAd(adRequestBuilder.build())
                bannerAdView.adListener = BannerAdListener(bannerAdView)
            } catch (ex: Exception) {
                Timber.e(ex)
                Crashlytics.logException(ex)
            }

        }
        // Runs whether or not a banner was added, even when remoteConfig is null.
        AdsManager.processAd(this, remoteConfig)
    }

    // updates the toggle's indicator to the current drawer state
    private fun syncToggleState(toggle: ActionBarDrawerToggle) {
        // Progress 1 draws the arrow and 0 draws the menu icon, matching whether the start drawer
        // is visible.
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            toggle.drawerArrowDrawable.progress = 1.0f
        } else {
            toggle.drawerArrowDrawable.progress = 0.0f
        }
        if (toggle.isDrawerIndicatorEnabled) {
            val indicator = toggle.drawerArrowDrawable
            val contentDescription = if (mDrawerLayout.isDrawerVisible(Gravity.START)) R.string.navigation_close else R.string.navigation_open
            val actionBar = supportActionBar
            // The missing home-as-up warning is logged at most once per activity instance.
            if (!toggleWarned && (actionBar == null || actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP == 0)) {
                Log.w(
                    "ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);"
                )
                toggleWarned = true
            }
            actionBar?.setHomeAsUpIndicator(indicator)
            actionBar?.setHomeActionContentDescription(contentDescription)
        }
    }

    /**
     * Set by syncToggleState so the navigation-icon warning appears only once.
     */
    private var toggleWarned = false

    @SuppressLint("CheckResult")
    open fun configureMenu(navigationView: NavigationView) {
        // The applications submenu is refilled on each emission of the shared apps LiveData. The
        // observation is tied to this activity's lifecycle. The list is loaded from the remote
        // apps value only when remoteConfig exists.
        val appsItem = navigationView.menu.findItem(R.id.app_menu_applications)
        if (appsItem != null && appsItem.hasSubMenu()) {
            AppsRepository.getInstance().apps.observe(this, Observer { list ->
                AppsRepository.fillMenu(this, appsItem, list)
                navigationView.invalidate()
                navigationView.refreshDrawableState()
            })
            remoteConfig?.let {
                val apps = AppsRepository.getInstance()
                apps.load(applicationContext, it.getString("apps"))
            }
        }
        val adsItem = navigationView.menu.findItem(R.id.app_menu_ads)
        if (adsItem != null) {
            var hasItems = false
            // Offers the purchase only when a billing processor exists and the purchaser
            // preference is not set.
            if (billingProcessor != null && !PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .getBoolean("purchaser", false)
            ) {
                hasItems = true
                adsItem.setOnMenuItemClickListener(MenuClickHandler(0, this))
            }
            // When both conditions hold, this listener replaces the purchase listener, so the
            // paid-app action wins. When neither holds, the item is hidden.
            if (resources.getBoolean(R.bool.adMob) && getString(R.string.app_package_paid).isNotEmpty()) {
                hasItems = true
                adsItem.setOnMenuItemClickListener(MenuClickHandler(1, this))
            }
            MenuItemCompat.setIconTintList(adsItem, ContextCompat.getColorStateList(this, R.color.danger_selector))
            adsItem.isVisible = hasItems
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options, menu)
        return true
    }

    override fun onDestroy() {
        // Releases the billing connection before super.onDestroy. A failure during release is
        // logged and does not stop destruction.
        val processor = billingProcessor
        if (processor != null) {
            // release the billing service connection
            try {
                processor.release()
            } catch (e: Exception) {
                Log.e("iabv3", "Error in release", e)
            }
        }
        super.onDestroy()
    }

    // extends standard onKeyDown by opening actionbar's drawer when MENU is pressed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START) &&
                mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
            ) {
                mDrawerLayout.openDrawer(Gravity.START)
            }
            // The MENU key is always consumed, even when the drawer is open or locked. This method
            // uses mDrawerLayout whether or not the drawer is enabled, so the layout must contain
            // it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home opens the drawer only at the root with an unlocked drawer. Otherwise it
                // acts as back, and the item then still goes to MenuActions and super.
                if (isDrawerEnabled() && isBackStackEmpty() &&
                    mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
                ) {
                    mDrawerLayout.openDrawer(Gravity.START)
                    return true
                }
                onBackPressed()
            }
        }
        return (MenuActions.handleMenuItem(this, item.itemId, "from menu at $activityName")
                || super.onOptionsItemSelected(item))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from another activity logs the screen again.
        Analytics.logScreen(applicationContext, activityName)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // close the drawer when it is unlocked
        if (mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED
        ) {
            mDrawerLayout.closeDrawer(Gravity.START)
        }

        // support navigation back
        if (!isDrawerEnabled() && item.itemId == android.R.id.home) {
            finish()
        }
        return MenuActions.handleMenuItem(this, item.itemId, "from nav at $activityName")
    }
}
