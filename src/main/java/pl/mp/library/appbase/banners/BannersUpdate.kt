/*
 * Refreshes the locally stored banners from a remote JSON feed, at most once an hour unless
 * forced. update() reads the feed name and path from the application's AppConfigProvider and
 * fetches on a background coroutine. saveBanners() then keeps only Android mobile banners that
 * have not yet ended and reuses stored images and display counts. Images are downloaded only when
 * no stored copy with the same update date exists, and stale rows are deleted. Display counts are
 * reset once per calendar week, and AppData keeps the timestamps that gate the next run.
 */
package pl.mp.library.appbase.banners

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.custom.AppConfigProvider
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.kotlin.BannerApi
import pl.mp.library.appbase.kotlin.BannerDao
import pl.mp.library.appbase.kotlin.BannerResponse
import pl.mp.library.appbase.kotlin.BannersDb
import pl.mp.library.appbase.kotlin.Image
import pl.mp.library.appbase.legacy.LegacyServerInfo

import timber.log.Timber

class BannersUpdate(val context: Context) {

	private val scope = CoroutineScope(Job() + Dispatchers.Default)

	fun update(forced: Boolean = false) {
		BannerApi.BANNER_FILE = (context.applicationContext as AppConfigProvider).get().getBannerName()
		BannerApi.BANNER_LINK = (context.applicationContext as AppConfigProvider).get().getBannerPath()

		if(BannerApi.BANNER_LINK.isEmpty()){
			Timber.w("No JSON address")
			return
		}

		scope.launch {
			try {
				// If the stored check date parses to null the timestamp falls back to 0, so the
				// fetch runs; a parse exception lands in the catch and skips the run. For example,
				// a check 30 minutes ago gives 1,800,000 ms, which is under 3,600,000, so nothing
				// is fetched unless forced.
				val bannerJsonDate: Date? = BannerApi.getFormatter().parse(AppData.bannerLastCheck)
				val timestamp = bannerJsonDate?.time ?: 0L
				val current = Date().time

				if (current - timestamp >= TimeUnit.HOURS.toMillis(1) || forced) {
					Timber.i("Pobieranie JSONA")
					val response = BannerApi.create().getBannersAsync()
					Timber.i("Zapisywanie banerow")
					// Runs on the IO dispatcher because saveBanners does database work and blocks
					// on image downloads.
					withContext(Dispatchers.IO) { saveBanners(response) }
					// Written only after a successful save, so a failed fetch leaves the old date
					// and the next call tries again.
					AppData.bannerLastCheck = BannerApi.getFormatter().format(Date())
					Timber.i("Koniec BannerUpdate")
				}
			} catch (e: Throwable) {
				FirebaseCrashlytics.getInstance().log("Nieudana aktualizacja banerów: " + e.localizedMessage)
			}
			finally {
				scope.cancel()
			}
		}
	}

	private fun saveBanners(response: BannerResponse) {
		Timber.i("Banners (${response.banners.size}) date: ${response.updated}")
		val db = BannersDb.getInstance(context)
		val bannerDao = db?.dao()
		val banners = mutableListOf<Int>()
		val images = mutableListOf<Int>()

		val list = response.banners.filter {
			it.applicationsList.contains(Banner.APP_MOBILE) &&
				it.platformsList.contains(Banner.APP_ANDROID) &&
				it.endDate.after(Date())
		}

		for (banner in list) {
			// Users who are not doctors skip banners aimed at doctors, unless the banner also
			// targets everyone.
			if (!LegacyServerInfo.isDoctor() && !banner.restrictionList.contains(Banner.TARGET_ALL) && banner.restrictionList.contains(Banner.TARGET_DOCTORS))
				continue

			val imageReference = banner.images.first()
			banner.imageId = imageReference.id

			// Copies the stored display count onto the fresh banner, so re-inserting it does not
			// reset how often it was shown.
			bannerDao?.getBanner(banner.id)?.let {
				banner.displayCount = it.displayCount
			}

			// Reuse the stored image as long as its update date hasn't changed
			val image: Image = bannerDao?.getImage(banner.imageId)
				?.takeIf { it.updatedOn == imageReference.updatedOn } ?: imageReference

			if (image.data == null)
				downloadImage(image)

			// A banner is stored and kept only if its image has data. When a download fails, the
			// banner's id is missing from the kept list, so any older copy is deleted below.
			if (image.data != null) {
				bannerDao?.insert(image)
				bannerDao?.insert(banner)
				banners.add(banner.id)
				images.add(banner.imageId)
			}
		}

		// Removes every banner and image whose id was not saved in this pass, including ones that
		// dropped out of the feed or the filter.
		bannerDao?.deleteBannersNotIn(banners)
		bannerDao?.deleteImagesNotIn(images)
		resetDisplayLimits(bannerDao!!)

		AppData.bannerJsonDate = response.updated
		BannersDb.destroyInstance()
	}

	/**
	 * Fills image.data in place and blocks on Glide's future, so it must not run on the main
	 * thread. Timeouts and load errors are only logged, and data stays null. Static images are
	 * decoded to a bitmap and re-encoded; other kinds are taken as raw file bytes.
	 */
	private fun downloadImage(image: Image) {
		Timber.d("Downloading: %s", image.url)

		try {
			val requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)

			if(image.kindId == Image.STATIC) {
				val futureBitmap = Glide.with(context)
					.asBitmap()
					.apply(requestOptions)
					.load(image.url)
					.timeout(5000)
					.submit()

				image.data = Utils.bitmapToBytes(futureBitmap.get())
			} else {
                val future = Glide.with(context)
                    .downloadOnly()
                    .load(image.url)
                    .timeout(5000)
                    .submit()

                val fileRef = future.get()
                val bytes: ByteArray? = Utils.fileToBytes(fileRef)

                // 9 * 100 * 1024 = 921,600 bytes; larger files leave data null, so the banner is
                // dropped.
                if(bytes != null && bytes.size <= 9 * 100 * 1024)//<= 900 KiB
                    image.data = bytes
            }
		}
		catch (e: SocketTimeoutException){
			Timber.w(e.cause)
		}
		catch (e: GlideException) {
			Timber.e("Glide: ${e.message}")
		}
		catch (e: Exception) {
			Timber.e(e)
		}
	}

	/**
	 * Compares week-of-year numbers. For example, a stored 12 and a current 13 reset all counts
	 * and store 13; a week number that matches the stored one leaves counts alone.
	 */
	private fun resetDisplayLimits(dao: BannerDao) {
		val currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
		if (currentWeek != AppData.bannerDisplayLimitResetPeriod) {
			dao.resetDisplayCount()
			AppData.bannerDisplayLimitResetPeriod = currentWeek
		}
	}
}
