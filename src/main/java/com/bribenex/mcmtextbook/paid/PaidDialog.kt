/*
 * Shows a full-screen dialog that picks one of four layouts from its "screen" argument and wires
 * up whichever buttons that layout contains. The arguments are read in onCreate and the layout is
 * chosen in onCreateView. onViewCreated then attaches listeners, fills in the expiry and price
 * text, and observes billing LiveData exposed by the application, which must implement
 * BillingProvider. A successful login schedules a subscription check, then dismisses the dialog
 * and recreates the activity. On dismissal the host activity may be sent a back press, depending
 * on eligibility, screen and book configuration.
 */
package com.bribenex.mcmtextbook.paid

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.bribenex.mcmtextbook.McmPref

import java.util.Date

import pl.mp.library.appbase.auth.AuthenticatorActivity
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.book.data.BookInfo
import pl.mp.mcmaster.R
import pl.mp.mcmaster.databinding.FragmentFirstRunBinding
import pl.mp.mcmaster.databinding.FragmentSubscriptionReminderBinding
import pl.mp.mcmaster.databinding.FragmentTrialEndedBinding

import timber.log.Timber

class PaidDialog : DialogFragment() {
    /**
     * Holds one of the SCREEN_* values; a missing argument leaves 0, which reaches the else branch
     * in onCreateView and finishes the activity.
     */
    var screenParam = 0
    /**
     * Controls whether the remind-later link is shown; the no-account screen forces it to true.
     */
    var skipParam = false

