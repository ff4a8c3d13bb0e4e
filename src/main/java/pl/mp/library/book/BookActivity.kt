/*
 * Opens a book and shows its pages. It picks the book from saved state, then the launch extra,
 * then the first entry of the stored collection, and either asks to download it or builds the
 * navigation display. Page changes arrive through PageInfoViewModel LiveData and drive banners,
 * the toolbar, the menu, the paid-content check and analytics. Destination changes set toolbar
 * collapsing and the bottom bar. Deep links, new intents and search suggestions are turned into
 * navigation arguments by parseBookUrl. A download runs as WorkManager work, shown by a download
 * screen that covers the book until the work ends.
 */
package pl.mp.library.book

import android.app.SearchManager
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.Analytics
import pl.mp.library.appbase.custom.BaseActivity
import pl.mp.library.appbase.custom.FavItem
import pl.mp.library.appbase.custom.disableHide
import pl.mp.library.appbase.custom.enableHide
import pl.mp.library.appbase.db.SimpleSuggestionsAdapter
import pl.mp.library.appbase.kotlin.BannerDisplay
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.appbase.network.DownloadFragment
import pl.mp.library.book.data.AnchorsDialogFragment
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.data.PageInfo
import pl.mp.library.book.data.PageInfoViewModel
import pl.mp.library.book.databinding.ActivityBookBinding
import pl.mp.library.book.network.BookWorker
import pl.mp.library.book.room.Anchor
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Page
import timber.log.Timber
import java.util.Date
import java.util.UUID

