/*
 * Shows the progress of a download or update and closes the host activity when it finishes. Views
 * are bound in onViewCreated, which then calls startUpdate, so the title, progress text and retry
 * button are reset before any broadcast is handled. The receiver is registered only between
 * onResume and onPause, so broadcasts sent while the fragment is paused are never shown. Each
 * broadcast with action "mp-download-progress" is routed by its TYPE extra to a toast, an error
 * state with retry, a progress update or a stage title, and the END stage calls updateEnded.
 */
package pl.mp.library.appbase.network

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.mp.library.appbase.R

/**
 * Open so that subclasses can override startUpdate to begin the real work and updateEnded to
 * change what completion does.
 */
open class DownloadFragment : Fragment() {
    private lateinit var tvTitle: TextView
    private lateinit var tvProgress: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnRetry: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.btn_retry).setOnClickListener { startUpdate() }

        tvTitle = view.findViewById(R.id.tv_title)
        tvProgress = view.findViewById(R.id.tv_progress)
        progressBar = view.findViewById(R.id.progressBar)
        btnRetry = view.findViewById(R.id.btn_retry)

        btnRetry.setOnClickListener { startUpdate() }

        startUpdate()
    }

    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            updateReceiver, IntentFilter("mp-download-progress"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver)
        super.onPause()
    }

    /**
     * Resets the screen to its preparing state. It runs once when the view is created and again on
     * each retry tap, and holds no download logic of its own.
     */
    open fun startUpdate() {
        btnRetry.visibility = View.GONE
        tvProgress.visibility = View.VISIBLE
        tvTitle.setText(R.string.preparing_dots)
    }

    /**
     * When the fragment is detached, activity is null and both calls are skipped.
     */
    open fun updateEnded() {
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no TYPE matches no branch and is ignored, while an unknown MSG
            // under TYPE clears the title.
            when (intent.getStringExtra("TYPE")) {
                "TOAST" -> Toast.makeText(context, intent.getStringExtra("MSG"), Toast.LENGTH_LONG).show()
                "ERROR" -> {
                    tvTitle.text = context.getString(R.string.error_downloading)
                    btnRetry.visibility = View.VISIBLE
                    tvProgress.visibility = View.GONE
                }
                "PROGRESS" -> {
                    btnRetry.visibility = View.GONE
                    tvProgress.visibility = View.VISIBLE
                    tvProgress.text = intent.getStringExtra("PROGRESS_TEXT")
                    // PROGRESS defaults to 0 when the extra is missing, so the bar resets instead
                    // of keeping its last value.
                    progressBar.progress = intent.getIntExtra("PROGRESS", 0)
                }
                "TYPE" -> when (intent.getStringExtra("MSG")) {
                    "END" -> updateEnded()
                    "UNPACK" -> tvTitle.text = context.getString(R.string.unpacking)
                    "CHECKING" -> tvTitle.text = context.getString(R.string.awaiting_connection)
                    "PROCESSING" -> tvTitle.text = context.getString(R.string.processing_data)
                    "DOWNLOADING" -> tvTitle.text = context.getString(R.string.downloading_data)
                    else -> tvTitle.text = ""
                }
            }
        }
    }
}