    /**
     * Assigned in onViewCreated, so onDismiss running before a view was created would hit an
     * uninitialized lateinit.
     */
    private lateinit var billingProvider: BillingProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Read here so the value is ready before onCreateView chooses a layout.
        screenParam = arguments?.getInt(PARAM_SCREEN) ?: 0
        skipParam = arguments?.getBoolean(PARAM_SKIP) ?: false
    }

    override fun onStart() {
        super.onStart()
        // The dialog window only exists once started, so the full-screen size is applied here
        // rather than in onCreate.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return when (screenParam) {
            SCREEN_FIRST_RUN -> FragmentFirstRunBinding.inflate(layoutInflater).root
            SCREEN_TRIAL_ENDED -> FragmentTrialEndedBinding.inflate(inflater).root
            // Reuses the trial-ended layout; onViewCreated replaces its expiry text with the
            // pre-existing-account message.
            SCREEN_NO_ACCOUNT -> FragmentTrialEndedBinding.inflate(inflater).root
            SCREEN_SUBSCRIPTION_SCREEN -> FragmentSubscriptionReminderBinding.inflate(inflater).root
            else -> {
                // unknown screen: close the activity, but still return a view
                requireActivity().finish()
                FragmentFirstRunBinding.inflate(layoutInflater).root
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the application is not a BillingProvider.
        activity?.application.also { billingProvider = it as BillingProvider }

        // handle no account (pre-existing user) scenario
        if (screenParam == SCREEN_NO_ACCOUNT) {
            view.findViewById<TextView>(R.id.tv_expire_date)?.setText(R.string.registraion_pre_existing_accounts)
            // Must run before the remind-later visibility below, which reads skipParam.
            skipParam = true
        }

        // handle remind later button
        view.findViewById<TextView>(R.id.tv_remind_later)?.let {
            it.setOnClickListener { dismiss() }
            it.visibility = if (skipParam) View.VISIBLE else View.GONE // show it only if skipping is allowed
        }

        // handle continue button
        view.findViewById<Button>(R.id.btn_continue)?.setOnClickListener { dismiss() }

        // handle subscribe button
        try {
            // The try only covers attaching the listener; the purchase flow runs later on click,
            // outside this block.
            view.findViewById<Button>(R.id.btn_subscribe)?.setOnClickListener {
                billingProvider.billingUi.showPurchaseFlow(requireActivity() as AppCompatActivity)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        // handle register button
        view.findViewById<Button>(R.id.btn_register)?.setOnClickListener {
            // Opens the registration page with the authenticator's link parameters appended to the
            // query.
            LinkHelper.handleDefault(
                    requireContext(), "https://www.publisher.example/konto/rejestracja/krok-1?lng=en&${AuthenticatorActivity.getLinkParams(requireContext())}",
                    false
            )
        }

        // handle login button
        view.findViewById<Button>(R.id.btn_login)?.setOnClickListener {
            // The result is delivered to onActivityResult under REQUEST_LOGIN.
            startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), REQUEST_LOGIN)
        }

        // handle "second trial info"
        when (screenParam) {
            SCREEN_TRIAL_ENDED -> {
                // Converts days to whole weeks by integer division, so 14 gives 2 and 10 gives 1.
                val trialInfo = getString(R.string.registraion_registered_trial_info, McmPref.license_daysAfterActivation / 7)
                view.findViewById<TextView>(R.id.tv_expire_date)?.text = trialInfo
            }
            SCREEN_SUBSCRIPTION_SCREEN -> {
                // An expiration of 0L selects the "expired on" wording; any other value selects
                // "expires on". Both are formatted with the same date string.
                val extendInfoResId = if (ContentAccessUtils().getExpirationDate(requireContext()) == 0L) R.string.registraion_expired_on else R.string.registraion_expires_on
                view.findViewById<TextView>(R.id.tv_expire_date)?.let {
                    it.text = getString(extendInfoResId, ContentAccessUtils().getExpirationDateString(requireContext()))
                }
                // Once the purchase list is non-empty, the dialog closes and the activity is
                // recreated so it picks up the new access state.
                billingProvider.billingLifecycle?.purchases?.observe(
                        this, { purchases ->
                    (purchases ?: emptyList()).let {
                        if (it.isNotEmpty()) {
                            dismiss()
                            activity?.recreate()
                        }
                    }
                })
            }
            else -> Unit
        }

        // handle subscription reminder
        billingProvider.billingLifecycle?.skusWithSkuDetails?.observe(
                this, { skuDetailsMap ->
            if (!listOf(SCREEN_SUBSCRIPTION_SCREEN).contains(screenParam)) return@observe
            // getValue throws if the first subscription SKU is missing from the map, and first()
            // throws on an empty SKU list.
            val skuDetails = skuDetailsMap.getValue(billingProvider.skuSubsList.first())
            // Binding works only because screen 4 inflated the subscription reminder layout; the
            // guard above stops the other screens from reaching this.
            val binding = FragmentSubscriptionReminderBinding.bind(view)
            binding.btnSubscribe.setOnClickListener {
                billingProvider.billingUi.showPurchaseFlow(activity as AppCompatActivity)
            }

            // An expiration in the past, including 0, shows the expired-payment text; otherwise
            // the reminder text is shown.
            val textId = if (ContentAccessUtils().getExpirationDate(requireContext()) < Date().time) R.string.registraion_expired_payment else R.string.registraion_reminder_payment
            // Takes the price from the first pricing phase of the first offer; it is null when
            // offer details are absent.
            binding.tvPriceText.text = getString(textId, skuDetails.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice)
        })
    }

    /*--------------------------------------------------------------------------------------------*/
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Other request codes and cancelled logins fall through to the super call.
            REQUEST_LOGIN -> if (resultCode == RESULT_OK) {
                // The order is: queue a one-off subscription check, dismiss, then recreate the
                // activity to apply the logged-in state.
                Timber.d("Login OK")

                // trigger workmanager to check subscription
                SubscrInfoWorker.runOnce(requireContext())

                // close dialog
                dismiss()
                requireActivity().recreate()
            }
            else -> {
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onDismiss(dialog: DialogInterface) {
        Timber.d("onDismiss")
        // Backs out of the host activity only if the user is not eligible for "78", the screen is
        // not first-run, and the book does not blur paid chapters. For example, an ineligible user
        // dismissing the trial-ended screen of a non-blurring book is sent back.
        if (!billingProvider.userEligible("78") && !listOf(SCREEN_FIRST_RUN).contains(screenParam)
                && !BookInfo.Book.find().config.blurPaidChapters)
            activity?.onBackPressed()

        super.onDismiss(dialog)
    }

    /*------------------------------------------------------------------------------------------*/
    companion object {
        const val PARAM_SCREEN = "screen"
        const val PARAM_SKIP = "skip"
        /**
         * Matched in onActivityResult to recognise the login result.
         */
        const val REQUEST_LOGIN = 76

        /**
         * Stored in screenParam; any other value makes onCreateView finish the activity.
         */
        const val SCREEN_FIRST_RUN = 1
        const val SCREEN_TRIAL_ENDED = 2
        const val SCREEN_NO_ACCOUNT = 3
        const val SCREEN_SUBSCRIPTION_SCREEN = 4
    }
    /*------------------------------------------------------------------------------------------*/
}
