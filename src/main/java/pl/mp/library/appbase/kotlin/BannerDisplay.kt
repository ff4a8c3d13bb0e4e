/*
 * Shows rotating bottom banners inside a screen's CoordinatorLayout, and can show a popup banner
 * before an activity starts. displayBanner loads the module's banners from BannersDb in a
 * coroutine and filters them to the best-priority matches. It then posts a main-looper runnable
 * that picks a weighted random banner, builds or reuses one ImageView, loads the image with Glide,
 * logs analytics and posts itself again. All rotation state lives in the companion object, so
 * every implementer shares it, and the pause observer removes the queued step.
 */
package pl.mp.library.appbase.kotlin

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mp.library.appbase.R
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.banners.DialogAd
import pl.mp.library.appbase.custom.Analytics
import pl.mp.library.appbase.custom.AppConfigProvider
import pl.mp.library.appbase.legacy.LegacyServerInfo
import timber.log.Timber

interface BannerDisplay : LifecycleObserver {
    /**
     * Per-screen settings: module selects which banners the DAO loads, and moduleMainScreen
     * chooses between PAGE_MODULE_MAIN and PAGE_DEFAULT when banners are filtered by page.
     */
    class BannerDisplayConf(val module: Int) {
        var specialDisplay: Int = DEFAULT_DISPLAY
        var moduleMainScreen: Boolean = false

        companion object {
            const val DEFAULT_DISPLAY = 0
            const val ATC_LIST = 1
        }
    }

    val conf: BannerDisplayConf

    /**
     * Runs on Dispatchers.Default inside displayBanner, off the main thread; the ids it returns
     * are matched against each banner's chapter or article contexts.
     */
    fun findContext(): List<Int> {
        return listOf(GENERAL_CONTEXT)
    }

    /**
     * Used only for banners whose contextId is none of the four known kinds; the empty default
     * means such banners never match by context.
     */
    fun gatherDetailedContext(b: Banner): List<Int> {
        return listOf()
    }

    /**
     * Removes the queued rotation step from the shared handler, so the banner stops changing while
     * paused; the current banner view stays on screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun stopShowingBanners() {
        Timber.d("Stop showing banners")
        if (handler != null) {
            handler?.removeCallbacks(runnable!!)
        }
    }

    /**
     * Starts the intent at once when no popup matches. Otherwise it shows DialogAd first and
     * starts the intent from a callback that unregisters itself on the first fragment destruction
     * it receives, so the intent starts only once.
     */
    fun showPopupBannerForIntent(ctx: FragmentActivity, intent: Intent, bannerContext: Int) {
        val b = this.getRandomPopupBanner(bannerContext)

        // A banner with LEGAL_SHOW is skipped when there is no network.
        if (b != null && !isLegalRequired(ctx, b)) {
            val ad = DialogAd()
            ad.arguments = bundleOf("bannerId" to b.id)
            ad.show(ctx.supportFragmentManager, "dialogAd")

            ctx.supportFragmentManager.registerFragmentLifecycleCallbacks(object: FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                    super.onFragmentDestroyed(fm, f)
                    ctx.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
                    ctx.startActivity(intent)
                }
            }, false)

