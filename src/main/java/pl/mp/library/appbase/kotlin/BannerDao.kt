/*
 * Reads and writes banner and image rows in Room. getBanners combines the date query with the
 * server info's platform and sponsor to pick the banners to show now, then attaches each banner's
 * stored image. Rows are replaced through the REPLACE inserts and pruned with the not-in deletes,
 * while display counts are bumped and reset in place.
 */
package pl.mp.library.appbase.kotlin

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.legacy.LegacyServerInfo

@Dao
interface BannerDao {

    /**
     * :date is epoch millis.
     */
    @Query("select * from banner where :date between startdate and enddate")
    fun getAll(date: Long): List<Banner>

    @Query("select * from banner where :id = id LIMIT 1")
    fun getBanner(id: Int): Banner?

    fun getBanners(module: Int): List<Banner> {

        // Read sponsor id and platform from server info.
        val info = LegacyServerInfo.get()
        // Without server info both values stay 0, so only banners whose restriction list contains
        // 0 pass, and the no-sponsor branch below applies.
        var sponsorId = 0
        var platform = 0
        if(info != null) {
            sponsorId = info.sponsorId
            platform = info.isDoctorInt()
        }

        val date = Utils.getUTCDate().time
        val banners = getAll(date)

        // Filter out platform.
        val matchingPlatform = banners.filter { it.restrictionList.contains(platform) }

        // Filter out general-sponsor banners if same sponsor id.
        val matchingSponsor = if(sponsorId == 0) {
            // Example: with sponsorId 0, only MATCH_ALL and MATCH_NO_LICENSE_SPONSOR banners are
            // kept; with sponsorId 7, MATCH_ALL banners are kept plus any banner whose sponsorId
            // is 7, whatever its match status.
            matchingPlatform.filter { it.matchStatus == Banner.MATCH_ALL || it.matchStatus == Banner.MATCH_NO_LICENSE_SPONSOR }
        } else {
            matchingPlatform.filter { it.matchStatus == Banner.MATCH_ALL || it.sponsorId == sponsorId }
        }

        // Attach the image stored in db to each banner.
        for(banner in matchingSponsor) {

            // A failing image read deletes that image row, so later calls get null instead of
            // failing again. The banner is still returned, without the image.
            try {
                getImage(banner.imageId)?.run {
                    banner.images = listOf(this)
                }
            } catch (err: Exception) {

                // Unreadable image: drop it and report.
                deleteImage(banner.imageId)
                FirebaseCrashlytics.getInstance().recordException(Exception("Blad odczytu image: " + banner.imageId + " dla banera: " + banner.id))
            }
        }

        return matchingSponsor
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(banner: Banner)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(img: Image)

    @Query("select * from image where :id = id LIMIT 1")
    fun getImage(id: Int): Image?

    @Query("delete from image where :id = id")
    fun deleteImage(id: Int)

    /**
     * Attaches the image the same way getBanners does but without the try/catch, so a failing
     * image read reaches the caller. Returns null if no banner has this id.
     */
    fun getBannerWithImage(id: Int): Banner? {

        getBanner(id)?.run {

            getImage(imageId)?.run {
                images = listOf(this)
            }

            return this

        } ?: run {
            return null
        }
    }

    @Query("update banner set display = display + 1 where id = :id")
    fun incrementDisplay(id: Int)

    @Query("update banner set display = 0")
    fun resetDisplayCount()

    @Query("select count(*) from banner")
    fun count(): Int

    @Query("delete from banner where id not in(:ids)")
    fun deleteBannersNotIn(ids: List<Int>)

    @Query("delete from image where id not in(:ids)")
    fun deleteImagesNotIn(ids: List<Int>)
}
