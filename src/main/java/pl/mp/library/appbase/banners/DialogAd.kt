/*
 * Shows one stored banner in a dialog and closes it automatically after a short timeout. The
 * banner id comes from the fragment arguments under PARAM_ID and is loaded with its image from
 * BannersDb when the dialog is built. A countdown starts on each resume and is cancelled on pause,
 * so the full timeout runs again after the fragment returns.
 */
package pl.mp.library.appbase.banners

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import pl.mp.library.appbase.R
import pl.mp.library.appbase.kotlin.BannerDisplay
import pl.mp.library.appbase.kotlin.BannersDb

import timber.log.Timber

class DialogAd : DialogFragment(), BannerDisplay {

	override var conf: BannerDisplay.BannerDisplayConf = BannerDisplay.BannerDisplayConf(1)

	/**
	 * Using TIMEOUT as both the length and the tick interval means only onFinish does any work,
	 * dismissing the dialog 1500 ms after start.
	 */
	private val countDownTimer = object : CountDownTimer(TIMEOUT, TIMEOUT) {
		override fun onTick(millisUntilFinished: Long) {}
		override fun onFinish() { closeDialog() }
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	override fun stopShowingBanners() {
		super.stopShowingBanners()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		Timber.d("create")

		val dialog = Dialog(requireActivity())
		val activity = requireActivity()

		val db = BannersDb.getInstance(activity)
		// requireArguments() throws when no arguments were set. If no banner matches the id, the
		// dialog still opens with only the close button working.
		val banner = db?.dao()?.getBannerWithImage(requireArguments().getInt(PARAM_ID))

		dialog.setContentView(R.layout.view_dialog_ad)
		dialog.findViewById<ImageView>(R.id.close).setOnClickListener { closeDialog() }

		val imageView: ImageView = dialog.findViewById(R.id.bannerView)

		banner?.let {
			setupClick(imageView, banner)
			loadImage(imageView, banner)
		}

		return dialog
	}

	private fun closeDialog() {
		dialog?.dismiss()
	}

	override fun onResume() {
		super.onResume()
		// Restarting here gives a full 1500 ms after every resume.
		countDownTimer.start()
	}

	override fun onPause() {
		countDownTimer.cancel()
		super.onPause()
	}

	companion object {
		const val TIMEOUT = 1500L
		const val PARAM_ID = "bannerId"
	}
}