            // The display is counted and reported when the dialog is shown, not when it closes.
            incrementDisplayCount(ctx, b)
            sendBannerShow(ctx, b)
        } else {
            ctx.startActivity(intent)
        }
    }

    fun displayBanner(activity: Activity): Unit {
        // The old runnable must leave the old handler before both are replaced; otherwise it would
        // keep posting itself alongside the new one.
        this.forceBannerHide(activity)

        this.stopShowingBanners()

        handler = Handler(Looper.getMainLooper())
        runnable = object : Runnable {
            override fun run() {
                // Returning without posting again ends the rotation; only a later displayBanner
                // call restarts it.
                if (filteredBanners.isEmpty()) return
                val b = randomBanner()

                // A banner that needs the network while offline also ends the rotation, since
                // nothing is posted again.
                if (isLegalRequired(activity, b)) return

                val view = prepareBannerView(activity, b)

                if (!activity.isFinishing && !activity.isDestroyed) {
                    Timber.i("Showing banner: ${b.name} (${b.id}), hide: ${b.hideStatus}, gif: ${b.images.first().kindId == Image.ANIMATED}")

                    loadImage(view, b)
                    sendBannerShow(activity, b)

                    incrementDisplayCount(activity, b)

                    // Seconds between rotations, 30 when the platform config gives none; for
                    // example, 15 becomes a delay of 15000 ms.
                    val timeout: Int  = (activity.application as AppConfigProvider).get().platform?.bannerTimeout ?: 30

                    handler?.postDelayed(this, timeout * 1000L)
                }
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            // A missing database or DAO, or a null result, yields an empty list.
            BannersDb.getInstance(activity)?.dao()?.getBanners(conf.module).apply {
                banners = this ?: listOf()
            }

            Timber.d("Banners for module ${conf.module}: ${banners.size}")

            if (banners.isEmpty()) return@launch
            else {
                // Banners without images are dropped, so images.first() in the runnable and in
                // prepareBannerView has an element to read.
                banners = banners.filter { it.images.isNotEmpty() }
            }

            withContext(Dispatchers.Default) {
                Timber.d("Searching for context")
                val detectedContext = findContext()

                Timber.d("Filtering banners")
                filteredBanners = filterBottomBanners(detectedContext)
            }

            // A screen paused while the banners loaded has already run its pause observer, so the
            // rotation waits for the next display call.
            if ((activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false) return@launch

            // Posting starts the first rotation at once; each run then schedules the next.
            if (filteredBanners.isNotEmpty()) {
                Timber.d("Starting first runnable")
                handler?.post(runnable!!)
            } else{
                Timber.d("No banners to show")
                forceBannerHide(activity)
            }
        }
    }

    /**
     * Only banners with a display limit are counted, both in memory and in the database.
     */
    private fun incrementDisplayCount(ctx: Context, banner: Banner) {
        if (banner.displayLimit != Banner.UNLIMITED) {
            banner.displayCount++

            BannersDb.getInstance(ctx)?.dao()?.incrementDisplay(banner.id)
        }
    }

    private fun isLegalRequired(ctx: Context, b: Banner) = b.legal == Banner.LEGAL_SHOW && !Utils.isNetworkAvailable(ctx)

    /**
     * Keeps banners shown on this page whose context matches, and the lowest priorityInt wins,
     * starting from 100. For example, matching priorities 50, 30, 30 give one banner at 50, which
     * is cleared at the first 30 and joined by the second 30. Popup banners and those above 100
     * are skipped.
     */
    fun filterBottomBanners(displayedItems: List<Int>): List<Banner> {
        val filteredBanners = mutableListOf<Banner>()

        var priority = 100

        for (b in banners) {
            if (b.displayMode == Banner.DISPLAY_MODE_POPUP) continue

            if (conf.moduleMainScreen && !b.pageList.contains(Banner.PAGE_MODULE_MAIN) ||
                !conf.moduleMainScreen && !b.pageList.contains(Banner.PAGE_DEFAULT)) continue

            if (b.priorityInt > priority) continue

            var shouldAdd = false

            val bannerContext = mutableSetOf<Int>()

            when (b.contextId) {
                Banner.CTX_NONE -> shouldAdd = true
                Banner.CTX_CHAPTER -> bannerContext.addAll(b.contextsList)
                Banner.CTX_ARTICLE -> bannerContext.addAll(b.contextsList)
                // Spec banners are decided by the legacy server info alone; if get() returns null
                // they are not added.
                Banner.CTX_SPEC -> LegacyServerInfo.get()?.run { shouldAdd = containsSpecializations(b.contextsList) }
                else -> bannerContext.addAll(gatherDetailedContext(b))
            }

            // Chapter, article and detailed contexts match when any displayed id appears in the
            // banner's context set.
            if (bannerContext.isNotEmpty() && displayedItems.any { sc -> bannerContext.contains(sc) }) shouldAdd = true

            if (shouldAdd) {
                if (b.priorityInt == priority) filteredBanners += b
                else if (b.priorityInt < priority) {
                    filteredBanners.clear()
                    filteredBanners += b
                    priority = b.priorityInt
                }
            }
        }

        // When nothing matches, pooled banners for the same page are used, regardless of priority
        // or context.
        if (filteredBanners.isEmpty()) {
            if (conf.moduleMainScreen) {
                filteredBanners += banners.filter { it.poolStatus == Banner.POOLED && it.pageList.contains(Banner.PAGE_MODULE_MAIN) }
            } else {
                filteredBanners += banners.filter { it.poolStatus == Banner.POOLED && it.pageList.contains(Banner.PAGE_DEFAULT) }
            }
        }

        Timber.d("Added ${filteredBanners.size} banners with priority $priority")

        // The order is shuffled, although randomBanner picks by weight anyway.
        return filteredBanners.shuffled()
    }

    /**
     * Shared by every implementer, so two screens showing banners use the same handler, runnable
     * and view id.
     */
    companion object {
        /**
         * Assigning an empty list keeps later reads of the lateinit banners from throwing.
         */
        fun clear() {
            banners = listOf()
            handler = null
            runnable = null
            filteredBanners = listOf()
            bannerViewId = 0
        }

        lateinit var banners: List<Banner>

        var handler: Handler? = null
        var runnable: Runnable? = null

        var filteredBanners: List<Banner> = listOf()
        /**
         * Id of the generated banner ImageView, 0 until prepareBannerView first adds it.
         */
        var bannerViewId: Int = 0
        const val GENERAL_CONTEXT = 0
    }

    /**
     * Reads banners, which is lateinit, so it throws if banners was never assigned by
     * displayBanner or clear. A popup banner must have CTX_HOME, popup mode, and bannerContext in
     * its context list.
     */
    fun getRandomPopupBanner(bannerContext: Int): Banner? {
        return banners.filter { it.contextId == Banner.CTX_HOME }
                .filter { it.displayMode == Banner.DISPLAY_MODE_POPUP && it.contextsList.contains(bannerContext) }
                .shuffled()
                .firstOrNull()
    }

    private fun randomBanner(): Banner {
        return randomByWeight(filteredBanners.filter { it.images.isNotEmpty() })
    }

    /**
     * Picks with probability proportional to multiplier. With multipliers 1 and 3 the sum is 4 and
     * index falls in [0, 4); an index up to 1 returns the first banner and anything above returns
     * the second. An empty list throws.
     */
    private fun randomByWeight(list : List<Banner>) : Banner {
        var sum = 0
        for (b in list) {
            sum += b.multiplier
        }

        val index = Math.random() * sum
        var cumulativeWeight = 0.0
        for (b in list) {
            cumulativeWeight += b.multiplier
            if (cumulativeWeight >= index) {
                return b
            }
        }

        throw Exception()
    }

    /**
     * Inline image data takes precedence over the URL. Animated images load as GIFs without
     * transformation; others are center-cropped without disk caching or animation.
     */
    fun loadImage(iv: ImageView, banner: Banner) {
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .dontAnimate()

        val img = banner.images.firstOrNull() ?: return

        if (img.kindId == Image.ANIMATED) {
            val data = img.data

            Glide.with(iv.context).asGif()
                .load(data ?: img.url)
                .apply(RequestOptions().dontTransform())
                .into(iv)
        } else {
            val data = img.data

            Glide.with(iv.context)
                .load(data ?: img.url)
                .apply(options)
                .into(iv)
        }
    }

    /**
     * The CoordinatorLayout that hosts the banner; an implementer may override it.
     */
    @get:IdRes val layoutId: Int get() = R.id.coordinatorLayout

    /**
     * The cast fails if layoutId does not resolve to a CoordinatorLayout.
     */
    fun forceBannerHide(activity: Activity) {
        val cl = activity.findViewById<View>(layoutId) as CoordinatorLayout

        val view = cl.findViewById<ImageView>(bannerViewId)

        view?.visibility = View.GONE
    }

    /**
     * One ImageView is reused across rotations and located by bannerViewId. A reused view is made
     * visible and moved back to translationY 0, undoing what AdScrollingBehaviour may have done on
     * scroll.
     */
    private fun prepareBannerView(activity: Activity, banner: Banner): ImageView {
        val cl = activity.findViewById<View>(layoutId) as CoordinatorLayout

        var view = cl.findViewById<ImageView>(bannerViewId)
        if (view == null) {
            view = ImageView(activity)

            view.scaleType = ImageView.ScaleType.CENTER_CROP

            view.id = View.generateViewId()

            val params = CoordinatorLayout.LayoutParams(cl.layoutParams)

            params.dodgeInsetEdges = Gravity.BOTTOM

            cl.addView(view, params)

            bannerViewId = view.id
        }
        else {
            view.visibility = View.VISIBLE
            view.translationY = 0f
        }

        setupClick(view, banner)

        Timber.d("View ID: $bannerViewId")

        val v = cl.findViewById<ImageView>(bannerViewId)

        // Layout params are replaced on each rotation because the height depends on the current
        // banner's first image.
        v.layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, banner.images.first().getProperHeight())
            .apply { dodgeInsetEdges = Gravity.BOTTOM }

        var anchor: View? = null

        // The loop overwrites anchor on each FrameLayout it meets going downward, so it ends with
        // the lowest-index FrameLayout.
        for (i in cl.childCount-1 downTo 0) {
            if (cl.getChildAt(i) is FrameLayout) {
                anchor = cl[i]
            }
        }

        val params = view.layoutParams as CoordinatorLayout.LayoutParams

        anchor?.run {
            params.anchorId = id
            params.anchorGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

            // Unless the banner hides on scroll, the anchor gets bottom padding equal to the
            // banner height so its content is not covered.
            if (banner.hideStatus == Banner.HIDE) {
                setPadding(0, 0, 0, 0)
            }
            else {
                setPadding(0, 0, 0, banner.images.first().getProperHeight())
            }
        }

        // A fresh behaviour is set on each rotation, so a banner that hid on scroll can hide again
        // after being shown.
        if (banner.hideStatus == Banner.HIDE) {
            params.behavior = AdScrollingBehaviour()
        }
        else {
            params.behavior = null
        }

        view.requestLayout()

        return view
    }

    fun setupClick(view: ImageView, banner: Banner) {
        // The old listener is cleared before returning, so a banner without an action gets no
        // click handling.
        view.isClickable = true

        val action = banner.action

        // A reused view drops the touch listener of the banner it showed before.
        view.setOnTouchListener(null)
        if (action.isNullOrEmpty()) return

        // Returning false leaves the touch unconsumed; the coordinates are computed only for
        // logging.
        view.setOnTouchListener { v, event ->
            if (event?.action == MotionEvent.ACTION_UP) {
                val s_x = event.x
                val s_y = event.y

                val view_x = s_x - v.left
                val view_y = s_y - v.top

                Timber.d("s_x: $s_x s_y: $s_y, view_x: $view_x, view_y: $view_y")

                val src = banner.action

                if (src != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(src)

                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app handles the link.
                        Timber.e(e)
                    }

                    sendBannerClick(view.context, banner)
                }
            }
            false
        }
    }

    fun sendBannerClick(ctx: Context, banner: Banner) {
        sendBannerAnalytics(ctx, banner, true)
    }

    fun sendBannerShow(ctx: Context, banner: Banner) {
        sendBannerAnalytics(ctx, banner)
    }

    private fun sendBannerAnalytics(ctx: Context, banner: Banner, clicked: Boolean = false) {
        // Nothing is logged unless the application context implements Analytics; ITEM_ID carries
        // the banner's imageId, not its id.
        if (ctx.applicationContext !is Analytics) return

        Timber.i("Send banner analytics, $clicked")

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner.imageId.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, banner.name)

        if (clicked) {
            Analytics[ctx].logEvent("banner_click", bundle)
        } else {
            Analytics[ctx].logEvent("banner_display", bundle)
        }
    }

    /**
     * Hides the banner when vertical nested scrolling happens; it never shows it again, which is
     * left to the next rotation.
     */
    class AdScrollingBehaviour : CoordinatorLayout.Behavior<ImageView>() {
        private var isHiding: Boolean = false

        override fun onStartNestedScroll(
            coordinatorLayout: CoordinatorLayout,
            child: ImageView,
            directTargetChild: View,
            target: View,
            axes: Int,
            type: Int
        ): Boolean {
            // Any vertical nested scroll is accepted, so onNestedScroll receives it.
            return axes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                axes,
                type
            )
        }

        override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: ImageView, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)

            // isHiding blocks a second animation while one runs. On low-RAM devices the view is
            // simply set GONE and isHiding stays true for this behaviour instance.
            if (child.visibility == View.VISIBLE && !isHiding) {
                isHiding = true

                if ((coordinatorLayout.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice) {
                    child.visibility = View.GONE
                }
                else {
                    child.animate().setDuration(300)
                        .translationY(child.height.toFloat())
                        .withEndAction { isHiding = false }
                        .start()
                }
            }
        }
    }
}