class BookActivity: BaseActivity(), BannerDisplay, SearchView.OnSuggestionListener,
    SearchView.OnQueryTextListener, NavController.OnDestinationChangedListener {

    /**
     * Keys used both for launch intent extras and for the saved instance state; PARAM_NAME holds
     * the book serialized with BookInfo.toString so it can be rebuilt with BookInfo().fromString.
     */
    companion object {
        const val PARAM_NAME = "name"
        const val PARAM_SHOW_SEARCH = "show_search"
        const val PARAM_EMPTY_DB = "empty_db"
        const val PARAM_EXTERNAL_MENU = "external_menu"
    }

    private lateinit var binding: ActivityBookBinding
    private var searchView: SearchView? = null
    /**
     * Latest suggestion query; kept so the next keystroke can cancel it before its adapter
     * replaces a newer one.
     */
    private var searchJob: Job? = null
    /**
     * Latest "does this page have content" lookup; cancelled on every destination change.
     */
    private var contentCheckJob: Job? = null
    /**
     * Lazy because the NavHostFragment exists only after setContentView; its first use is in
     * prepareBookDisplay, which runs after the layout is set.
     */
    private val navController by lazy {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navHostFragment.navController
    }

    override val conf by lazy {
        BannerDisplay.BannerDisplayConf(
            BookInfo.Book.bannerModule()
        )
    }

    /**
     * Banner context is the chapter id for any page that is neither the main menu nor the book's
     * main page, otherwise the general context. As a side effect it sets conf.moduleMainScreen, so
     * it must run before banners read that flag. With no page info yet it returns the general
     * context and leaves the flag unchanged.
     */
    override fun findContext(): List<Int> {
        val info = pageInfoViewModel.info ?: return listOf(BannerDisplay.GENERAL_CONTEXT)
        return if (!info.isMainMenu && info.assignedChapterId != BookDatabase.BOOK.mainPage){
            conf.moduleMainScreen = false
            listOf(info.assignedChapterId)
        } else{
            conf.moduleMainScreen = true
            listOf(BannerDisplay.GENERAL_CONTEXT)
        }
    }

    /**
     * Runs on every pause because the activity registers itself as a lifecycle observer in
     * onCreate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    override fun stopShowingBanners() {
        super.stopShowingBanners()
    }
    override val layoutId: Int
        get() = R.id.coordinatorLayout

    private val pageInfoViewModel: PageInfoViewModel by viewModels()


    /**
     * Window flags are set before super.onCreate, and the previously open book is closed before a
     * new one is chosen, so BookDatabase.BOOK always reflects this activity's book.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("onCreate")

        //let the activity draw the system bar backgrounds, status bar not translucent
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        super.onCreate(savedInstanceState)
        BookDatabase.closeBook()

        if(application is BillingProvider && (application as BillingProvider).billingLifecycle != null) {
            lifecycle.addObserver(this)
        }

        //setup book
        if(intent!=null){
            // Saved state wins over the intent so a recreated activity keeps the book it showed,
            // even if the launch intent named another.
            if(savedInstanceState!=null && savedInstanceState.containsKey(PARAM_NAME)){
                Timber.d("BookActivity restored trying to set savedState")
                BookDatabase.setBook(BookInfo().fromString(savedInstanceState.getString(PARAM_NAME)?:""))
            }
            else if(intent.hasExtra(PARAM_NAME)){
                Timber.d("Book ID from extras")
                BookDatabase.setBook(BookInfo().fromString(intent.extras?.getString(PARAM_NAME)?:""))
            }
            else if(!BookPref.bookCollection.isEmpty()&& (intent.data!=null|| !intent.hasExtra(PARAM_NAME))){ //not empty and (opened without id || opened with deep link)
                Timber.d("Book ID from collection (first)")
                BookDatabase.setBook(BookInfo().fromString(BookPref.bookCollection.first()))
            }
            else{
                Timber.w("Books collection is empty")
            }
        }


        binding = ActivityBookBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The book check is asynchronous; until it finishes nothing is observed and the nav graph
        // is not set.
        lifecycle.addObserver(this)



        lifecycleScope.launch {
            if (!BookDatabase.isBookInitialized(this@BookActivity)) {
                Timber.w("Book not ready")
                showDownloadDialog()
            } else prepareBookDisplay()
        }



    }

    /**
     * Stores the current global book so onCreate can restore it after process death or recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(PARAM_NAME, BookDatabase.BOOK.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * The observers and destination listener registered here carry the whole page flow:
     * pageLiveData drives newPage, anchorsLiveData toggles the anchors button, bookmarkLiveData
     * sets the bookmark icon.
     */
    private fun prepareBookDisplay(){
        // A refresh from the menu runs this again while the book is shown, so the registrations
        // of the last run go first and each page is handled once
        pageInfoViewModel.pageLiveData.removeObservers(this)
        pageInfoViewModel.anchorsLiveData.removeObservers(this)
        pageInfoViewModel.bookmarkLiveData.removeObservers(this)
        navController.removeOnDestinationChangedListener(this)

        /*
        Controls page fragment transitions
         */
        pageInfoViewModel.pageLiveData.observe(this) {

            newPage(it)
        }


        pageInfoViewModel.anchorsLiveData.observe(this) { anchors ->
            changeAnchorsButtonVisibility(anchors)
        }

        pageInfoViewModel.bookmarkLiveData.observe(this) {
            changeBookmark(it)
        }

        navController.addOnDestinationChangedListener(this)


        /*
        Bottom navigation: home, anchors, bookmark
         */

        binding.bottomNavigation.setOnNavigationItemSelectedListener {
            // Returning false keeps an item from being shown as selected, so only the anchors
            // button, when it opens the dialog, stays highlighted.
            when(it.itemId){
                // Home restarts the activity with the current book as an extra, which sends it
                // back to the graph's start destination on a fresh stack.
                R.id.home-> {
                    finish()
                    val intent = Intent(this, BookActivity::class.java)
                    intent.putExtra(PARAM_NAME, BookDatabase.BOOK.toString())
                    startActivity(intent)

                }
                R.id.anchors -> {
                    // With no anchors the press is ignored rather than opening an empty dialog.
                    if(pageInfoViewModel.anchors.isNullOrEmpty()) return@setOnNavigationItemSelectedListener false
                    AnchorsDialogFragment().showNow(supportFragmentManager, "anchors")
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.bookmark ->{
                    // Toggles the stored favourite state, then updates the icon at once instead of
                    // waiting for bookmarkLiveData.
                    pageInfoViewModel.bookmark?.changeFavState(this)
                    pageInfoViewModel.bookmark?.let { changeBookmark(it) }
                }
            }

            return@setOnNavigationItemSelectedListener false

        }

        //show start destination

        when{
            // A launch without a URI opens the graph's start destination; a deep link opens the
            // same graph with arguments built from the URI.
            intent.data == null->{
                navController.setGraph(R.navigation.nav_book)
            }
            else-> navController.setGraph(R.navigation.nav_book, parseBookUrl(intent))
        }

    }

    /**
     * Turns a book URI into arguments for the fragment named by its host. A digits-only last
     * segment becomes the numeric id with an empty string id; any other segment becomes the string
     * id with numeric id 0. For example, host "chapter" with last segment "42" and fragment "s1"
     * gives page 42, anchor "s1"; host "table" with segment "t1" gives string id "t1" and 0.
     * Unknown hosts give an empty bundle.
     */
    private fun parseBookUrl(intent: Intent): Bundle{
        val uri = intent.data!!
        val paramDest = if(TextUtils.isDigitsOnly(uri.lastPathSegment)) uri.lastPathSegment!!.toInt() else 0
        val paramDestStr = if(TextUtils.isDigitsOnly(uri.lastPathSegment)) "" else uri.lastPathSegment?:""
        val paramQuery = intent.extras?.getString(SearchManager.QUERY)

        return when(uri.host){
            "chapter" -> PageFragmentArgs(paramDest, paramDestStr, uri.fragment, paramQuery).toBundle()
            "table" -> TableFragmentArgs(paramDestStr, paramDest, paramQuery).toBundle()
            "image" -> ImageFragmentArgs(paramDestStr, paramQuery).toBundle()
            else -> Bundle.EMPTY
        }

    }

    /**
     * Reads the favourite state from the item itself, so the icon matches whatever changeFavState
     * just stored.
     */
    private fun changeBookmark(favItem: FavItem){
        val menuItem = binding.bottomNavigation.menu.findItem(R.id.bookmark)
        if(favItem.isFav(this)){
            menuItem?.setIcon(R.drawable.ic_bookmarked)
        }
        else{
            menuItem?.setIcon(R.drawable.ic_bookmark)
        }
    }

    private fun changeAnchorsButtonVisibility(anchors: List<Anchor>){
        val menuItem = binding.bottomNavigation.menu.findItem(R.id.anchors)
        menuItem?.isVisible = anchors.isNotEmpty()
    }

    /**
     * Links opened while the activity is running, including suggestion clicks routed from
     * onSuggestionClick, land here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("New Intent")
        if(intent==null) return



        //handle new Intent
        val uri = intent.data
        if(uri!=null){

            /*
                handle anchor jumps
             */
            if(uri.fragment!=null && uri.lastPathSegment!=null && TextUtils.isDigitsOnly(uri.lastPathSegment)) {
                pageInfoViewModel.anchor.postValue(uri.fragment)
                return
            }



            val direction = when(uri.host){
                "chapter" -> R.id.pageFragment
                "table" -> R.id.tableFragment
                "image" -> R.id.imageFragment
                else -> 0
            }

            // Known hosts navigate with the same arguments parseBookUrl builds for a launch;
            // "property" shows a property of the current page; other hosts are ignored.
            if(direction!=0){
                navController.navigate(direction, parseBookUrl(intent))

            }
            else if(uri.host == "property") {
                pageInfoViewModel.info?.showProperty(this,uri.lastPathSegment!!)
            }
        }
    }

    /**
     * Going up falls back to the parent chapter when the back stack is empty. The page fragment
     * entry is popped before navigating to the parent so the stack does not grow with each step
     * up. Without page info, or on the main menu, the activity closes.
     */
    override fun onSupportNavigateUp(): Boolean {
        if(pageInfoViewModel.info == null){ //no page info yet
            finish()
            return false
        }
        if(!navController.navigateUp()){ //unable to navigate back in stack
            if(pageInfoViewModel.info?.isMainMenu == true) finish() //info.isMainMenu
            else{
                //return to parent
                val parentId = pageInfoViewModel.getParentId(this) ?: 0
                if (parentId != 0) {
                    val direction = PageFragmentDirections.actionGlobalPageFragment(parentId)
                    navController.popBackStack(R.id.pageFragment, true)
                    navController.navigate(direction)
                }
            }
        }
        return true
    }

    /**
     * Back is routed through the same up-navigation logic, so back and the toolbar arrow behave
     * alike.
     */
    override fun onBackPressed() {
        onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Timber.d("createOptionsMenu")
        menuInflater.inflate(R.menu.book_main_menu_items, menu)
        searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        searchView?.also { view ->
            view.setOnQueryTextListener(this)
            view.setOnSuggestionListener(this)
            // PARAM_SHOW_SEARCH opens the search field expanded; newPage removes the extra once a
            // non-main-menu page is shown, so later menu rebuilds start collapsed.
            val showSearch = intent?.getBooleanExtra(PARAM_SHOW_SEARCH, false)?:false
            searchView?.isIconified = !showSearch
        }


        // Visibility depends on the current page info and is refreshed whenever newPage calls
        // invalidateOptionsMenu. Refresh shows when there is no info or on the main menu; version
        // only on the main menu.
        menu.findItem(R.id.menu_search)?.isVisible = pageInfoViewModel.info != null
        menu.findItem(R.id.menu_refresh).isVisible = pageInfoViewModel.info?.isMainMenu?:true
        menu.findItem(R.id.menu_version).isVisible = pageInfoViewModel.info?.isMainMenu?:false

        // The synchronous check above is replaced once the database confirms the book is ready.
        lifecycleScope.launch {
            menu.findItem(R.id.menu_search).isVisible = BookDatabase.isBookInitialized(this@BookActivity)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_refresh ->{
                downloadBook()
            }
            R.id.menu_version ->{
                showVersionDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    /**
     * Each suggestion row carries a "link" column holding a book URI. It is sent with the current
     * query through onNewIntent, so it follows the same path as an external link.
     */
    override fun onSuggestionClick(position: Int): Boolean {
        val cursor =(searchView?.suggestionsAdapter?.getItem(position)) as Cursor
        val link = cursor.getString(cursor.getColumnIndex("link"))
        val intent= Intent(Intent.ACTION_PICK)
        intent.data =  Uri.parse(link)
        intent.putExtra(SearchManager.QUERY, searchView?.query.toString())

        onNewIntent(intent)
        return true
    }

    /**
     * called on search changed
     */
    override fun onQueryTextChange(newText: String): Boolean {

        // Each keystroke launches a query and replaces the adapter, closing the old adapter's
        // cursor. A launch still running for older text is cancelled, and all end with the activity.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            val dao = BookDatabase.getInstance(this@BookActivity).dao()
            val oldCursor = searchView?.suggestionsAdapter?.cursor
            searchView?.suggestionsAdapter = SimpleSuggestionsAdapter(this@BookActivity, dao.searchBookWithRank(newText))
            oldCursor?.close()
        }


        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }


    /**
     * Every destination first gets the defaults: toolbar not hiding, app bar expanded, bottom bar
     * hidden. Then the new destination changes what it needs. Page fragments enable hiding and
     * show the bottom bar only after the database reports content, so empty pages keep a fixed
     * toolbar.
     */
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        Timber.d("onDestinationChanged")


        contentCheckJob?.cancel()
        //fix lifting appbar if no content
        binding.collapsingToolbar.disableHide()
        binding.appbar.setExpanded(true)
        binding.bottomNavigation.visibility = View.GONE
        when(destination.id){
            R.id.pageFragment->{
                if(arguments!=null){
                    PageFragmentArgs.fromBundle(arguments)
                    // The next destination change cancels this check, so its result is not
                    // applied to another destination
                    contentCheckJob = lifecycleScope.launch {
                        val dao = BookDatabase.getInstance(this@BookActivity).dao()
                        if(dao.pageHasContent(PageFragmentArgs.fromBundle(arguments))){
                            binding.collapsingToolbar.enableHide()
                            binding.bottomNavigation.visibility = View.VISIBLE
                        }
                        else binding.collapsingToolbar.disableHide()
                    }
                }
            }
            // Tables enable hiding straight away, and the bottom bar stays hidden.
            R.id.tableFragment->{
                binding.collapsingToolbar.enableHide()
            }
            R.id.imageFragment->{
                binding.collapsingToolbar.disableHide()
            }

        }

    }

    /**
     * Called for each page info emitted by the view model. A null page means the current
     * destination has nothing to show, so the stack is popped instead of drawing it.
     */
    private fun newPage(page: PageInfo?){
        //stop showing previous banners
        stopShowingBanners()

        // clear the focus
        searchView?.clearFocus()
        Timber.i("New Page: ${page?.assignedChapterId}, name: ${page?.assignedChapterName}")
        if(page == null){
            // go up in history
            navController.popBackStack()
            return
        }
        displayBanner(this)
        page.changeToolbarAppearance(this)

        if(!page.isMainMenu) intent?.removeExtra(PARAM_SHOW_SEARCH)

        // Rebuilds the options menu so its visibility rules see the new page info.
        invalidateOptionsMenu()


        handlePaidContentVisibility(page)


    }

    /**
     * Access codes are applied in order, and later checks override earlier ones. Code 2 grants
     * access while first run plus the trial length is still ahead of the current time in
     * milliseconds. Code 1 replaces that result with purchase eligibility, and with code 3 also
     * grants pages containing a free chapter. Code 4 only grants, when a login exists for the
     * book's server. Code 0 grants regardless. For example, restrictions [2, 1] with an active
     * trial but no purchase gives no access.
     */
    private fun handlePaidContentVisibility(page: PageInfo){
        val bookConf = BookInfo.Book.find().config
        val conditions: List<Int> = bookConf.restrictions
        var access: Boolean
        //timeTrial
        access = if (conditions.contains(2)) {
            BookDatabase.BOOK.bookFirstRun + bookConf.timeTrial > Date().time
        } else {
            false
        }
        //free purchase
        if (conditions.contains(1)) {
            access = (application as BillingProvider).userEligible(BookDatabase.BOOK.id.toString())
            //first chapter free
            if (!access && conditions.contains(3)) access = page.containsFreeChapter()
        }
        //login
        if (conditions.contains(4)) {
            val info = LegacyServerInfo[LoginLegacyServer.getBookServerId(this)]
            if (!info?.login.isNullOrEmpty()) access = true
        }

        //grant access if yes or book is free
        if (access || conditions.contains(0)) {
            // Analytics are sent only for pages the user may read.
            sendPageAnalytics(page)
        }

        //not so free book
        else {
            // hide the paid content, and show a call to action
            if (page !is Page || page.hasContent()) {
                val app = application
                if(app is BillingProvider){
                    app.billingUi.showPaidContentMsg(this)
                }

                if(bookConf.blurPaidChapters){
                    //todo blur effect
                }


            }
        }

    }


    /**
     * Cannot be dismissed: the user either downloads or the activity closes, so no screen is left
     * without a book.
     */
    private fun showDownloadDialog() {
        val alertDialogBuilder =
            AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.download)
        alertDialogBuilder
            .setMessage(R.string.update_available)
            .setPositiveButton(android.R.string.yes
            ) { dialog, id -> downloadBook() }
            .setNegativeButton(R.string.cancel
            ) { dialog, id -> finish() }
            .setCancelable(false)
        alertDialogBuilder.show()
    }

    /**
     * Also used by the refresh menu item while a book is shown. The download screen replaces the
     * nav host on the back stack until the work reaches a terminal state.
     */
    private fun downloadBook() {
        // disable the bottom nav
        binding.bottomNavigation.visibility = View.GONE


        // move to download fragment
        val downloadFragment: Fragment = DownloadFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.nav_host_fragment, downloadFragment)
            .addToBackStack(null)
            .commit()


        // update data
        val workId: UUID = BookWorker.Tasks().updateNow(this)
        val workInfoLiveData: LiveData<WorkInfo> =
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(workId)

        workInfoLiveData.observe(this) { workInfo: WorkInfo? ->
            if (workInfo == null) {
                return@observe
            }
            Timber.d("Work ${workInfo.id}, ${workInfo.state}")
            when (workInfo.state) {
                // Non-terminal states keep the observer; CANCELLED goes on below, which takes the
                // download screen down.
                WorkInfo.State.RUNNING,
                WorkInfo.State.ENQUEUED,
                WorkInfo.State.BLOCKED -> {
                    return@observe
                }
                // After a failed download the dialog is shown again, so the user can retry or
                // close the activity.
                WorkInfo.State.FAILED -> {
                    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT)
                        .show()
                    showDownloadDialog()
                }
                WorkInfo.State.SUCCEEDED -> {

                    //app update required
                    if(workInfo.outputData.getBoolean("update_app", false)){
                        showUpdateAppDialog()
                    }else {
                        BookWorker.Tasks().addPeriodicUpdates(this)
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            R.string.download_successful,
                            Snackbar.LENGTH_SHORT
                        ).show()



                        //came from other menu
                        if(intent.getBooleanExtra(PARAM_EXTERNAL_MENU, false)){
                            Timber.d("Done downloading. Closing Activity.")
                            finish()
                        }
                        else{
                            // Removes the download screen first, then reruns prepareBookDisplay,
                            // which clears the old observers and sets the graph again for the new
                            // data.
                            supportFragmentManager.popBackStackImmediate()
                            prepareBookDisplay()
                        }


                    }

                }
                else -> {
                }
            }

            //get back to book view
            supportFragmentManager.popBackStack()
            workInfoLiveData.removeObservers(this@BookActivity)
        }
    }

    private fun showUpdateAppDialog(){
        Toast.makeText(this, R.string.update_required, Toast.LENGTH_SHORT).show()
    }

    private fun showVersionDialog() {
        val alertDialogBuilder =
            MaterialAlertDialogBuilder(this)
        alertDialogBuilder.setTitle(R.string.version)
        alertDialogBuilder
            .setMessage(BookDatabase.BOOK.getInfo(this))
            .setPositiveButton(android.R.string.ok, null)
        alertDialogBuilder.show()
    }

    /**
     * Logs a view-item event with the chapter name as the item id and the toolbar title as the
     * item name; nothing is sent when the application does not implement Analytics.
     */
    private fun sendPageAnalytics(page: PageInfo) {
        if(application !is Analytics) return

        val firebaseAnalytics =  Analytics[this]

        // page analytics
        val bundle = Bundle()
        bundle.putString("app_module", "book")
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "chapter")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, page.assignedChapterName)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, page.getToolbarTitle())
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        Timber.d("Sending page analytics ${page.assignedChapterName}")
    }

}
