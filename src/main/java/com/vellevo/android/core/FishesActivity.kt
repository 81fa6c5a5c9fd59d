/*
 * Lets the user browse fish by category or search by name. When a choice mode is set, it also
 * works as a chooser that returns the ids of the checked fish. onCreate works out the choice mode,
 * builds the fish selection on an IO thread and then adds the first fragment on the main thread. A
 * selected category replaces the list with a FishCategoryFragment, and a search either adds a list
 * tagged "fishes" or refreshes it. In multiple mode, each checked fish updates the selection and
 * the activity result. Billing updates restart the loader of a visible fish list.
 */
package com.vellevo.android.core

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.loader.app.LoaderManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.fishes.lib.app.R
import com.fishes.lib.app.billing.BillingListener
import com.fishes.lib.app.billing.BillingProtection
import com.fishes.lib.app.data.Category
import com.fishes.lib.app.data.CategoryAdapter
import com.fishes.lib.app.data.Fish
import com.fishes.lib.app.data.FishSelection
import com.fishes.lib.app.fragment.CategoriesFragment
import com.fishes.lib.app.fragment.FishCategoryFragment
import com.google.android.material.navigation.NavigationView
import com.solvivex.toolkitx.core.activity.StandardActivity
import com.toolkit.lib.core.Ads
import com.toolkit.lib.core.fragment.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class FishesActivity : StandardActivity(), CategoryAdapter.Listener, BillingListener.Callback, CategoriesFragment.Listener, FishCategoryFragment.Listener {

  override val layoutId get() = R.layout.activity_fishes
  override val licenseKey: String get() {
    return BillingProtection.key(this)
  }

  override fun configureMenu(navigationView: NavigationView) {
    super.configureMenu(navigationView)

    // The packages entry is added with order 2, which places it among the inherited drawer items.
    navigationView.menu.add(Menu.NONE, R.id.app_menu_packages,2,R.string.text_packages)
      .setIcon(R.drawable.ic_extension_36dp)

    val adsItem = navigationView.menu.findItem(R.id.app_menu_ads)
    adsItem.isVisible = false
  }

  override fun createBillingListener(): BillingProcessor.IBillingHandler {
    return object : BillingListener() {
      /**
       * Unlocks purchased content first and then reloads a visible fish list, so newly bought
       * packages show up without leaving the screen.
       */
      override fun onBillingUpdated() {
        applyPurchases(this@FishesActivity, billingProcessor!!)
        //update the fragments
        val fr = supportFragmentManager.findFragmentById(R.id.fragments)
        // Only a FishCategoryFragment is reloaded; the category overview is left as it is.
        if (fr != null && fr is FishCategoryFragment) {
          LoaderManager.getInstance(fr).restartLoader(fr.loaderId, null, fr)
        }
      }
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTitle(R.string.app_title)

    //init chooser
    var defaultChoiceMode: Int
    // The default comes from the activity's manifest meta-data "choiceMode". Both a missing key
    // and a failed lookup give CHOICE_MODE_NONE.
    try {
      val activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
      if (activityInfo.metaData != null && activityInfo.metaData.containsKey("choiceMode")) {
        defaultChoiceMode = activityInfo.metaData.getInt("choiceMode")
      } else {
        defaultChoiceMode = ListView.CHOICE_MODE_NONE
      }
    } catch (ignored: PackageManager.NameNotFoundException) {
      defaultChoiceMode = ListView.CHOICE_MODE_NONE
    }

    // An intent extra overrides the manifest value. For example, meta-data 2 with no extra gives
    // CHOICE_MODE_MULTIPLE, while an extra of 0 gives CHOICE_MODE_NONE.
    choiceMode = intent.getIntExtra("choiceMode", defaultChoiceMode)

    // The fragments are created only after the selection is built, so showInitialFragment can read
    // checkedFishes. In browse mode fishSelection stays null.
    GlobalScope.launch(Dispatchers.IO) {
      if (choiceMode != ListView.CHOICE_MODE_NONE) {
        fishSelection = FishSelection(this@FishesActivity)
      }

      withContext(Dispatchers.Main) {
        // a recreated activity gets its fragments back from the saved state
        if (savedInstanceState == null) {
          showInitialFragment(this@FishesActivity)
        }
      }
    }

  }

  override val activityName: String get() {
    return "fishes"
  }

  /**
   * Each handled id still falls through to the superclass, even after finish().
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    if(item.itemId == R.id.app_menu_packages) {
      openPackageChooser(Bundle())
    }

    if(item.itemId == R.id.app_menu_search) {
      onSearch(null)
    }

    if( item.itemId == R.id.app_menu_done ){
      // show a loaded interstitial before leaving
      if (Ads.interstitialAd != null && Ads.interstitialAd!!.isLoaded) {
        Ads.interstitialAd!!.show()
      }
      finish()
    }

    return super.onNavigationItemSelected(item)
  }

  /**
   * With a "baseId" extra, the package choice gets the ids from getHasIconsForBaseData for that
   * base; without one it gets an empty list. Nothing is shown while billingProcessor is null.
   */
  override fun openPackageChooser(extras: Bundle) {
    var prefIds: List<Long> = listOf()
    if (extras.containsKey("baseId")) {
      prefIds = MpFishApplication.instance
          .getHasIconsForBaseData(extras.getLong("baseId"))
    }

    billingProcessor?.let { MpFishApplication.inventory.showPackChoice(this@FishesActivity, it, prefIds) }
  }

  /**
   * Read only through safe calls, because it is null in browse mode and until the IO work in
   * onCreate has run.
   */
  private var fishSelection : FishSelection? = null
  companion object {
    /**
     * Builds an implicit pick intent limited to the given package and category. The receiving
     * FishesActivity reads "choiceMode" in onCreate.
     */
    fun createChooserIntent(packageName: String, choiceMode: Int): Intent {
      return Intent().setPackage(packageName)
          .addCategory("com.MpFish.FishPlanet.category.FishChooser")
          .setAction(Intent.ACTION_PICK)
          .putExtra("choiceMode",
              choiceMode)
    }

    /**
     * Searching the first time adds a list tagged "fishes" on the back stack, so Back returns to
     * the previous screen. Searching again resets that list to category 0, sets the new filter and
     * restarts its loader.
     */
    private fun showSearchResults(activity: FishesActivity, query: String ) {
      val fragManager = activity.supportFragmentManager

      val frag = fragManager.findFragmentByTag("fishes") as FishCategoryFragment?
      if( frag == null ) {
        val tran = fragManager.beginTransaction()

        tran.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)

        val newFrag = FishCategoryFragment.newInstance(query, activity.choiceMode).apply {
          if(activity.choiceMode != ListView.CHOICE_MODE_NONE) {
            activity.fishSelection?.checkedFishes?.let { setCheckedFishes(it) }
          }
        }

        tran.add(R.id.fragments, newFrag, "fishes")
        tran.addToBackStack(null)
        // commitAllowingStateLoss lets the dialog callback commit even after the state has been
        // saved.
        tran.commitAllowingStateLoss()
      } else {
        frag.currentCategory = 0
        frag.searchFilter = query

        LoaderManager.getInstance(frag).restartLoader(
            frag.loaderId,
            null,
            frag
        )
      }
    }

    /**
     * A "category" extra opens the fish list for that category, carrying over any checked fish.
     * Without it, the categories overview opens.
     */
    private fun showInitialFragment(activity: FishesActivity) {

      val frag: BaseFragment =
        if (activity.intent.hasExtra("category")) {
          val initCategory = activity.intent.getIntExtra("category",-1)
          FishCategoryFragment.newInstance(initCategory, activity.choiceMode).apply {
            if(activity.choiceMode != ListView.CHOICE_MODE_NONE) {
              activity.fishSelection?.checkedFishes?.let { setCheckedFishes(it) }
          }
        }}
        else CategoriesFragment.newInstance()
      // Added without a back-stack entry, so this fragment is the bottom screen.
      activity.supportFragmentManager.beginTransaction().add(R.id.fragments, frag,null).commit()
    }
  }

  fun clearSearch() {
    // Pops the top back-stack entry only when a search list exists. Category lists use a
    // back-stack name, not the tag, so this check does not find them.
    if (supportFragmentManager.findFragmentByTag("fishes") != null) supportFragmentManager.popBackStack()
  }

  fun onSearch(@Suppress("UNUSED_PARAMETER") view: View?) {
    val input = EditText(this)
    val b = AlertDialog.Builder(this)

    input.setHint(R.string.text_name)
    b.setTitle(R.string.text_search)
    b.setMessage(R.string.text_name)
    b.setIcon(R.drawable.ic_search_white_24dp)
    b.setView(input)
    b.setPositiveButton(resources.getString(android.R.string.ok)) { _, _ ->
      val value = if (input.text != null) input.text.toString() else  ""

      //ignoring blanks at the start and end
      val trimmedText = value.trim { it <= ' ' }
      if (trimmedText.length > 0) showSearchResults(this@FishesActivity, trimmedText)
      else clearSearch()
    }
    b.setNegativeButton(resources.getString(android.R.string.cancel), null)
    b.show()
  }

  /**
   * Choice mode of the chooser: CHOICE_MODE_NONE to only browse, CHOICE_MODE_MULTIPLE to check
   * fishes and return the checked ids
   */
  private var choiceMode: Int = Int.MIN_VALUE

  public override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.fishes_options, menu)
    val done: MenuItem = menu.findItem(R.id.app_menu_done)
    // The done item appears only in the chooser modes.
    done.isVisible = choiceMode != ListView.CHOICE_MODE_NONE

    return true
  }

  /**
   * Handles the same three ids as onNavigationItemSelected, in the same way.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.app_menu_packages) {
      openPackageChooser(Bundle())
    }
    if(item.itemId == R.id.app_menu_search) {
      onSearch(null)
    }

    if( item.itemId == R.id.app_menu_done ){
      // show a loaded interstitial before leaving
      if (Ads.interstitialAd != null && Ads.interstitialAd!!.isLoaded) {
        Ads.interstitialAd!!.show()
      }
      finish()
    }

    return super.onOptionsItemSelected(item)
  }


  override fun onCategorySelected(category: Category?) {
    // The !! throws if the adapter reports a null category.
    val fishFragment = FishCategoryFragment.newInstance(category!!.id, choiceMode).apply {
      if(this@FishesActivity.choiceMode != ListView.CHOICE_MODE_NONE) {
        this@FishesActivity.fishSelection?.checkedFishes?.let { setCheckedFishes(it) }
      }
    }
    // Replaces the current list and records the step under the back-stack name "fishes", so Back
    // returns to the categories.
    supportFragmentManager.beginTransaction()
      .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
      .replace(R.id.fragments, fishFragment, null).addToBackStack("fishes").commit()
  }

  override fun onFishSelected(selectedFishSpecies: Fish) {
    throw UnsupportedOperationException()
  }

  override fun onFishChecked(item: Fish, isChecked: Boolean, checkedItems: Set<Int>) {
    if (choiceMode == ListView.CHOICE_MODE_SINGLE) {

      throw UnsupportedOperationException()
    }
    else if( choiceMode == ListView.CHOICE_MODE_MULTIPLE){
      val id = item.id
      fishSelection?.toggle(applicationContext, id, isChecked)

      val intent = Intent("com.MpFish.FishPlanet.Fish.Chooser.Refreshed")

      intent.putIntegerArrayListExtra("fishes", ArrayList(checkedItems))

      setResult(RESULT_OK, intent)


    }
  }
}
