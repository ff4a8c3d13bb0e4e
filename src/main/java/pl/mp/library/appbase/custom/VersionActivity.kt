/*
 * Base activity for version screens. It builds a "name (code)" version string and makes the
 * toolbar Up button go to the declared parent activity, or act as Back when there is none.
 */
package pl.mp.library.appbase.custom

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NavUtils

abstract class VersionActivity : BaseActivity() {

    @Throws(PackageManager.NameNotFoundException::class)
    protected fun appVersion(): String {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // From API 28 the long version code is used, and older devices use the int code. The
        // result looks like "1.4.2 (57)".
        val versionCode: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pInfo.longVersionCode
        else
            pInfo.versionCode
        return "${pInfo.versionName} ($versionCode)"
    }

    override fun onSupportNavigateUp(): Boolean {
        if (NavUtils.getParentActivityIntent(this) != null) {
            NavUtils.navigateUpFromSameTask(this)
        } else {
            onBackPressed()
        }
        return true
    }

}
